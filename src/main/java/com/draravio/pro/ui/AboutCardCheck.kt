/*
 * Runs an update check, then clears the checking flag and marks the check done.
 */
package com.draravio.pro.ui

import androidx.compose.runtime.MutableState
import com.draravio.pro.update.AppUpdates

private suspend fun checkAppUpdates(checking: MutableState<Boolean>, checked: MutableState<Boolean>) {
    AppUpdates.check()
    checking.value = false
    checked.value = true
}
