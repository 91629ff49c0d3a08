package com.draravio.pro.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.draravio.pro.download.Importer

class MainActivity : ComponentActivity() {

    /**
     * The callback is empty, so grants and denials are not acted on.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        askPermissions()
        // Only on first creation; a recreated activity would otherwise import the same shared text
        // again.
        if (savedInstanceState == null) handleIntent(intent)
        setContent { DraraVioApp() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // Only shares with a text/ type and non-null text reach the importer.
        if (intent?.action != Intent.ACTION_SEND) return
        if (intent.type?.startsWith("text/") != true) return
        val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
        Importer.share(text)
    }

    private fun askPermissions() {
        val wanted = buildList {
            // Notifications are asked only on Android 13+, storage write only below Android 10.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // Only permissions not yet granted are requested; nothing launches when all are held.
        if (wanted.isNotEmpty()) permissions.launch(wanted.toTypedArray())
    }
}
