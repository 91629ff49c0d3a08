/*
 * Builds the app's main scrolling screen from five observed state streams: downloads, importer,
 * license, download engine and Spotify auth. Any change in one of them recomposes the list, and
 * the child cards get fresh snapshots as parameters. The list always shows the header, the link
 * card and any engine notice, and shows the free-plan quota for non-premium users. With no
 * playlist loaded it shows either the user's Spotify playlists or the how-to card; once a playlist
 * is loaded it shows that playlist and one row per track. User actions call the Importer and
 * Downloads objects directly, and the screen holds no state of its own except the one-time
 * playlist fetch in MyPlaylists.
 */
package com.draravio.pro.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.draravio.pro.download.Downloads
import com.draravio.pro.download.Importer
import com.draravio.pro.engine.Engine
import com.draravio.pro.license.License
import com.draravio.pro.model.Status
import com.draravio.pro.model.TrackState
import com.draravio.pro.sources.SpotifyAuth
import com.draravio.pro.util.Errors
import com.draravio.pro.util.Format

@Composable
fun HomeScreen(onOpenPremium: () -> Unit, onOpenSettings: () -> Unit) {
    // Each stream is collected only while the lifecycle is at least STARTED, so a screen in the
    // background stops collecting and catches up on return.
    val dl by Downloads.state.collectAsStateWithLifecycle()
    val importer by Importer.state.collectAsStateWithLifecycle()
    val lic by License.status.collectAsStateWithLifecycle()
    val engine by Engine.state.collectAsStateWithLifecycle()
    val auth by SpotifyAuth.status.collectAsStateWithLifecycle()

    // Whether this is null picks the branch below: null means the initial state, non-null means a
    // loaded playlist.
    val playlist = dl.playlist

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = screenPadding,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Header() }

        item { LinkCard(importer) }

        // Only the Loading and Failed engine states add an item; any other state adds nothing, so
        // the notice disappears once the engine leaves those states.
        when (val e = engine) {
            is Engine.State.Loading -> item { Notice("Preparando o motor de download…", Palette.muted) }
            is Engine.State.Failed -> item {
                Notice("O motor de download não iniciou: ${e.message}", Palette.red)
            }
            else -> {}
        }

        // Premium users never see the quota card, whatever the used count is.
        if (!lic.premium) item { FreeLimitCard(lic, onOpenPremium) }

        if (playlist == null) {
            // Estado inicial
            if (auth.connected) {
                item { MyPlaylists() }
            } else {
                item { HowTo(onOpenSettings) }
            }
        } else {
            item { PlaylistCard(dl) }
            // Keying rows by track id keeps each row tied to its track as statuses change;
            // LazyColumn requires these keys to be unique, so two tracks with the same id would
            // fail at runtime.
            items(dl.tracks, key = { it.track.id }) { TrackRow(it) }
        }

        // Trailing space so the last track row is not flush with the bottom edge.
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * Static title row with the brand icon; it reads no state, so it never changes after the first
 * draw.
 */
@Composable
fun Header() {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Palette.brand),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.music, null, Modifier.size(22.dp), Color.White) }
        Spacer(Modifier.width(12.dp))
        Column {
            Text("Playlist Converter", color = Palette.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Spotify, Deezer e YouTube em MP3", color = Palette.muted, fontSize = 13.sp)
        }
    }
}

/** Lê a área de transferência como texto. */
private fun clipboardText(context: Context): String? {
    // Returns null when the clipboard service is unavailable, when there is no clip, or when the
    // clip has no items.
    val cm = context.getSystemService(ClipboardManager::class.java) ?: return null
    val clip = cm.primaryClip ?: return null
    if (clip.itemCount <= 0) return null
    // coerceToText also turns URI or intent clips into text, so non-text clips still produce a
    // string, which may be empty.
    return clip.getItemAt(0)?.coerceToText(context)?.toString()
}

/**
 * The text field reads importer.link and writes every keystroke back through Importer.setLink, so typing
 * round-trips through the importer state before the field shows it. Both the keyboard's Go action
 * and the button call submit, which imports without an argument. The paste icon instead hands the
 * clipboard text to the import call.
 */
