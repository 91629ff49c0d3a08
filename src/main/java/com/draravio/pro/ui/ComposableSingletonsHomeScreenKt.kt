/*
 * Holds fixed composable lambdas for the home screen. Four take a LazyItemScope receiver, so they
 * can be passed directly as lazy list item content. The other four take no receiver and fill text
 * field slots and icons. Each is a val set once when the object is first used, so every caller
 * reuses the same lambda instance.
 */
package com.draravio.pro.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lambdas de Composable da tela inicial, criadas uma única vez e reutilizadas
 * pelo fonte via `ComposableSingletonsHomeScreenKt.xxx`.
 */
object ComposableSingletonsHomeScreenKt {

    internal val headerItem: @Composable LazyItemScope.() -> Unit = {
        Header()
    }

    /**
     * Takes no state, so the caller decides when this notice shows; it is drawn with the cyan
     * color and clock icon.
     */
    internal val enginePreparingItem: @Composable LazyItemScope.() -> Unit = {
        Notice("Preparando o motor de download (só demora na primeira vez)…", Palette.cyan, icon = Icons.clock)
    }

    internal val myPlaylistsItem: @Composable LazyItemScope.() -> Unit = {
        MyPlaylists()
    }

    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    internal val linkPlaceholder: @Composable () -> Unit = {
        Text("Cole o link da playlist", color = Palette.muted)
    }

    /**
     * A null contentDescription leaves this icon unlabeled for accessibility, unlike pasteIcon,
     * which is labeled for its action.
     */
    internal val linkIcon: @Composable () -> Unit = {
        Icon(Icons.link, contentDescription = null, tint = Palette.muted)
    }

    internal val pasteIcon: @Composable () -> Unit = {
        Icon(Icons.paste, contentDescription = "Colar", tint = Palette.violet)
    }

    internal val closePlaylistIcon: @Composable () -> Unit = {
        Icon(Icons.close, contentDescription = "Fechar playlist", tint = Palette.muted)
    }
}
