/*
 * Builds the settings screen as one scrolling column of four cards: account connection, download
 * options, download engine and app info. The cards read shared state by collecting flows from
 * singleton objects and write changes back through those objects' methods, so the screen itself
 * keeps no settings state. Three cards run suspend work (connect, engine update, update check) in
 * a coroutine scope tied to the composition. They track progress in remembered local state, so
 * leaving the screen cancels whatever is still running.
 */
package com.draravio.pro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.draravio.pro.download.MediaSaver
import com.draravio.pro.download.Settings
import com.draravio.pro.engine.Engine
import com.draravio.pro.sources.SpotifyAuth
import com.draravio.pro.update.AppUpdates
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Tela de ajustes

@Composable
fun SettingsScreen() {
    // Scrolling keeps every card reachable on short screens; the fixed spacing sits between titles
    // and cards alike.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(screenPadding),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        SectionTitle("Conta do Spotify")
        SpotifyCard()

        SectionTitle("Downloads")
        DownloadSettings()

        SectionTitle("Motor de download")
        EngineCard()

        SectionTitle("Sobre")
        AboutCard()

        // Bottom gap inside the scroll so the last card does not end flush with the screen edge.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Shows either the connected account with a disconnect action, or a connect button whose login
 * runs in a coroutine that the user can cancel.
 */
@Composable
private fun SpotifyCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collection pauses while the lifecycle is below STARTED; each new status recomposes the card,
    // which is how a finished connect or a disconnect swaps the two layouts.
    val status by SpotifyAuth.status.collectAsStateWithLifecycle()
    // The running Job serves both as the busy flag and as the handle the Cancel button uses; it is
    // null when idle.
    var connecting by remember { mutableStateOf<Job?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    Card {
        if (status.connected) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).clip(RoundedCornerShape(50)).background(Palette.spotify))
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("Conectado", color = Palette.ink, fontWeight = FontWeight.SemiBold)
                    TextLine(status.name, color = Palette.muted, size = 13)
                }
                OutlineButton("Desconectar", { SpotifyAuth.disconnect() }, tint = Palette.red)
            }
        } else {
            Text(
                "Conecte para importar playlists privadas, suas Músicas Curtidas e playlists com mais de 100 músicas.",
                color = Palette.muted, fontSize = 14.sp, lineHeight = 20.sp,
            )
            Spacer(Modifier.height(12.dp))
            // Checks isActive rather than only non-null, so a Job that has already completed is
            // not treated as waiting.
            val active = connecting?.isActive == true
            GradientButton(
                title = if (active) "Aguardando login no navegador…" else "Conectar Spotify",
                onClick = {
                    error = null
                    connecting = scope.launch {
                        // The error is cleared before launch, so a message never carries over from
                        // an earlier attempt.
                        try {
                            SpotifyAuth.connect(context)
                        } catch (e: CancellationException) {
                            // Rethrown so that pressing Cancel ends the coroutine normally instead
                            // of showing the cancellation as an error.
                            throw e
                        } catch (e: Exception) {
                            // A null message leaves error null, so the failure shows no notice at
                            // all.
                            error = e.message
                        } finally {
                            // Runs on success, failure and cancel alike, returning the button to
                            // its idle label.
                            connecting = null
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                loading = active,
                brush = SolidColor(Color(0xFF1DB954)),
            )
            // Cancel exists only while the launched Job is active.
            if (active) {
                Spacer(Modifier.height(8.dp))
                OutlineButton("Cancelar", { connecting?.cancel() }, modifier = Modifier.fillMaxWidth())
            }
            // The notice stays until the next connect click resets error.
            error?.let {
                Spacer(Modifier.height(12.dp))
                Notice(it, color = Palette.red)
            }
        }
    }
}

/**
 * Edits concurrency, per-playlist folders and the filename template; every control writes straight
 * to Settings and reflects only the collected values.
 */
@Composable
private fun DownloadSettings() {
    val settings by Settings.values.collectAsStateWithLifecycle()
    Card {
        Text("Downloads ao mesmo tempo", color = Palette.ink, fontWeight = FontWeight.Medium)
        Text("Mais rápido, mas gasta mais bateria e dados.", color = Palette.muted, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Offers exactly 1 to 4; a stored concurrency outside that range highlights no box.
            for (n in 1..4) {
                val on = settings.concurrency == n
                val shape = RoundedCornerShape(12.dp)
                Box(
                    Modifier.weight(1f).height(42.dp).clip(shape)
                        .background(if (on) Palette.violet.copy(0.2f) else Palette.surface2)
                        .border(1.dp, if (on) Palette.violet else Palette.border, shape)
                        .clickable { Settings.setConcurrency(n) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(n.toString(), color = if (on) Palette.ink else Palette.muted, fontWeight = FontWeight.SemiBold)
                }
            }
        }

        Spacer(Modifier.height(18.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Uma pasta por playlist", color = Palette.ink, fontWeight = FontWeight.Medium)
                Text(
                    MediaSaver.displayPath(if (settings.subfolderPerPlaylist) "Nome da playlist" else null),
                    color = Palette.muted, fontSize = 12.sp,
                )
            }
            // The new checked state goes straight to the setter by method reference.
            Switch(
                settings.subfolderPerPlaylist, Settings::setSubfolder,
                colors = SwitchDefaults.colors(checkedTrackColor = Palette.violet),
            )
        }

        Spacer(Modifier.height(18.dp))
        Text("Nome do arquivo", color = Palette.ink, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(4.dp))
        // Each entry destructures into the stored template value and its display label; selection
        // compares stored values only.
        for ((value, label) in Settings.TEMPLATES) {
            // The whole row is clickable, so tapping the label selects just as the radio does.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .clickable { Settings.setNameTemplate(value) }
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = settings.nameTemplate == value,
                    onClick = { Settings.setNameTemplate(value) },
                    colors = RadioButtonDefaults.colors(selectedColor = Palette.violet),
                )
                // Appends the extension so each option reads as an example filename.
                Text("$label.mp3", color = Palette.ink, fontSize = 14.sp)
            }
        }
    }
}

