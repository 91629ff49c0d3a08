/*
 * Connects a Spotify account through an OAuth authorization code flow with PKCE. connect binds a
 * loopback server, opens the browser and reads the redirected query, then trades the code for
 * tokens kept in Prefs. token returns the stored access token and refreshes it through the same
 * endpoint when it nears expiry, and myPlaylists uses it to list liked songs and every playlist of
 * the account. status mirrors whether an access token is stored along with the display name, and
 * is changed by connect and disconnect.
 */
package com.draravio.pro.sources

import android.content.Context
import android.util.Base64
import com.draravio.pro.ui.openUrl
import com.draravio.pro.util.Http
import com.draravio.pro.util.Prefs
import com.draravio.pro.util.arr
import com.draravio.pro.util.num
import com.draravio.pro.util.obj
import com.draravio.pro.util.objects
import com.draravio.pro.util.str
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ServerSocketChannel
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Conta do Spotify: login OAuth com PKCE (o navegador volta a um servidor local do app), tokens em Prefs. */
object SpotifyAuth {
    /**
     * connected reflects whether an access token is stored; name is the account's display name, or
     * its id when that is missing.
     */
    data class Status(val connected: Boolean = false, val name: String = "")
    data class MyPlaylist(val uri: String, val name: String, val cover: String?, val total: Int, val owner: String)

    private const val CLIENT_ID = "5f3c9a1e7b2d4c6e8a0b1d3f5e7c9a2b"
    private const val PORT = 43117
    /**
     * Must be the same in the authorize URL and in the code exchange, and match the port the local
     * server binds.
     */
    private const val REDIRECT = "http://127.0.0.1:$PORT/callback"

    // Read on first access, which comes after Prefs.init in App.onCreate.
    private val _status = MutableStateFlow(Status(Prefs.str("spotifyAccess") != null, Prefs.str("spotifyName").orEmpty()))
    val status: StateFlow<Status> = _status.asStateFlow()

    /** Abre o login no navegador e espera a volta em [REDIRECT]; cancelar fecha o servidor local na hora. */
    suspend fun connect(context: Context) {
        // 48 random bytes give a 64-character base64url verifier, and 16 bytes give a 22-character
        // state; the challenge is the base64url SHA-256 of the verifier, as S256 requires.
        val verifier = random(48)
        val state = random(16)
        val challenge = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        // use closes the channel once a callback arrives or anything throws, which frees the port
        // for the next attempt.
        val q = ServerSocketChannel.open().use { server ->
            withContext(Dispatchers.IO) { server.bind(InetSocketAddress("127.0.0.1", PORT)) }
            openUrl(context, "https://accounts.spotify.com/authorize?" + form(
                "client_id" to CLIENT_ID, "response_type" to "code", "redirect_uri" to REDIRECT,
                "code_challenge_method" to "S256", "code_challenge" to challenge, "state" to state,
                "scope" to "playlist-read-private playlist-read-collaborative user-library-read"))
            // The interrupt from a cancel closes the channel; it ends as a cancel, not as an error.
            try { runInterruptible(Dispatchers.IO) { callback(server) } } catch (e: ClosedByInterruptException) { throw CancellationException() }
        }
        if (q["error"] == "access_denied") throw IOException("Você não autorizou o acesso no Spotify.")
        // A missing code or a state that differs from the one sent is treated as a failed login.
        val code = q["code"]?.takeIf { q["state"] == state } ?: throw IOException("O login no Spotify falhou. Tente de novo.")
        // Tokens are saved only after the /me call succeeds, so a failure here leaves the stored
        // account unchanged.
        withContext(Dispatchers.IO) {
            val t = tokens("grant_type" to "authorization_code", "code" to code, "redirect_uri" to REDIRECT,
                "client_id" to CLIENT_ID, "code_verifier" to verifier)
            val me = Spotify.Api(t.getString("access_token")).get("/me")
            val name = str(me, "display_name") ?: str(me, "id").orEmpty()
            save(t)
            Prefs.setStr("spotifyName", name)
            _status.value = Status(true, name)
        }
    }

    /** Token de acesso, renovado se expirou; null sem conta conectada. Bloqueante. */
    @Synchronized
    fun token(): String? {
        val access = Prefs.str("spotifyAccess") ?: return null
        // Refreshes when under a minute is left: an expiry 30 s away triggers a refresh, and a
        // missing expiry read as 0 always does.
        if (System.currentTimeMillis() < Prefs.long("spotifyExpiresAt", 0) - 60_000) return access
        // Synchronized keeps two callers from refreshing at the same moment; save writes the new
        // tokens and the next line returns them.
        save(tokens("grant_type" to "refresh_token", "refresh_token" to Prefs.str("spotifyRefresh").orEmpty(), "client_id" to CLIENT_ID))
        return Prefs.str("spotifyAccess")
    }

