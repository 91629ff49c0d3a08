/*
 * Renders the premium tab as one scrolling column driven by the license status flow. The screen
 * collects License.status, and each new value recomposes it. The status then picks either the
 * active-license card or the key activation card below the shared hero. Activation and
 * deactivation run in coroutine scopes owned by their card, with local busy flags that disable the
 * button or show its loading state while the call runs. Neither card switches views itself: which
 * one shows depends only on status.premium as read from the flow.
 */
package com.draravio.pro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.draravio.pro.license.License
import com.draravio.pro.util.Errors
import com.draravio.pro.util.Format
import kotlinx.coroutines.launch

/**
 * Aba Premium.
 *
 *  - Premium ativo: card de status com nome, chave e validade; botão
 *    "Desativar neste celular" que pede confirmação.
 *
 *  - Sem Premium: card "Já tem uma chave?" com campo monospace + botão
 *    "Ativar Premium"; card "Ainda não tem?" com botão "Ver planos" que
 *    abre a página de planos no navegador.
 */
@Composable
fun PremiumScreen() {
    // collectAsStateWithLifecycle gathers values only while the lifecycle is at least STARTED, and
    // the delegated read makes the screen recompose on every emission.
    val status by License.status.collectAsStateWithLifecycle()
    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(screenPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Hero(status.premium)
        // The branch is re-evaluated on each recomposition. When status.premium flips, the other
        // card replaces this one and the replaced card's remembered state (typed key, error, busy
        // flags) is discarded.
        if (status.premium) ActiveCard(status) else ActivateCard()
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun Hero(premium: Boolean) {
    Column(
        Modifier.fillMaxWidth().clip(CardShape).background(Palette.brand).padding(20.dp)
    ) {
        Icon(Icons.star, null, modifier = Modifier.size(32.dp), tint = Color.White)
        Spacer(Modifier.height(8.dp))
        Text(
            if (premium) "Você é Premium" else "Playlist Converter Premium",
            color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(10.dp))
        // The benefit list is identical in both states; only the heading above depends on premium.
        listOf(
            "Downloads ilimitados, sem esperar o limite de 30 por hora",
            "A mesma chave vale no computador e no celular ao mesmo tempo",
            "MP3 320 kbps com capa, artista e álbum"
        ).forEach {
            Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                // The row aligns to the top so wrapped lines stay anchored, and the 2 dp top
                // padding nudges the 18 dp check down toward the middle of the first 20 sp text
                // line.
                Icon(Icons.check, null, modifier = Modifier.size(18.dp).padding(top = 2.dp), tint = Color.White)
                Spacer(Modifier.width(8.dp))
                Text(it, color = Color.White.copy(alpha = 0.92f), fontSize = 14.sp, lineHeight = 20.sp)
            }
        }
    }
}

@Composable
private fun ActiveCard(status: License.Status) {
    // This scope belongs to this card's composition, so work launched in it is cancelled if the
    // card leaves the composition.
    val scope = rememberCoroutineScope()
    var showConfirm by remember { mutableStateOf(false) }
    // Set in the confirm handler and cleared once License.deactivate returns; while true, the
    // deactivate button is disabled so it cannot be triggered again.
    var busy by remember { mutableStateOf(false) }

    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).clip(RoundedCornerShape(50)).background(Palette.green))
            Spacer(Modifier.width(8.dp))
            Text("Premium ativo neste celular", color = Palette.ink, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(12.dp))
        // The name row is skipped for an empty name, while the key row is always shown.
        if (status.name.isNotEmpty())     InfoRow("Nome", status.name)
        InfoRow("Chave", status.key, mono = true)
        // Any exp of zero or below counts as no expiry, so exp = 0 shows "Vitalício". A positive
        // value is passed to Format.date and prefixed with "Até".
        InfoRow("Validade", if (status.exp > 0) "Até ${Format.date(status.exp)}" else "Vitalício")
        Spacer(Modifier.height(14.dp))
        OutlineButton(
            "Desativar neste celular",
            { showConfirm = true },
            Modifier.fillMaxWidth(),
            tint = Palette.red,
            enabled = !busy
        )
    }

    // The dialog exists only while showConfirm is true. Dismissing and cancelling both just clear
    // it, and confirming clears it before launching the work so the dialog closes at once.
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            title = { Text("Desativar o Premium neste celular?") },
            text = {
                Text(
                    "Você poderá usar a mesma chave no computador ou em outro celular depois.",
                    color = Palette.muted
                )
            },
            dismissButton = { TextButton(onClick = { showConfirm = false }) { Text("Cancelar") } },
            confirmButton = {
                TextButton(onClick = {
                    showConfirm = false
                    busy = true
                    scope.launch { License.deactivate(); busy = false }
                }) { Text("Desativar", color = Palette.red, fontWeight = FontWeight.SemiBold) }
            },
            containerColor = Palette.surface
        )
    }
}