@Composable
private fun LinkCard(importer: Importer.State) {
    val context = LocalContext.current
    val focus = LocalFocusManager.current
    // Focus is cleared before the import starts, so the keyboard is dismissed first.
    val submit = { focus.clearFocus(); Importer.import() }

    Card {
        OutlinedTextField(
            value = importer.link,
            onValueChange = { Importer.setLink(it) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Cole o link de uma playlist", color = Palette.muted) },
            leadingIcon = { Icon(Icons.link, null, tint = Palette.muted) },
            // Cola o link da área de transferência e já importa.
            trailingIcon = {
                IconButton(onClick = {
                    clipboardText(context)?.let { text ->
                        Importer.setLink(text.trim())
                        // Only reached when clipboard text exists; with an empty clipboard the
                        // button does nothing. The field gets a trimmed copy, while the import
                        // call receives the clipboard text as read.
                        focus.clearFocus()
                        Importer.import(text)
                    }
                }) { Icon(Icons.paste, "Colar", tint = Palette.muted) }
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { submit() }),
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Palette.violet,
                unfocusedBorderColor = Palette.border,
                focusedContainerColor = Palette.bg,
                unfocusedContainerColor = Palette.bg,
            ),
        )
        Spacer(Modifier.height(12.dp))
        // Both the label and the spinner follow importer.loading, so they switch back as soon as
        // the importer reports it has finished.
        GradientButton(
            if (importer.loading) "Lendo playlist…" else "Importar",
            onClick = submit,
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.playlist,
            loading = importer.loading,
        )
        // The error stays under the button until the importer state clears it.
        importer.error?.let {
            Spacer(Modifier.height(12.dp))
            Notice(it, Palette.red)
        }
    }
}

/**
 * Shows the free plan's hourly quota, which is fixed at 30 songs in both the text and the bar.
 * rememberNow supplies the current time for the countdown to resetAt. If the quota is limited but
 * resetAt is null, the usage text is shown instead. Example: used 12 gives "12 de 30 músicas nesta
 * hora" and a bar filled to 0.4. When the quota is limited, both the text and the bar turn yellow.
 */
@Composable
private fun FreeLimitCard(lic: License.Status, onOpenPremium: () -> Unit) {
    val now = rememberNow()
    Card(padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Plano grátis", color = Palette.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                val resetAt = lic.resetAt
                Text(
                    if (lic.limited && resetAt != null) "Limite atingido. Libera em ${Format.countdown(resetAt - now)}"
                    else "${lic.used} de 30 músicas nesta hora",
                    color = if (lic.limited) Palette.yellow else Palette.muted,
                    fontSize = 13.sp,
                )
            }
            OutlineButton("Premium", onOpenPremium, icon = Icons.star, tint = Palette.yellow)
        }
        Spacer(Modifier.height(10.dp))
        Progress(lic.used / License.FREE_LIMIT.toFloat(), barHeight = 4.dp,
            brush = if (lic.limited) SolidColor(Palette.yellow) else Palette.accent)
    }
}

/**
 * Onboarding card shown only when no playlist is loaded and Spotify is not connected. The step
 * numbers come from index plus one, so adding a string to the list renumbers the steps.
 */
