/*
 * Runs SpotifyAuth.connect and shows a friendly message for any failure except cancellation.
 */
package com.draravio.pro.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.draravio.pro.sources.SpotifyAuth
import com.draravio.pro.util.Errors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

private suspend fun connectSpotify(
    context: Context,
    error: MutableState<String?>,
    job: MutableState<Job?>,
) {
    try {
        SpotifyAuth.connect(context)
    } catch (e: Exception) {
        // cancelamento não é erro pro usuário
        if (e !is CancellationException) error.value = Errors.friendly(e)
    } finally {
        // Clears job after success, failure or cancellation alike.
        job.value = null
    }
}
