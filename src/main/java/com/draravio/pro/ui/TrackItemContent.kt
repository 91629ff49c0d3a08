/*
 * Item content that draws the TrackRow for the track at the given index; the LazyItemScope goes
 * unused.
 */
package com.draravio.pro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.draravio.pro.model.TrackState

private class TrackItemContent(private val items: List<TrackState>) :
    @Composable
    ((LazyItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        TrackRow(items[index])
    }
}