@Composable
private fun HowTo(onOpenSettings: () -> Unit) {
    Card {
        Text("Como usar", color = Palette.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        listOf(
            "No Spotify, Deezer ou YouTube Music, toque em Compartilhar › Copiar link (ou compartilhe direto com este app).",
            "Cole o link aqui e toque em Importar.",
            "Toque em Baixar tudo. As músicas vão para a pasta Música, com capa e nome do artista.",
        ).forEachIndexed { i, step ->
            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                Text("${i + 1}.", color = Palette.violet, fontWeight = FontWeight.Bold, modifier = Modifier.width(22.dp))
                Text(step, color = Palette.muted, fontSize = 14.sp, lineHeight = 20.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        OutlineButton("Conectar minha conta do Spotify", onOpenSettings,
            modifier = Modifier.fillMaxWidth(), tint = Palette.spotify)
    }
}

/**
 * Fetches the user's Spotify playlists once when this item enters composition and keeps the result
 * in remembered state. The card then shows one of four cases in order: the error, a spinner while
 * the result is still null, an empty message, or one clickable row per playlist. A failed fetch is
 * not retried while the item stays composed; if the item leaves composition, the state is dropped
 * and the fetch runs again when it returns.
 */
@Composable
fun MyPlaylists() {
    var playlists by remember { mutableStateOf<List<SpotifyAuth.MyPlaylist>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        try {
            playlists = SpotifyAuth.myPlaylists()
        } catch (e: Exception) {
            error = Errors.friendly(e)
        }
    }

    // The title is emitted outside the Card but inside the same LazyColumn item, so the two scroll
    // together.
    SectionTitle("Suas playlists do Spotify")
    Card(padding = 8.dp) {
        when {
            // The error is checked first, so a failed fetch shows its message instead of an
            // endless spinner.
            error != null -> Text(error!!, color = Palette.red, fontSize = 14.sp, modifier = Modifier.padding(8.dp))
            playlists == null -> Box(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(Modifier.size(24.dp), color = Palette.violet, strokeWidth = 2.dp) }
            playlists!!.isEmpty() -> Text("Nenhuma playlist encontrada.", color = Palette.muted, modifier = Modifier.padding(8.dp))
            else -> playlists!!.forEach { p ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { Importer.import(p.uri) }
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Entries whose uri contains "collection" and that have no cover get a star
                    // tile; every other entry goes through Cover, even when its cover is null.
                    if (p.cover == null && p.uri.contains("collection")) {
                        Box(
                            Modifier
                                .size(48.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Palette.accent),
                            contentAlignment = Alignment.Center,
                        ) { Icon(Icons.star, null, tint = Color.White) }
                    } else {
                        Cover(url = p.cover, size = 48.dp)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        TextLine(p.name, weight = FontWeight.Medium)
                        TextLine(
                            listOf(Format.songs(p.total), p.owner).filter { it.isNotEmpty() }.joinToString(" · "),
                            color = Palette.muted, size = 12,
                        )
                    }
                    Icon(Icons.download, null, Modifier.size(20.dp), tint = Palette.muted)
                }
            }
        }
    }
}

/**
 * Summary and controls for the loaded playlist. It returns early if the playlist is null, and
 * ready counts the tracks still in READY. The header shows the source pill, title and song count,
 * and the close icon calls Downloads.clear().
 */
@Composable
private fun PlaylistCard(dl: Downloads.State) {
    val p = dl.playlist ?: return
    val s = dl.stats
    val ready = dl.tracks.count { it.status == Status.READY }
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Cover(url = p.cover, size = 72.dp, radius = 14.dp)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Pill(p.sourceLabel, Palette.source(p.source))
                Spacer(Modifier.height(6.dp))
                Text(
                    p.title, color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                Text(Format.songs(s.total), color = Palette.muted, fontSize = 13.sp)
            }
            IconButton(onClick = { Downloads.clear() }) {
                Icon(Icons.close, "Trocar playlist", tint = Palette.muted)
            }
        }

        // Aviso quando o Spotify devolveu a playlist incompleta.
        if (p.limited && p.source == "spotify") {
            Spacer(Modifier.height(12.dp))
            Notice(
                "O Spotify liberou só as primeiras 100 músicas desta playlist. " +
                    "Tente importar de novo em alguns minutos.",
                Palette.amber,
            )
        }

        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(s.label, color = Palette.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f))
            // For example, done 40, total 50 and failed 3 give "40/50 · 3 com erro"; with no
            // failures only "40/50" is shown.
            Text(
                "${s.done}/${s.total}" + if (s.failed > 0) " · ${s.failed} com erro" else "",
                color = Palette.muted, fontSize = 13.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        // stats.percent is on a 0 to 100 scale, so it is divided by 100 for the bar.
        Progress(s.percent / 100f)

        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.folder, null, Modifier.size(14.dp), tint = Palette.muted)
            Spacer(Modifier.width(6.dp))
            TextLine(dl.folder, color = Palette.muted, size = 12)
        }

        Spacer(Modifier.height(14.dp))
        // Branch order matters: while busy, Stop always wins. Next come ready tracks, and the
        // count in that label includes failed ones, so ready 5 and failed 2 give "Baixar tudo
        // (7)". Retry appears only when nothing is ready. The disabled "Tudo baixado" covers every
        // other case, including when nothing is ready, nothing has failed and no download is
        // running.
        when {
            s.busy -> OutlineButton("Parar", Downloads::stopAll,
                modifier = Modifier.fillMaxWidth(), icon = Icons.stop, tint = Palette.red)
            ready > 0 -> GradientButton(
                "Baixar tudo (${ready + s.failed})", Downloads::start,
                modifier = Modifier.fillMaxWidth(), icon = Icons.download,
            )
            s.failed > 0 -> GradientButton(
                "Tentar de novo (${s.failed})", Downloads::retryFailed,
                modifier = Modifier.fillMaxWidth(), icon = Icons.refresh,
            )
            else -> OutlineButton("Tudo baixado", {},
                modifier = Modifier.fillMaxWidth(), icon = Icons.check, tint = Palette.green, enabled = false)
        }
    }
}

