/*
 * Decides whether the app runs as Premium, and counts free use when it does not. The license
 * server sends a signed token. That token is checked offline against a bundled Ed25519 public key
 * and this device's id, cached in memory, and saved in Prefs along with its key. init must run
 * first, because it loads the key, restores the saved token, publishes the first Status and starts
 * a loop that revalidates in the background. Free conversions are timestamps kept in Prefs under
 * freeUsage, reserved and released under a lock, and state changes go through changed() to push a
 * fresh Status.
 */
package com.draravio.pro.license

import android.content.Context
import android.util.Base64
import com.draravio.pro.util.Http
import com.draravio.pro.util.Prefs
import com.draravio.pro.util.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject
import java.io.IOException

/** Verificação offline (Ed25519 via BouncyCastle) + ativação online + limite gratuito. */
object License {
    /**
     * 6 * 3,600,000 ms = 21,600,000 ms, so six hours pass between background validations.
     */
    private const val REVALIDATE_MS = 6 * 3600_000L
    /**
     * Guards only the read-modify-write of freeUsage in reserve and release, so two concurrent
     * callers cannot both see 29 entries and push the count past the limit.
     */
    private val lock = Any()
    /**
     * SupervisorJob keeps the scope alive if a child coroutine fails. The scope is never
     * cancelled, so the revalidation loop lasts as long as the process.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * code is checked against DEFINITIVE_ERRORS. Connection failures use network, and error
     * replies without a code use server.
     */
    class LicenseException(message: String, val code: String) : IOException(message)

    /**
     * UI snapshot: name, exp and key are filled only when premium, and resetAt only when limited.
     */
    data class Status(
        val premium: Boolean = false,
        val name: String = "",
        val exp: Long = 0,
        val key: String = "",
        val used: Int = 0,
        val limited: Boolean = false,
        val resetAt: Long? = null,
    )

    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status.asStateFlow()
    /**
     * The buffer lets tryEmit succeed without suspending. With no subscriber, a notice is dropped.
     */
    private val _notices = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val notices: SharedFlow<String> = _notices.asSharedFlow()

    private lateinit var publicKey: Ed25519PublicKeyParameters
    /**
     * Last verified token, where null means free mode. It is written by init, saveToken and clear.
     */
    private var cachedToken: Token? = null

    fun init(context: Context) {
        val pem = context.assets.open("license-public.pem").bufferedReader().use { it.readText() }
        // Drops the PEM armour lines and joins the base64 body into one string.
        val body = pem.lines().filter { it.isNotBlank() && !it.startsWith("-----") }.joinToString("")
        val der = Base64.decode(body, Base64.DEFAULT)
        publicKey = Ed25519PublicKeyParameters(der, der.size - 32) // chave pública = últimos 32 bytes do DER
        // The saved token is verified again on each start, so a token from Prefs that fails the
        // signature or device check becomes null.
        cachedToken = readToken()
        changed()
        // Validates at once, then after each six-hour delay. validate catches its own failures, so
        // the loop keeps going.
        scope.launch {
            validate()
            while (true) { delay(REVALIDATE_MS); validate() }
        }
    }

