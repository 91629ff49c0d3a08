package com.draravio.pro.util

import android.content.Context
import android.content.SharedPreferences

/** Preferências do app (SharedPreferences); init roda na Application antes de qualquer leitura. */
object Prefs {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    }

    fun int(key: String, default: Int): Int = prefs.getInt(key, default)
    fun bool(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)
    fun str(key: String): String? = prefs.getString(key, null)
    fun long(key: String, default: Long): Long = prefs.getLong(key, default)

    /** Lista de longs guardada como texto separado por vírgulas. */
    fun longs(key: String): List<Long> =
        str(key).orEmpty().split(',').mapNotNull { it.toLongOrNull() }

    fun setInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    fun setBool(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    fun setLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    /** null apaga a chave. */
    fun setStr(key: String, value: String?) = prefs.edit().putString(key, value).apply()
    fun setLongs(key: String, values: List<Long>) = setStr(key, values.joinToString(","))
}
