// Stand-in for every server the app talks to: Spotify (embed pages, pathfinder, oEmbed, Web API, accounts
// sign-in), Deezer's API and short links, the licence server (always refuses), the update server, cover images
// and the sites the app opens in the browser. One HTTPS server on 127.0.0.1:443 that the app's own URLs reach
// through stubs/hosts (jdk.net.hosts.file) and trust through stubs/trust.p12; each answer is computed from the
// catalog and the request. Certificate, stores (password changeit) and hosts file were made with:
//   H=localhost,api.deezer.com,link.deezer.com,www.deezer.com,cdn-images.dzcdn.net,e-cdns-images.dzcdn.net,\
//   open.spotify.com,api.spotify.com,api-partner.spotify.com,accounts.spotify.com,i.scdn.co,i.ytimg.com,\
//   licenses.example,updates.example,product-site.example,music-tools.example,app-site.example
//   keytool -genkeypair -alias stubs -keyalg EC -groupname secp256r1 -validity 36500 -dname CN=stubs \
//     -ext SAN=dns:${H//,/,dns:} -keystore stubs/server.p12 -storepass changeit
//   keytool -exportcert -alias stubs -keystore stubs/server.p12 -storepass changeit |
//     keytool -importcert -noprompt -alias stubs -keystore stubs/trust.p12 -storepass changeit
//   echo "127.0.0.1 ${H//,/ }" > stubs/hosts
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    private class Req(val host: String, val method: String, val path: String, val q: Map<String, String>, val body: String, val auth: String?)
    private class Res(val status: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    private val anonymous = ConcurrentHashMap<String, Long>() // embed session token -> expiry
    private val access = ConcurrentHashMap<String, Long>() // accounts access token -> expiry
    private val codes = ConcurrentHashMap<String, Map<String, String>>() // authorization code -> its /authorize query
    private val refresh = ConcurrentHashMap<String, String>() // refresh token -> scope
    private val random = SecureRandom()
    private const val ADDED = "2024-05-01T12:00:00Z"

    private val started by lazy {
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/server.p12").inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                // The first engine sets up SunJSSE's static tables now, before Robolectric puts Conscrypt first among
                // the providers: those tables fail to build with Conscrypt's EC parameters.
                httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null); createSSLEngine() })
                executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
                createContext("/", ::handle)
                start()
            }
        } catch (e: BindException) { System.err.println("StubServer: 127.0.0.1:443 is taken (${e.message}); another run's stand-in answers."); null }
    }

    fun start() { started }

    private fun handle(ex: HttpExchange) {
        try {
            val u = ex.requestURI
            val r = Req(ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':'), ex.requestMethod, u.path, params(u.rawQuery),
                ex.requestBody.readBytes().decodeToString(), ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
            val res = try { answer(r) } catch (e: Exception) { e.printStackTrace(); text(500, e.toString()) }
            res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.add("Content-Type", res.type)
            ex.sendResponseHeaders(res.status, if (res.body.isEmpty()) -1 else res.body.size.toLong())
            if (res.body.isNotEmpty()) ex.responseBody.write(res.body)
        } finally { ex.close() }
    }

    private fun answer(r: Req): Res = when (r.host) {
        "api.deezer.com" -> deezer(r)
        "link.deezer.com" -> cat("deezer").getJSONObject("short").optString(r.path.removePrefix("/s/"))
            .ifEmpty { null }?.let { redirect("https://www.deezer.com/br/$it") } ?: text(404, "Not found")
        "open.spotify.com" -> if (r.path == "/oembed") oembed(r) else embed(r)
        "api-partner.spotify.com" -> pathfinder(r)
        "api.spotify.com" -> webApi(r)
        "accounts.spotify.com" -> accounts(r)
        "licenses.example" -> if (r.method == "POST" && r.path.removePrefix("/api/") in setOf("activate", "validate", "deactivate"))
            json(jo("ok" to false, "error" to "Chave não encontrada. Confira se digitou a chave exatamente como a recebeu.", "code" to "not_found"), 404)
        else text(404, "Not found")
        "updates.example" -> updates(r)
        "i.scdn.co", "i.ytimg.com", "cdn-images.dzcdn.net", "e-cdns-images.dzcdn.net" -> Res(200, "image/jpeg", jpeg(r.path))
        else -> html(r.host, "<h1>${r.host}</h1><p>${r.path}</p>") // www.deezer.com and the sites the app opens
    }

    // ── Helpers ──
    private fun cat(part: String) = Catalog.json.getJSONObject(part)
    private fun jo(vararg p: Pair<String, Any?>) = JSONObject(mapOf(*p))
    private fun JSONObject.list(key: String) = optJSONArray(key).let { a -> List(a?.length() ?: 0) { a!!.getString(it) } }
    private fun params(s: String?) = s.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    private fun json(o: Any, status: Int = 200) = Res(status, "application/json; charset=utf-8", o.toString().toByteArray())
    private fun text(status: Int, s: String) = Res(status, "text/plain; charset=utf-8", s.toByteArray())
    private fun html(title: String, body: String) = Res(200, "text/html; charset=utf-8",
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body>$body</body></html>".toByteArray())
    private fun redirect(url: String) = Res(302, "text/plain", ByteArray(0), mapOf("Location" to url))
    private fun hex(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    private fun token() = b64(ByteArray(24).also(random::nextBytes))
    private fun valid(tokens: Map<String, Long>, t: String?) = (tokens[t ?: ""] ?: 0) > System.currentTimeMillis()
    /** Track ids of an album, in catalog order (Spotify and Deezer tracks both name their album). */
    private fun albumTracks(src: JSONObject, album: String) = src.getJSONObject("tracks")
        .let { ts -> ts.keys().asSequence().filter { ts.getJSONObject(it).getString("album") == album }.toList() }

    /**
     * Every image is a 300×300 JPEG of one colour taken from the path's MD5, whatever size the
     * path names. The real CDNs serve the size asked for; a Deezer xl cover, for example, is
     * 1000×1000.
     */
    private fun jpeg(path: String): ByteArray {
        val img = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        val rgb = hex(path).take(6).toInt(16)
        img.setRGB(0, 0, 300, 300, IntArray(300 * 300) { rgb }, 0, 300)
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    // ── Deezer ──
    private fun deezer(r: Req): Res {
        val dz = cat("deezer")
        val (kind, id, sub) = r.path.trim('/').split('/') + listOf("", "")
        val e = dz.optJSONObject(kind + "s")?.optJSONObject(id)
            ?: return json(jo("error" to jo("type" to "DataException", "message" to "no data", "code" to 800)))
        // The track answer gives every contributor the role Main, whereas Deezer also reports
        // featured artists.
        return when ("$kind/$sub") {
            "track/" -> json(dzTrack(dz, id, album = true, position = true)
                .put("contributors", JSONArray(e.list("artists").map { dzArtist(it).put("role", "Main") })))
            "album/" -> json(dzAlbum(dz, id).put("artist", dzArtist(e.list("artists")[0])).put("nb_tracks", albumTracks(dz, id).size))
            "album/tracks" -> dzPage(r, albumTracks(dz, id).map { dzTrack(dz, it, album = false, position = true) })
            "playlist/" -> json(dzPictures(jo("id" to id.toLong(), "title" to e.getString("title"), "description" to "", "public" to true,
                "nb_tracks" to e.list("tracks").size, "creator" to jo("name" to e.getString("owner"), "type" to "user"), "type" to "playlist"), "picture", id))
            "playlist/tracks" -> dzPage(r, e.list("tracks").map { dzTrack(dz, it, album = true, position = false) })
            else -> json(jo("error" to jo("type" to "DataException", "message" to "no data", "code" to 800)))
        }
    }

    private fun dzPage(r: Req, items: List<JSONObject>): Res {
        val index = r.q["index"]?.toIntOrNull() ?: 0
        val limit = r.q["limit"]?.toIntOrNull() ?: 25
        return json(jo("data" to items.drop(index).take(limit), "total" to items.size).apply {
            if (index + limit < items.size) put("next", "https://api.deezer.com${r.path}?limit=$limit&index=${index + limit}")
        })
    }

    private fun dzPictures(o: JSONObject, key: String, id: String) = o.apply {
        val folder = if (key == "cover") "cover" else "playlist"
        for ((size, px) in listOf("small" to 56, "medium" to 250, "big" to 500, "xl" to 1000))
            put("${key}_$size", "https://cdn-images.dzcdn.net/images/$folder/${hex(folder + id)}/${px}x$px-000000-80-0-0.jpg")
    }

    private fun dzArtist(name: String) = jo("id" to (name.hashCode() and Int.MAX_VALUE), "name" to name, "type" to "artist")

    private fun dzAlbum(dz: JSONObject, id: String) =
        dzPictures(jo("id" to id.toLong(), "title" to dz.getJSONObject("albums").getJSONObject(id).getString("title"), "type" to "album"), "cover", id)

    private fun dzTrack(dz: JSONObject, id: String, album: Boolean, position: Boolean): JSONObject {
        val t = dz.getJSONObject("tracks").getJSONObject(id)
        return jo("id" to id.toLong(), "readable" to t.optBoolean("readable", true), "title" to t.getString("title"),
            "title_short" to t.getString("title"), "duration" to t.getInt("duration"), "artist" to dzArtist(t.list("artists")[0]),
            "type" to "track").apply {
            // disk_number is always 1 here, even for albums that span several discs on Deezer.
            if (position) put("track_position", albumTracks(dz, t.getString("album")).indexOf(id) + 1).put("disk_number", 1)
            if (album) put("album", dzAlbum(dz, t.getString("album")))
        }
    }

    // ── Spotify: shared shapes ──
    private fun spImages(id: String, max: Boolean = false) =
        listOf(640 to "ab67616d0000b273", 300 to "ab67616d00001e02", 64 to "ab67616d00004851").map { (px, prefix) ->
            jo("url" to "https://i.scdn.co/image/$prefix${hex(id).take(24)}", (if (max) "maxWidth" else "width") to px,
                (if (max) "maxHeight" else "height") to px)
        }

    private fun spArtist(name: String) = hex(name).take(22).let { jo("id" to it, "name" to name, "type" to "artist", "uri" to "spotify:artist:$it") }

    private fun user(name: String) = name.lowercase().filter(Char::isLetterOrDigit)

    private fun spAlbum(sp: JSONObject, id: String): JSONObject {
        val a = sp.getJSONObject("albums").getJSONObject(id)
        val n = albumTracks(sp, id).size
        // album_type here follows only the track count, one track making a single, whereas Spotify
        // reports the type set for the release.
        return jo("id" to id, "name" to a.getString("title"), "uri" to "spotify:album:$id", "album_type" to if (n == 1) "single" else "album",
            "artists" to a.list("artists").map(::spArtist), "images" to spImages(id), "total_tracks" to n, "type" to "album")
    }

    private fun spTrack(sp: JSONObject, id: String, album: Boolean = true): JSONObject {
        val t = sp.getJSONObject("tracks").getJSONObject(id)
        val alb = t.getString("album")
        // explicit is always false and disc_number always 1, unlike Spotify, which gives each
        // track's own values.
        return jo("id" to id, "name" to t.getString("title"), "uri" to "spotify:track:$id", "type" to "track",
            "artists" to t.list("artists").map(::spArtist), "duration_ms" to t.getInt("duration") * 1000,
            "track_number" to albumTracks(sp, alb).indexOf(id) + 1, "disc_number" to 1, "explicit" to false, "is_local" to false)
            .apply { if (album) put("album", spAlbum(sp, alb)) }
    }

    private fun spPlaylist(sp: JSONObject, id: String): JSONObject {
        val p = sp.getJSONObject("playlists").getJSONObject(id)
        val owner = p.getString("owner")
        return jo("id" to id, "name" to p.getString("title"), "uri" to "spotify:playlist:$id", "type" to "playlist", "description" to "",
            "public" to true, "collaborative" to false, "images" to spImages(id),
            "owner" to jo("id" to user(owner), "display_name" to owner, "type" to "user", "uri" to "spotify:user:${user(owner)}"),
            "tracks" to jo("href" to "https://api.spotify.com/v1/playlists/$id/tracks", "total" to p.list("tracks").size))
    }

    // ── Spotify: embed pages, oEmbed, pathfinder ──
    private fun embed(r: Req): Res {
        // Only playlist, album and track embeds are served; Spotify also has artist, show and
        // episode embeds, which get 404 here.
        val (type, id) = Regex("/embed/(playlist|album|track)/([A-Za-z0-9]+)").matchEntire(r.path)?.destructured ?: return text(404, "Not found")
        val sp = cat("spotify")
        val e = sp.optJSONObject(type + "s")?.optJSONObject(id)
        val entity = e?.let {
            val base = jo("type" to type, "id" to id, "uri" to "spotify:$type:$id", "name" to e.getString("title"), "title" to e.getString("title"))
            if (type == "track") base.put("artists", JSONArray(e.list("artists").map { jo("name" to it, "uri" to spArtist(it).get("uri")) }))
                .put("duration", e.getInt("duration") * 1000).put("isPlayable", true)
                .put("visualIdentity", jo("image" to spImages(e.getString("album"), max = true)))
            else base.put("subtitle", if (type == "album") e.list("artists").joinToString(", ") else e.getString("owner"))
                .put("coverArt", jo("sources" to spImages(id)))
                .put("trackList", JSONArray((if (type == "album") albumTracks(sp, id) else e.list("tracks")).take(100).map { tid ->
                    val t = sp.getJSONObject("tracks").getJSONObject(tid)
                    jo("uri" to "spotify:track:$tid", "title" to t.getString("title"), "subtitle" to t.list("artists").joinToString(", "),
                        "duration" to t.getInt("duration") * 1000, "isPlayable" to true, "isExplicit" to false)
                }))
        }
        val expiry = System.currentTimeMillis() + 3_600_000
        val session = jo("accessToken" to token().also { anonymous[it] = expiry }, "accessTokenExpirationTimestampMs" to expiry, "isAnonymous" to true)
        val data = jo("props" to jo("pageProps" to jo("state" to jo("data" to jo("entity" to entity), "settings" to jo("session" to session)))))
        return html("Spotify", "<div id=\"__next\"></div><script id=\"__NEXT_DATA__\" type=\"application/json\">$data</script>")
    }

    private fun oembed(r: Req): Res {
        val sp = cat("spotify")
        // Only track links are answered; Spotify's oEmbed also covers albums, playlists, artists
        // and episodes, which get 404 here.
        val id = Regex("track[:/]([A-Za-z0-9]+)").find(r.q["url"].orEmpty())?.groupValues?.get(1)
        val t = id?.let { sp.getJSONObject("tracks").optJSONObject(it) } ?: return text(404, "Not Found")
        return json(jo("type" to "rich", "version" to "1.0", "provider_name" to "Spotify", "title" to t.getString("title"),
            "html" to "<iframe width=\"100%\" height=\"152\" src=\"https://open.spotify.com/embed/track/$id\"></iframe>",
            "thumbnail_url" to spImages(t.getString("album"))[1].getString("url"), "thumbnail_width" to 300, "thumbnail_height" to 300))
    }

    private fun pathfinder(r: Req): Res {
        if (!valid(anonymous, r.auth)) return json(jo("error" to jo("code" to 401, "message" to "Invalid token")), 401)
        val body = JSONObject(r.body)
        // Only the fetchPlaylist operation is answered, and any other gets a
        // PersistedQueryNotFound error, unlike Spotify's pathfinder, which serves many operations.
        if (r.path != "/pathfinder/v2/query" || body.optString("operationName") != "fetchPlaylist")
            return json(jo("errors" to listOf(jo("message" to "PersistedQueryNotFound"))), 400)
        val v = body.getJSONObject("variables")
        val sp = cat("spotify")
        val p = sp.getJSONObject("playlists").optJSONObject(v.optString("uri").substringAfterLast(':'))
            ?: return json(jo("data" to jo("playlistV2" to jo("__typename" to "NotFound", "message" to "Playlist not found"))))
        val ids = p.list("tracks")
        val offset = v.optInt("offset")
        val limit = v.optInt("limit", 25)
        val items = ids.drop(offset).take(limit).map { tid ->
            val t = sp.getJSONObject("tracks").getJSONObject(tid)
            val alb = t.getString("album")
            jo("itemV2" to jo("__typename" to "TrackResponseWrapper", "data" to jo("__typename" to "Track", "uri" to "spotify:track:$tid",
                "name" to t.getString("title"), "trackDuration" to jo("totalMilliseconds" to t.getInt("duration") * 1000),
                "artists" to jo("items" to t.list("artists").map { jo("uri" to spArtist(it).get("uri"), "profile" to jo("name" to it)) }),
                "albumOfTrack" to jo("uri" to "spotify:album:$alb", "name" to sp.getJSONObject("albums").getJSONObject(alb).getString("title"),
                    "coverArt" to jo("sources" to spImages(alb))))))
        }
        return json(jo("data" to jo("playlistV2" to jo("__typename" to "Playlist", "name" to p.getString("title"), "content" to jo(
            "__typename" to "PlaylistItemsPage", "totalCount" to ids.size, "pagingInfo" to jo("offset" to offset, "limit" to limit), "items" to items)))))
    }

    // ── Spotify: Web API, for the tokens the accounts stand-in issued ──
    private fun webApi(r: Req): Res {
        val sp = cat("spotify")
        val account = sp.optJSONObject("account")
        if (!valid(access, r.auth) || account == null) return json(jo("error" to jo("status" to 401,
            "message" to if (access.containsKey(r.auth.orEmpty())) "The access token expired" else "Invalid access token")), 401)
        val p = r.path.removePrefix("/v1/").split('/')
        val id = p.getOrElse(1) { "" }
        // Only the routes in the when below exist; any other Web API path, such as search or
        // artists, answers 404 here.
        val route = if (p[0] == "me") p.joinToString("/") else p[0] + "/{id}" + p.drop(2).joinToString("") { "/$it" }
        val notFound = json(jo("error" to jo("status" to 404, "message" to "Resource not found")), 404)
        if (p[0] != "me" && sp.optJSONObject(p[0])?.optJSONObject(id) == null) return notFound
        val me = user(account.getString("name"))
        // The me route reports country BR, product free and no images for every account, unlike
        // Spotify, which gives the account's own.
        return when (route) {
            "me" -> json(jo("id" to me, "display_name" to account.getString("name"), "type" to "user", "uri" to "spotify:user:$me",
                "images" to emptyList<Any>(), "country" to "BR", "product" to "free"))
            "me/playlists" -> json(spPage(account.list("playlists").map { spPlaylist(sp, it) }, r.q, r.path))
            "me/tracks" -> json(spPage(account.list("liked").map { jo("added_at" to ADDED, "track" to spTrack(sp, it)) }, r.q, r.path))
            "playlists/{id}" -> json(spPlaylist(sp, id))
            "playlists/{id}/items" -> json(spPage(sp.getJSONObject("playlists").getJSONObject(id).list("tracks")
                .map { jo("added_at" to ADDED, "is_local" to false, "item" to spTrack(sp, it)) }, r.q, r.path))
            "albums/{id}" -> json(spAlbum(sp, id).put("tracks", spPage(albumTracks(sp, id).map { spTrack(sp, it, album = false) },
                emptyMap(), "/v1/albums/$id/tracks", 50)))
            "albums/{id}/tracks" -> json(spPage(albumTracks(sp, id).map { spTrack(sp, it, album = false) }, r.q, r.path))
            "tracks/{id}" -> json(spTrack(sp, id))
            else -> notFound
        }
    }

    private fun spPage(items: List<JSONObject>, q: Map<String, String>, path: String, defaultLimit: Int = 20): JSONObject {
        val offset = q["offset"]?.toIntOrNull() ?: 0
        // A limit outside 1 to 50 is clamped here, where the Web API instead answers 400 for it.
        val limit = (q["limit"]?.toIntOrNull() ?: defaultLimit).coerceIn(1, 50)
        fun url(o: Int) = "https://api.spotify.com$path?offset=$o&limit=$limit"
        return jo("href" to url(offset), "items" to items.drop(offset).take(limit), "limit" to limit, "offset" to offset, "total" to items.size,
            "next" to url(offset + limit).takeIf { offset + limit < items.size }, "previous" to url(maxOf(0, offset - limit)).takeIf { offset > 0 })
    }

    // ── Spotify: accounts sign-in (no password page) ──
    private fun accounts(r: Req): Res = when (r.path) {
        "/authorize" -> r.q["redirect_uri"]?.let { back ->
            val state = r.q["state"]?.let { "&state=" + URLEncoder.encode(it, "UTF-8").replace("+", "%20") }.orEmpty()
            val sep = if ('?' in back) '&' else '?'
            // Any redirect_uri and client_id are accepted and the code is issued at once. Spotify
            // redirects only to a URI registered for the client, and only after the user signs in
            // and consents.
            if (cat("spotify").optJSONObject("account") == null) redirect("$back${sep}error=access_denied$state")
            else redirect("$back${sep}code=${token().also { codes[it] = r.q }}$state")
        } ?: text(400, "INVALID_CLIENT: Invalid redirect URI")
        "/api/token" -> grant(params(r.body))
        else -> text(404, "Not found")
    }

    private fun grant(f: Map<String, String>): Res {
        fun bad(why: String) = json(jo("error" to "invalid_grant", "error_description" to why), 400)
        val scope: String
        var newRefresh: String? = null
        when (f["grant_type"]) {
            "authorization_code" -> {
                val c = codes.remove(f["code"].orEmpty()) ?: return bad("Invalid authorization code")
                if (c["redirect_uri"] != f["redirect_uri"] || c["client_id"] != f["client_id"]) return bad("Invalid redirect URI or client")
                val challenge = b64(MessageDigest.getInstance("SHA-256").digest(f["code_verifier"].orEmpty().toByteArray()))
                if (c["code_challenge_method"] != "S256" || c["code_challenge"] != challenge) return bad("code_verifier was incorrect")
                scope = c["scope"].orEmpty()
                newRefresh = token().also { refresh[it] = scope }
            }
            "refresh_token" -> scope = refresh[f["refresh_token"].orEmpty()] ?: return bad("Invalid refresh token")
            else -> return json(jo("error" to "unsupported_grant_type", "error_description" to "grant_type must be authorization_code or refresh_token"), 400)
        }
        val token = token().also { access[it] = System.currentTimeMillis() + 3_600_000 }
        // put with a null value leaves the key out: a refresh answers no new refresh token.
        return json(jo("access_token" to token, "token_type" to "Bearer", "expires_in" to 3600, "scope" to scope).put("refresh_token", newRefresh))
    }

    // ── Update server ──
    private fun updates(r: Req): Res {
        val rel = Catalog.json.optJSONObject("release")
        return when {
            r.path == "/api/android/latest" -> json(rel?.let {
                jo("available" to true, "version" to it.getString("version"), "versionCode" to it.getInt("versionCode"),
                    "size" to it.getLong("size"), "url" to "/download/android")
            } ?: jo("available" to false))
            r.path == "/download/android" && rel != null -> Res(200, "application/vnd.android.package-archive", ByteArray(rel.getInt("size")),
                mapOf("Content-Disposition" to "attachment; filename=\"${rel.getString("file")}\""))
            else -> text(404, "Not found")
        }
    }
}
