/*
 * Shared Compose pieces for the screens: card and section containers, one-line text, a notice row,
 * two button styles, a pill label, a progress bar, a cover with a placeholder, a ticking clock and
 * a helper that opens a URL. Colors come from Palette and icons from Icons, so a change there
 * reaches every piece.
 */
package com.draravio.pro.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay

/** Peças de interface comuns às telas. */

val screenPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)

/**
 * Used for both the clip and the border so their corners line up.
 */
val CardShape = RoundedCornerShape(20.dp)

@Composable
fun Card(padding: Dp = 16.dp, content: @Composable ColumnScope.() -> Unit) {
    // Clip comes before background so the fill is rounded, and padding comes last so content sits
    // inside the border.
    Column(
        Modifier.fillMaxWidth().clip(CardShape).background(Palette.surface)
            .border(1.dp, Palette.border, CardShape).padding(padding),
        content = content,
    )
}

@Composable
fun SectionTitle(text: String) {
    Text(text, color = Palette.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 4.dp, top = 12.dp, bottom = 6.dp))
}

/** Uma linha de texto, cortada com reticências. */
@Composable
fun TextLine(text: String, color: Color = Palette.ink, size: Int = 14, weight: FontWeight? = null) {
    // size is an Int turned into sp, so callers pass plain numbers like 12.
    Text(text, color = color, fontSize = size.sp, fontWeight = weight, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Aviso colorido com ícone opcional e uma ação à direita. */
@Composable
fun Notice(text: String, color: Color, icon: ImageVector? = null, action: (@Composable RowScope.() -> Unit)? = null) {
    // One color tints both parts: 12% alpha for the fill and 40% for the border.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(color.copy(alpha = 0.12f))
            .border(1.dp, color.copy(alpha = 0.4f), RoundedCornerShape(14.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), tint = color)
            Spacer(Modifier.width(10.dp))
        }
        // weight(1f) makes the text take the free width, which pushes the action to the right
        // edge.
        Text(text, color = Palette.ink, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.weight(1f))
        if (action != null) {
            Spacer(Modifier.width(10.dp))
            action()
        }
    }
}

@Composable
fun GradientButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    loading: Boolean = false,
    enabled: Boolean = true,
    brush: Brush = Palette.accent,
) {
    // Loading also disables the button, so a second tap can't fire while work runs.
    val active = enabled && !loading
    val shape = RoundedCornerShape(14.dp)
    // The fill is drawn by the background modifier and the container is transparent so the
    // gradient shows; inactive buttons get the plain surface2 color instead.
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp).background(if (active) brush else SolidColor(Palette.surface2), shape),
        enabled = active,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent, disabledContainerColor = Color.Transparent,
            contentColor = Color.White, disabledContentColor = Color.White.copy(alpha = 0.7f),
        ),
        contentPadding = PaddingValues(horizontal = 18.dp),
    ) {
        // The spinner takes the icon's place while loading.
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        else if (icon != null) Icon(icon, null, Modifier.size(18.dp))
        // The gap appears only when a spinner or icon comes before the title.
        if (loading || icon != null) Spacer(Modifier.width(8.dp))
        Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun OutlineButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    tint: Color = Palette.ink,
    enabled: Boolean = true,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, if (enabled) tint.copy(alpha = 0.5f) else Palette.border),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = tint, disabledContentColor = tint.copy(alpha = 0.6f)),
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(title, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Etiqueta pequena colorida. */
@Composable
fun Pill(text: String, color: Color) {
    // RoundedCornerShape(50) is a 50% radius, so both ends are fully round.
    Text(
        text, color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.15f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/** Barra de progresso; [value] de 0 a 1. */
@Composable
fun Progress(value: Float, barHeight: Dp = 6.dp, brush: Brush = Palette.accent) {
    Box(Modifier.fillMaxWidth().height(barHeight).clip(RoundedCornerShape(50)).background(Palette.surface2)) {
        // value is clamped, so 1.4 fills the bar and -0.2 leaves it empty.
        Box(Modifier.fillMaxWidth(value.coerceIn(0f, 1f)).height(barHeight).background(brush))
    }
}

/** Capa da playlist ou faixa; sem URL, ou se a imagem falhar, fica um quadrado com uma nota. */
@Composable
fun Cover(url: String?, size: Dp, radius: Dp = 10.dp) {
    Box(
        Modifier.size(size).clip(RoundedCornerShape(radius)).background(Palette.surface2),
        contentAlignment = Alignment.Center,
    ) {
        // The note icon is drawn first and the image on top of it, so the icon stays visible while
        // loading or when the image fails.
        Icon(Icons.music, null, Modifier.size(size / 2), tint = Palette.muted)
        if (url != null) AsyncImage(url, null, Modifier.size(size), contentScale = ContentScale.Crop)
    }
}

/** A hora atual, atualizada a cada segundo enquanto a tela está composta. */
@Composable
fun rememberNow(): Long {
    // Reading the value recomposes the caller once a second.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop starts when the caller enters composition and is cancelled when it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            now = System.currentTimeMillis()
        }
    }
    return now
}

/** Abre um endereço no navegador. */
fun openUrl(context: Context, url: String) {
    // NEW_TASK lets the call work from a non-Activity context such as the application context.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
