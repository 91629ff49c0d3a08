/*
 * Computes a hashed device id and a readable device name. init must run before id or name is read,
 * because reading an unset lateinit property throws.
 */
package com.draravio.pro.license

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.draravio.pro.util.Prefs
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

object Device {
    lateinit var id: String
        private set
    lateinit var name: String
        private set

    fun init(context: Context) {
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()

        // Falls back to a random id persisted in prefs when the system id is unusable
        val stableId = androidId?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" }
            ?: Prefs.str("fallbackDeviceId")
            ?: UUID.randomUUID().toString().also { Prefs.setStr("fallbackDeviceId", it) }

        val digest = MessageDigest.getInstance("SHA-256")
            .digest("playlist-converter-pro:android:$stableId".toByteArray(Charsets.UTF_8))
        id = digest.joinToString("") { "%02x".format(it) }.take(40)

        val manufacturer = Build.MANUFACTURER.orEmpty()
            .replaceFirstChar { it.uppercase(Locale.ROOT) }
        val model = Build.MODEL.orEmpty()
        // Avoids repeating the maker when the model already starts with it: maker "Foo" and model
        // "Foo X1" give "Foo X1", not "Foo Foo X1".
        val fullName = if (model.startsWith(manufacturer, ignoreCase = true)) model else "$manufacturer $model"
        name = fullName.trim().ifEmpty { "Android" }
    }
}
