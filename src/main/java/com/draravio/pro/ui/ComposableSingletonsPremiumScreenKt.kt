/*
 * Holds fixed composable lambdas for the premium screen: the labels, title and message of a
 * deactivation confirmation, plus the placeholder and leading icon of the license key field.
 * Button labels take a RowScope receiver to fit button content slots.
 */
package com.draravio.pro.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

/**
 * Lambdas de Composable do PremiumScreen, criadas uma única vez e reutilizadas
 * pelo fonte via `ComposableSingletonsPremiumScreenKt.xxx`.
 */
object ComposableSingletonsPremiumScreenKt {

    /**
     * Red marks the destructive choice, while cancelButtonLabel keeps default styling.
     */
    internal val deactivateButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Desativar", color = Palette.red)
    }

    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    internal val deactivateTitle: @Composable () -> Unit = {
        Text("Desativar o Premium?")
    }

    internal val deactivateMessage: @Composable () -> Unit = {
        Text("A chave fica livre para usar em outro celular. O computador onde ela está ativada não é afetado.")
    }

    /**
     * The monospace font gives each character of the placeholder key pattern the same width.
     */
    internal val licenseKeyPlaceholder: @Composable () -> Unit = {
        Text(
            text = "PCP-XXXXX-XXXXX-XXXXX-XXXXX",
            color = Palette.muted,
            fontFamily = FontFamily.Monospace
        )
    }

    internal val keyIcon: @Composable () -> Unit = {
        Icon(Icons.key, contentDescription = null, tint = Palette.muted)
    }
}