@Composable
private fun InfoRow(label: String, value: String, mono: Boolean = false) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The fixed 90 dp label width lines values up in one column across rows; the value text
        // gets the space that is left.
        Text(label, Modifier.width(90.dp), color = Palette.muted, fontSize = 14.sp)
        Text(
            value, color = Palette.ink, fontSize = 14.sp,
            fontFamily = if (mono) FontFamily.Monospace else null
        )
    }
}

@Composable
private fun ActivateCard() {
    val ctx = LocalContext.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // Each of these states lives only as long as this card is composed, so a typed key or error
    // message does not survive the switch to the active card.
    var key by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // A local function lets the keyboard Done action and the button share the same steps: clear
    // focus, mark busy, drop any old error, then run License.activate in a coroutine.
    fun activate() {
        focusManager.clearFocus()
        busy = true; error = null
        scope.launch {
            // Any Exception from License.activate is turned into a user-facing message by
            // Errors.friendly; success sets no message, and finally resets busy in both cases.
            try { License.activate(key) }
            catch (e: Exception) { error = Errors.friendly(e) }
            finally { busy = false }
        }
    }

    Card {
        Text("Já tem uma chave?", color = Palette.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text("Use a mesma chave do programa do computador.", color = Palette.muted, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))

        // Each edit uppercases the text and clears the previous error, so typing "ab12" stores
        // "AB12". The keyboard capitalization option is only a hint; the uppercase call is what
        // guarantees the stored form.
        OutlinedTextField(
            value = key,
            onValueChange = { key = it.uppercase(); error = null },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("XXXX-XXXX-XXXX-XXXX", color = Palette.muted, fontFamily = FontFamily.Monospace) },
            leadingIcon = { Icon(Icons.star, null, tint = Palette.muted) },
            textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 15.sp),
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrectEnabled = false,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = { activate() }),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Palette.violet,
                unfocusedBorderColor = Palette.border,
                focusedContainerColor = Palette.bg,
                unfocusedContainerColor = Palette.bg
            )
        )
        Spacer(Modifier.height(12.dp))
        // Enabled only when the key has at least one non-blank character; loading mirrors busy for
        // as long as activation runs.
        GradientButton("Ativar Premium", { activate() },
            modifier = Modifier.fillMaxWidth(),
            enabled = key.isNotBlank(), loading = busy)
        // The notice appears only while error is non-null, meaning after a failed activation and
        // until the next edit or attempt.
        error?.let { e ->
            Spacer(Modifier.height(12.dp))
            Notice(e, Palette.red)
        }
    }

    Card {
        Text("Ainda não tem?", color = Palette.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(
            "Pague com Pix no site. A chave chega em segundos, na tela e no seu e-mail.",
            color = Palette.muted, fontSize = 13.sp
        )
        Spacer(Modifier.height(12.dp))
        // Opens the plans page through openUrl, using the context read from LocalContext at the
        // top of this card.
        GradientButton(
            "Ver planos",
            { openUrl(ctx, "https://product-site.example/#planos") },
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.star,
            brush = Palette.brand
        )
    }
}
