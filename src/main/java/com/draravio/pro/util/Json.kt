@file:JvmName("Json")

package com.draravio.pro.util

import org.json.JSONArray
import org.json.JSONObject

/* Leitura tolerante de JSON: chave ausente ou null vira null (ou 0 em num). Cada leitor existe como
 * extensão e como função simples, porque as fontes usam as duas formas. */

fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)

fun JSONObject.arr(key: String): JSONArray? = optJSONArray(key)

fun JSONObject.num(key: String): Double = optDouble(key, 0.0).takeUnless { it.isNaN() } ?: 0.0

/** Segue um caminho de chaves de objeto: obj(root, "a", "b") é root.a.b, ou null se faltar um. */
fun JSONObject.obj(vararg path: String): JSONObject? =
    path.fold(this as JSONObject?) { o, key -> o?.optJSONObject(key) }

fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

@JvmName("strOf")
fun str(o: JSONObject, key: String): String? = o.str(key)

@JvmName("arrOf")
fun arr(o: JSONObject, key: String): JSONArray? = o.arr(key)

@JvmName("numOf")
fun num(o: JSONObject, key: String): Double = o.num(key)

@JvmName("objOf")
fun obj(o: JSONObject, vararg path: String): JSONObject? = o.obj(*path)

@JvmName("objectsOf")
fun objects(a: JSONArray?): List<JSONObject> = a.objects()
