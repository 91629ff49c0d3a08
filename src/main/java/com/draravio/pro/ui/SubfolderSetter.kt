/*
 * Passes each toggle value to settings.setSubfolder.
 */
package com.draravio.pro.ui

import com.draravio.pro.download.Settings

private class SubfolderSetter(private val settings: Settings) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) { settings.setSubfolder(on) }
}
