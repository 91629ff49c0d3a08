/*
 * Hosts the app's single Compose screen and feeds it input from outside. On start, the activity
 * asks for the permissions it still lacks and passes text shared through ACTION_SEND to
 * Importer.share, skipping the launch intent when state is being restored. Root keeps the selected
 * tab and polls AppUpdates while resumed. It shows an update dialog and a banner, and it turns
 * License notices and Downloads events into snackbars, where the Limit snackbar's action jumps to
 * the Premium tab. DraraVioApp wraps Root in PcpTheme and is the content that setContent installs.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.draravio.pro.download.Downloads
import com.draravio.pro.download.Importer
import com.draravio.pro.license.License
import com.draravio.pro.update.AppUpdates
import com.draravio.pro.util.Format
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * The launcher is registered as a field because registerForActivityResult must run before the
     * activity is started, so it can't be created later inside askPermissions. The result callback
     * is empty, so grants and denials are not acted on here.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        askPermissions()
        // Only a fresh launch reads its intent; after a recreation savedInstanceState is non-null,
        // so the same shared text isn't imported a second time.
        if (savedInstanceState == null) handleIntent(intent)
        setContent { DraraVioApp() }
    }

    /**
     * Shares that arrive while this activity already exists come in here and pass the same filter
     * as the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Three checks, each returning silently: the action must be ACTION_SEND, the MIME type must
     * start with "text/", and EXTRA_TEXT must be present. For example, "text/plain" passes, while
     * "image/png" or a null type returns.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND) return
        if (intent.type?.startsWith("text/") != true) return
        val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
        Importer.share(text)
    }

    private fun askPermissions() {
        // The list depends on the SDK: API 33 and up asks for POST_NOTIFICATIONS, below API 29
        // asks for WRITE_EXTERNAL_STORAGE, and API 29–32 gets an empty list. The filter then drops
        // whatever is already granted.
        val wanted = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // With nothing missing, no launch happens, so no system dialog appears.
        if (wanted.isNotEmpty()) permissions.launch(wanted.toTypedArray())
    }
}

/**
 * List order defines the tab indices used in Root: 0 Baixar, 1 Premium, 2 Ajustes. The hard-coded
 * tab = 1, tab = 2 and the when branches depend on this order.
 */
private val TABS = listOf(
    Tab("Baixar", Icons.download),
    Tab("Premium", Icons.star),
    Tab("Ajustes", Icons.tune)
)

