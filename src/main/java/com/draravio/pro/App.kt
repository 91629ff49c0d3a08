package com.draravio.pro

import android.app.Application
import com.draravio.pro.download.Downloads
import com.draravio.pro.download.Settings
import com.draravio.pro.engine.Engine
import com.draravio.pro.license.Device
import com.draravio.pro.license.License
import com.draravio.pro.util.Prefs

/** Inicia as partes do app na ordem em que dependem umas das outras. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        Device.init(this)
        Settings.init()
        License.init(this)
        Engine.init(this)
        Downloads.init(this)
    }
}
