/*
 * Holds fixed composable lambdas for the main activity. themedRoot passes rootContent to PcpTheme,
 * so Root is drawn inside that theme; the rest are the labels and message of the update prompt.
 */
package com.draravio.pro.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Lambdas de Composable da MainActivity, criadas uma única vez. */
object ComposableSingletonsMainActivityKt {

    internal val rootContent: @Composable () -> Unit = {
        Root()
    }

    internal val themedRoot: @Composable () -> Unit = {
        PcpTheme(rootContent)
    }

    /**
     * The RowScope receiver fits a button content slot, and the violet color sets this action
     * apart from the uncolored later label.
     */
    internal val updateButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Atualizar", color = Palette.violet)
    }

    internal val laterButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Depois")
    }

    internal val updateMessage: @Composable () -> Unit = {
        Text("Baixe e instale a atualização para continuar com as últimas correções. Suas músicas e o Premium continuam como estão.")
    }
}