@Composable
fun Root() {
    val context = LocalContext.current
    // saveable: recreating the activity (a theme flip, say) keeps the tab
    // instead of snapping back to the first one.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // One host serves both collectors and the Scaffold. showSnackbar suspends until the snackbar
    // goes away, so messages show one at a time instead of replacing each other.
    val snackbar = remember { SnackbarHostState() }
    // update status lives in AppUpdates.
    val update by AppUpdates.available.collectAsStateWithLifecycle()
    // Dismissing hides the dialog for that version only; a different
    // version brings it back.
    var dismissedFor by rememberSaveable { mutableStateOf<String?>(null) }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // repeatOnLifecycle cancels the loop when the screen leaves RESUMED and restarts it on return,
    // so every resume runs a check at once instead of waiting out the rest of CHECK_EVERY_MS.
    LaunchedEffect(lifecycle) {
        // Checks for updates every 10 minutes while the screen is resumed.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // The check comes before the delay, so each restart of the block checks immediately.
            while (true) {
                AppUpdates.check()
                delay(AppUpdates.CHECK_EVERY_MS)
            }
        }
    }

    // An update that wasn't dismissed yet shows as a dialog.
    val pendingUpdate = update?.takeIf { it.version != dismissedFor }
    // Example: if the available version is "2.1" and dismissedFor is "2.1", the dialog stays
    // hidden while the banner below still shows; once the version becomes "2.2", the dialog
    // returns.
    if (pendingUpdate != null) {
        AlertDialog(
            onDismissRequest = { dismissedFor = pendingUpdate.version },
            title = { Text("Nova vers\u00e3o " + pendingUpdate.version + " dispon\u00edvel") },
            text = {
                Text("Toque em Baixar para instalar a atualiza\u00e7\u00e3o.")
            },
            confirmButton = {
                TextButton(onClick = {
                    dismissedFor = pendingUpdate.version // stop nagging once acted
                    openUrl(context, pendingUpdate.url)
                }) { Text("Baixar") }
            },
            dismissButton = {
                TextButton(onClick = { dismissedFor = pendingUpdate.version }) {
                    Text("Depois")
                }
            },
            containerColor = Palette.surface
        )
    }

    // Keyed on Unit, so the collectors start once and are not restarted on recomposition. License
    // notices are collected in a child launch because collect doesn't return; collecting them in
    // sequence would keep Downloads events from ever being read.
    LaunchedEffect(Unit) {
        launch {
            License.notices.collect { message ->
                snackbar.showSnackbar(message = message, duration = SnackbarDuration.Long)
            }
        }
        Downloads.events.collect { event ->
            when (event) {
                is Downloads.Event.Limit -> {
                    // resetAt is on the same millisecond clock as currentTimeMillis, so the
                    // difference is the time left. A resetAt ten minutes ahead gives
                    // countdown(600000). A null resetAt leaves the suffix empty.
                    val resetIn = event.resetAt
                        ?.let { " Volta em " + Format.countdown(it - System.currentTimeMillis()) + "." } ?: ""
                    // The next download event waits until this snackbar is acted on, dismissed or
                    // timed out.
                    val result = snackbar.showSnackbar(
                        message = "Limite gr\u00e1tis de 30 m\u00fasicas por hora atingido." + resetIn,
                        actionLabel = "Premium",
                        duration = SnackbarDuration.Long
                    )
                    // Only a tap on "Premium" switches tabs; a timeout or swipe leaves the current
                    // tab.
                    if (result == SnackbarResult.ActionPerformed) tab = 1
                }
                is Downloads.Event.Finished -> {
                    // Uses the default short duration. event.stats.done is the count passed to
                    // Format.songs.
                    snackbar.showSnackbar(
                        "Pronto! " + Format.songs(event.stats.done) + " na pasta M\u00fasica."
                    )
                }
            }
        }
    }

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = Palette.surface) {
                // The position in TABS is the value stored in tab.
                TABS.forEachIndexed { index, item ->
                    NavigationBarItem(
                        selected = tab == index,
                        onClick = { tab = index },
                        icon = { Icon(item.icon, contentDescription = null) },
                        label = { Text(item.label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Palette.ink,
                            selectedTextColor = Palette.ink,
                            indicatorColor = Palette.violet.copy(alpha = 0.25f),
                            unselectedIconColor = Palette.muted,
                            unselectedTextColor = Palette.muted
                        )
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = Palette.bg
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Palette.bg)
                .padding(inner)
        ) {
            // A local copy lets the null check smart-cast, which the delegated update property
            // can't. The banner ignores dismissedFor, so it stays while an update is available.
            val available = update
            if (available != null) {
                Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Notice(
                        "Nova vers\u00e3o " + available.version + " dispon\u00edvel.",
                        Palette.yellow,
                        icon = Icons.download
                    ) {
                        GradientButton(
                            "Baixar",
                            onClick = { openUrl(context, available.url) }
                        )
                    }
                }
            }
            // weight(1f) gives the screen whatever height is left below the banner.
            Box(Modifier.weight(1f)) {
                // Any value other than 0 or 1 falls through to the settings screen.
                when (tab) {
                    // onOpenSettings switches tabs in place.
                    0 -> HomeScreen(
                        onOpenPremium = { tab = 1 },
                        onOpenSettings = { tab = 2 }
                    )
                    1 -> PremiumScreen()
                    else -> SettingsScreen()
                }
            }
        }
    }
}

@Composable
fun DraraVioApp() {
    // PcpTheme wraps Root, so the whole tree renders inside that theme.
    PcpTheme { Root() }
}
