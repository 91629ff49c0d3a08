/*
 * Updates the engine's yt-dlp and stores either a status text or a friendly error in message, then
 * clears busy.
 */
package com.draravio.pro.ui

import androidx.compose.runtime.MutableState
import com.draravio.pro.engine.Engine
import com.draravio.pro.util.Errors

private suspend fun runEngineUpdate(
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    message.value = try {
        // true means a newer version was installed; false means it was already current.
        if (Engine.updateYtDlp()) "Atualizado para a versão mais nova."
        else "Já está na versão mais nova."
    } catch (e: Exception) {
        Errors.friendly(e)
    }
    busy.value = false
}