    /**
     * Malformed input makes Base64.decode throw, and verifyToken catches that and returns null.
     */
    private fun b64url(s: String): ByteArray = Base64.decode(s, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private data class Token(val key: String, val name: String, val exp: Long, val validUntil: Long)

    /** Verifica payload JSON (base64url) + assinatura Ed25519 (base64url), ligado a este aparelho. */
    private fun verifyToken(token: String?): Token? {
        if (token == null) return null
        val parts = token.split('.')
        // The expected shape is payload.signature, with both parts non-empty. For example,
        // "abc.def" passes this check, while "abc" or "a.b.c" returns null.
        if (parts.size != 2 || parts[0].isEmpty() || parts[1].isEmpty()) return null
        return try {
            val payloadBytes = b64url(parts[0])
            // The signature covers the raw decoded payload bytes, so it is checked before any JSON
            // is parsed.
            val verifier = Ed25519Signer().apply {
                init(false, publicKey)
                update(payloadBytes, 0, payloadBytes.size)
            }
            if (!verifier.verifySignature(b64url(parts[1]))) return null
            val p = JSONObject(payloadBytes.toString(Charsets.UTF_8))
            // A token issued for a different Device.id is rejected even when its signature is
            // valid.
            if (p.optString("d") != Device.id) return null
            // Missing exp or vu fields become 0. An exp of 0 means no expiry, but a vu of 0 means
            // the token is never premium.
            Token(p.optString("k"), p.optString("n"), p.optLong("exp"), p.optLong("vu"))
        } catch (_: Exception) { null }
    }

    /**
     * Stored JSON that cannot be parsed counts as no license.
     */
    private fun saved(): JSONObject? = Prefs.str("license")?.let { runCatching { JSONObject(it) }.getOrNull() }
    private fun readToken(): Token? = verifyToken(saved()?.str("token"))

    /** Premium vale pela validade da assinatura E pelo período de tolerância após o último check. */
    fun isPremium(): Boolean {
        val t = cachedToken ?: return false
        val now = System.currentTimeMillis()
        val notExpired = t.exp == 0L || now < t.exp
        // Both limits must hold. For example, with exp 0 and vu one hour ahead, the token is
        // premium for that hour, and if revalidation keeps failing without a definitive code,
        // premium lapses once vu passes.
        return notExpired && now < t.validUntil
    }

    /* --- Limite gratuito (deslizante: 30 conversões / 1 hora) --- */
    const val FREE_LIMIT = 30
    const val FREE_WINDOW_MS = 3600_000L

    /**
     * Keys longer than 15 characters keep their first 10 and last 5 characters with bullets
     * between. Shorter keys are shown whole.
     */
    private fun maskKey(k: String) =
        if (k.length > 15) k.take(10) + "•••••-•••••-" + k.takeLast(5) else k

    /** Timestamps atuais da cota gratuita (janela deslizante), ordenados. */
    private fun usage(): MutableList<Long> {
        val now = System.currentTimeMillis()
        // Entries an hour old or older drop out. Sorting lets computeStatus find the oldest entry
        // that still counts.
        return Prefs.longs("freeUsage").filter { now - it < FREE_WINDOW_MS }.sorted().toMutableList()
    }

    private fun computeStatus(): Status {
        val u = usage(); val prem = isPremium()
        val limited = !prem && u.size >= FREE_LIMIT
        val t = cachedToken
        return Status(prem, if (prem) (t?.name ?: "") else "", if (prem) (t?.exp ?: 0) else 0,
            if (prem) maskKey(saved()?.str("key") ?: "") else "", u.size, limited,
            if (limited) u[u.size - FREE_LIMIT] + FREE_WINDOW_MS else null)
    }

    /** Notifica a UI. */
    fun changed() { _status.value = computeStatus() }

    /** Ms até liberar uma conversão gratuita (0 = já liberada/premium). */
    fun msUntilSlot(): Long = computeStatus().resetAt?.let { (it - System.currentTimeMillis()).coerceAtLeast(0) } ?: 0

    /** Reserva 1 conversão gratuita (guarda o timestamp), ou null se o limite estourou.
     *  Atômico (lock) + timestamps únicos. */
    fun reserve(): Slot? = synchronized(lock) {
        // A premium reservation touches no storage, and release ignores it.
        if (isPremium()) return Slot(true)
        val u = usage()
        if (u.size >= FREE_LIMIT) return null
        var ts = System.currentTimeMillis()
        while (ts in u) ts++ // timestamps únicos, senão o release apagaria dois de uma vez
        u.add(ts); Prefs.setLongs("freeUsage", u); changed(); return Slot(false, ts)
    }

    /** Devolve a cota de uma conversão que falhou (só a reserva correta, por timestamp). */
    fun release(slot: Slot?) {
        if (slot == null || slot.premium) return
        synchronized(lock) {
            // Removes only the matching timestamp. The rewrite also drops entries that have left
            // the window.
            val u = usage().filter { it != slot.ts }
            Prefs.setLongs("freeUsage", u); changed()
        }
    }

    data class Slot(val premium: Boolean, val ts: Long = 0)

    /**
     * Sends the key with the device identity. An IOException becomes code network, and a reply
     * without ok true takes the server's error and code, or falls back to the HTTP status and code
     * server.
     */
    private fun call(endpoint: String, key: String): JSONObject {
        val body = JSONObject()
            .put("key", key).put("deviceId", Device.id).put("deviceName", Device.name)
            .put("appVersion", "1.0.2").put("platform", "android")
        val (status, data) = try { Http.postJson("https://licenses.example/api/$endpoint", body, 12_000) }
        catch (_: IOException) { throw LicenseException("Não foi possível conectar ao servidor de licenças. Verifique sua internet e tente de novo.", "network") }
        if (data == null || !data.optBoolean("ok"))
            throw LicenseException(data?.str("error") ?: "O servidor de licenças respondeu com erro (HTTP $status).", data?.str("code") ?: "server")
        return data
    }

    private fun saveToken(key: String, token: String) {
        // Verifies before saving, so Prefs receives only a token that passed the signature and
        // device checks.
        val tk = verifyToken(token) ?: throw IOException("A resposta do servidor de licenças é inválida para este celular.")
        Prefs.setStr("license", JSONObject().put("key", key).put("token", token).toString())
        cachedToken = tk; changed()
    }

    private fun clear() { Prefs.setStr("license", null); cachedToken = null; changed() }

    suspend fun activate(key: String): Status = withContext(Dispatchers.IO) {
        val trimmed = key.trim()
        if (trimmed.isEmpty()) throw IOException("Digite a sua chave Premium.")
        val res = call("activate", trimmed)
        val token = verifyToken(res.getString("token"))
            ?: throw IOException("A resposta do servidor de licenças é inválida para este celular.")
        // Stores the token's k field if present, otherwise the trimmed input. validate later sends
        // that stored key.
        saveToken(token.key.ifEmpty { trimmed }, res.getString("token")); status.value
    }

    /** Revalida em segundo plano. Chave revogada/expirada/em outro aparelho → desativa. */
    suspend fun validate() {
        withContext(Dispatchers.IO) {
            // No saved key means the app was never activated, so nothing is sent.
            val key = saved()?.str("key") ?: return@withContext
            try {
                val res = call("validate", key)
                saveToken(key, res.getString("token"))
            } catch (e: LicenseException) {
                // Only a definitive code removes the license. For other failures the cached token
                // stays until its vu passes.
                if (e.code in DEFINITIVE_ERRORS) { clear(); _notices.tryEmit("Seu Premium foi desativado: ${e.message}") }
                else changed() // erro não definitivo: mantém a licença
            } catch (_: Exception) { changed() }
        }
    }

    /**
     * Server codes that validate treats as final; any other code is treated as temporary.
     */
    internal val DEFINITIVE_ERRORS = setOf("not_found", "revoked", "expired", "in_use", "not_activated", "bad_format")

    suspend fun deactivate(): Status = withContext(Dispatchers.IO) {
        saved()?.str("key")?.let { runCatching { call("deactivate", it) } } // falha no servidor é ignorada
        // Local state is cleared whatever the server returned.
        clear(); status.value
    }
}