/**
 * Shows the engine version and an update button; a remembered flag blocks overlapping updates.
 */
@Composable
private fun EngineCard() {
    val scope = rememberCoroutineScope()
    val version by Engine.version.collectAsStateWithLifecycle()
    var updating by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("yt-dlp", color = Palette.ink, fontWeight = FontWeight.Medium)
                // A null version shows the loading text.
                Text(version ?: "carregando…", color = Palette.muted, fontSize = 12.sp)
            }
            OutlineButton(
                if (updating) "Atualizando…" else "Atualizar",
                icon = Icons.refresh,
                enabled = !updating,
                onClick = {
                    updating = true
                    error = null
                    scope.launch {
                        try {
                            // Same pattern as connect: cancellation is rethrown, other failures
                            // keep their message, and finally always re-enables the button.
                            Engine.updateYtDlp()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            error = e.message
                        } finally {
                            updating = false
                        }
                    }
                },
            )
        }
        Spacer(Modifier.height(6.dp))
        // A failure message replaces the hint text until the next update starts and clears it.
        Text(
            error ?: "Se muitas músicas derem erro, atualize: o YouTube muda com frequência.",
            color = Palette.muted, fontSize = 12.sp, lineHeight = 17.sp,
        )
    }
}

/**
 * Shows the app version with an update status suffix and offers either a check or a download of a
 * found update.
 */
@Composable
private fun AboutCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val available by AppUpdates.available.collectAsStateWithLifecycle()
    var checking by remember { mutableStateOf(false) }
    // Becomes true only after check returns normally; it picks the suffix while no update is
    // known.
    var checked by remember { mutableStateOf(false) }

    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Playlist Converter Pro", color = Palette.ink, fontWeight = FontWeight.Medium)
                // A known update gives the new-version suffix; otherwise checked gives the
                // up-to-date suffix; before any check the suffix is empty.
                val suffix = available?.let { " · nova versão ${it.version} disponível" }
                    ?: if (checked) " · você está na mais nova" else ""
                Text(
                    "Versão 1.0.2$suffix",
                    color = if (available != null) Palette.yellow else Palette.muted,
                    fontSize = 12.sp,
                )
            }
            // Copied to a local val because a delegated property cannot be smart-cast to non-null.
            val update = available
            if (update != null) {
                GradientButton("Baixar", icon = Icons.download, onClick = { openUrl(context, update.url) })
            } else {
                OutlineButton(
                    if (checking) "Verificando…" else "Verificar", enabled = !checking,
                    onClick = {
                        checking = true
                        scope.launch {
                            // There is no catch here, so checked stays false if check throws,
                            // while finally still clears checking.
                            try {
                                AppUpdates.check()
                                checked = true
                            } finally {
                                checking = false
                            }
                        }
                    },
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // Opens the fixed site address in the browser through the shared openUrl helper.
        OutlineButton(
            "Abrir o site",
            onClick = { openUrl(context, "https://music-tools.example") },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