    /** Músicas Curtidas e depois todas as playlists da conta. */
    suspend fun myPlaylists(): List<MyPlaylist> = withContext(Dispatchers.IO) {
        val api = Spotify.Api(token() ?: throw IOException("Conecte sua conta do Spotify em Ajustes."))
        // The liked-songs count comes from the total of a one-item page, so only the count is
        // fetched.
        val out = mutableListOf(MyPlaylist("spotify:collection:tracks", "Músicas Curtidas", null,
            num(api.get("/me/tracks?limit=1"), "total").toInt(), ""))
        var path: String? = "/me/playlists?limit=50"
        // Follows each page's next field until it is absent.
        while (path != null) {
            val page = api.get(path)
            objects(arr(page, "items")).mapTo(out) { p ->
                MyPlaylist(str(p, "uri").orEmpty(), str(p, "name").orEmpty(),
                    Spotify.biggest(arr(p, "images")),
                    obj(p, "tracks")?.let { num(it, "total") }?.toInt() ?: 0,
                    obj(p, "owner")?.let { str(it, "display_name") }.orEmpty())
            }
            path = str(page, "next")
        }
        out
    }

    fun disconnect() {
        // Removing the access token makes token() return null and myPlaylists fail with the
        // connect message.
        listOf("spotifyAccess", "spotifyRefresh", "spotifyName").forEach { Prefs.setStr(it, null) }
        _status.value = Status()
    }

    /** Atende o navegador até chegar /callback e devolve os parâmetros da query. */
    private fun callback(server: ServerSocketChannel): Map<String, String> {
        while (true) server.accept().use { ch ->
            val s = ch.socket()
            val r = s.getInputStream().bufferedReader()
            // From a request line like "GET /callback?code=abc&state=xyz HTTP/1.1" this takes the
            // second token, the path with its query.
            val target = r.readLine()?.split(' ')?.getOrNull(1).orEmpty()
            // Reads and drops the headers up to the blank line before replying.
            while (!r.readLine().isNullOrEmpty()) Unit
            val hit = target.startsWith("/callback?")
            s.getOutputStream().write(((if (hit) "HTTP/1.1 200 OK" else "HTTP/1.1 404 Not Found") +
                "\r\nContent-Type: text/html; charset=utf-8\r\nConnection: close\r\n\r\n" +
                "<!doctype html><meta charset=\"utf-8\"><p>Pode voltar ao app.</p>").toByteArray())
            // "code=abc&state=xyz" maps to code=abc and state=xyz; a pair without '=' gets an
            // empty value, and a repeated key keeps its last value.
            if (hit) return target.substringAfter('?').split('&')
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        }
    }

    /**
     * Form POST to the token endpoint; any non-2xx status throws HttpException, and the connection
     * is always closed.
     */
    private fun tokens(vararg fields: Pair<String, String>): JSONObject {
        val conn = Http.connect("https://accounts.spotify.com/api/token", "POST",
            mapOf("Content-Type" to "application/x-www-form-urlencoded"), form(*fields).toByteArray())
        try {
            val (status, text) = Http.read(conn)
            if (status !in 200..299) throw Http.HttpException(status, "O Spotify recusou o login (erro $status). Conecte de novo em Ajustes.")
            return JSONObject(text)
        } finally { conn.disconnect() }
    }

    /** Um refresh pode vir sem refresh_token: o antigo continua valendo. */
    private fun save(t: JSONObject) {
        Prefs.setStr("spotifyAccess", t.getString("access_token"))
        str(t, "refresh_token")?.let { Prefs.setStr("spotifyRefresh", it) }
        // expires_in is in seconds, so it is turned into an absolute time in milliseconds.
        Prefs.setLong("spotifyExpiresAt", System.currentTimeMillis() + num(t, "expires_in").toLong() * 1000)
    }

    /**
     * Spaces are sent as %20 instead of +, so a scope like "a b" becomes "a%20b".
     */
    private fun form(vararg fields: Pair<String, String>) =
        fields.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8").replace("+", "%20") }

    private fun random(bytes: Int) = b64(ByteArray(bytes).also { SecureRandom().nextBytes(it) })

    /**
     * URL-safe, with no padding or line breaks, as PKCE values and the state need.
     */
    private fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
