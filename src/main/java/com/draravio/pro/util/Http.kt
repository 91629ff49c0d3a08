package com.draravio.pro.util

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** HTTP simples sobre HttpURLConnection (bloqueante: chame em Dispatchers.IO). */
object Http {
    class HttpException(val status: Int, message: String) : IOException(message)

    fun connect(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
        timeoutMs: Int = 20_000,
    ): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body) }
        }
        return conn
    }

    /** Status e texto da resposta; em erro, o texto é o corpo de erro (ou vazio). */
    fun read(conn: HttpURLConnection): Pair<Int, String> {
        val status = conn.responseCode
        val stream = if (status in 200..299) conn.inputStream else conn.errorStream
        return status to (stream?.bufferedReader()?.use { it.readText() } ?: "")
    }

    fun getText(url: String): String {
        val conn = connect(url)
        try {
            val (status, text) = read(conn)
            if (status !in 200..299) throw HttpException(status, "O servidor respondeu com erro $status.")
            return text
        } finally { conn.disconnect() }
    }

    fun getJson(url: String): JSONObject = JSONObject(getText(url))

    /** POST de JSON: devolve o status e o corpo em JSON (null se não for JSON). */
    fun postJson(url: String, body: JSONObject, timeoutMs: Int): Pair<Int, JSONObject?> {
        val conn = connect(url, "POST", mapOf("Content-Type" to "application/json"),
            body.toString().toByteArray(), timeoutMs)
        try {
            val (status, text) = read(conn)
            return status to runCatching { JSONObject(text) }.getOrNull()
        } finally { conn.disconnect() }
    }

    /** Segue os redirecionamentos de um link curto e devolve o endereço final. */
    fun resolveRedirect(url: String): String {
        val conn = connect(url)
        try {
            conn.responseCode
            return conn.url.toString()
        } finally { conn.disconnect() }
    }
}