/**
 * One track row. Tapping it starts a download of just this track, but only when its status is
 * pending and not WAITING. On error, the error text replaces the artist line and may use two
 * lines. The per-track progress bar appears only while the status reports it is running.
 */
@Composable
fun TrackRow(t: TrackState) {
    val tr = t.track
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Palette.surface)
            // Tocar em uma faixa baixa só ela.
            .clickable(enabled = t.status.pending && t.status != Status.WAITING) {
                Downloads.start(listOf(tr.id))
            }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Cover(url = t.cover, size = 46.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            TextLine(tr.title, weight = FontWeight.Medium)
            Text(
                if (t.status == Status.ERROR && t.error != null) t.error else tr.artistText,
                color = if (t.status == Status.ERROR) Palette.red else Palette.muted,
                fontSize = 12.sp,
                maxLines = if (t.status == Status.ERROR) 2 else 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (t.status.running) {
                Spacer(Modifier.height(6.dp))
                Progress(t.progress / 100f, barHeight = 3.dp)
            }
        }
        Spacer(Modifier.width(10.dp))
        StatusBadge(t)
    }
}

/**
 * Maps every Status to one badge, so a new Status value must be added here. READY shows the
 * track's formatted duration, or a download icon when that text is empty. DOWNLOADING shows the
 * progress truncated by toInt, so 42.7 shows as "42%".
 */
@Composable
private fun StatusBadge(t: TrackState) {
    when (t.status) {
        Status.DONE -> Icon(Icons.check, "Baixada", Modifier.size(20.dp), tint = Palette.green)
        Status.EXISTS -> Pill("Já existe", Palette.green)
        // Sem duração conhecida, mostra o ícone de download.
        Status.READY -> Format.duration(t.track.duration).let {
            if (it.isNotEmpty()) Text(it, color = Palette.muted, fontSize = 12.sp)
            else Icon(Icons.download, null, Modifier.size(18.dp), tint = Palette.muted)
        }
        Status.WAITING -> Icon(Icons.clock, "Aguardando limite", Modifier.size(20.dp), tint = Palette.yellow)
        Status.QUEUED -> Pill("Na fila", Palette.muted)
        Status.SEARCHING -> Pill("Buscando", Palette.cyan)
        Status.DOWNLOADING -> Pill("${t.progress.toInt()}%", Palette.violet)
        Status.CONVERTING -> Pill("MP3", Palette.pink)
        Status.ERROR -> Icon(Icons.refresh, "Tentar de novo", Modifier.size(20.dp), tint = Palette.red)
    }
}
