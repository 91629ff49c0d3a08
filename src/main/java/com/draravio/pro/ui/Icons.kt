/*
 * Gives the screens the rounded Material icons they use under short names in one object, plus Tab,
 * which pairs a bottom bar label with its icon. The Material import alias avoids a clash with this
 * object's own name.
 */
package com.draravio.pro.ui

import androidx.compose.material.icons.Icons as Material
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/** Ícones do app (material-icons-extended, estilo arredondado). */
object Icons {
    val check = Material.Rounded.Check
    val clock = Material.Rounded.Schedule
    val close = Material.Rounded.Close
    val download = Material.Rounded.Download
    val folder = Material.Rounded.Folder
    val key = Material.Rounded.Key
    val link = Material.Rounded.Link
    val music = Material.Rounded.MusicNote
    val paste = Material.Rounded.ContentPaste
    /**
     * Taken from the AutoMirrored set so it flips in right-to-left layouts.
     */
    val playlist = Material.AutoMirrored.Rounded.QueueMusic
    val refresh = Material.Rounded.Refresh
    val star = Material.Rounded.Star
    val stop = Material.Rounded.Stop
    val tune = Material.Rounded.Tune
}

/** Uma aba da barra inferior. */
data class Tab(val label: String, val icon: ImageVector)
