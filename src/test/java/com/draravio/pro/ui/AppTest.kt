package com.draravio.pro.ui

import android.Manifest
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.draravio.pro.App
import com.draravio.pro.download.Downloads
import com.draravio.pro.download.Importer
import com.draravio.pro.sources.SpotifyAuth
import java.io.File
import java.time.Duration
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.Browser
import stubs.Stubs

/** Starts the app's own Application and MainActivity with the stand-ins; waits by idling the paused main looper. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
abstract class AppTest {
    @OptIn(ExperimentalTestApi::class) @get:Rule val ui = createEmptyComposeRule(MainThreadEffects(StandardTestDispatcher()))
    val app: App get() = ApplicationProvider.getApplicationContext()
    lateinit var activity: ActivityController<MainActivity>
    val music get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Playlist Converter Pro")

    @Before fun reset() {
        Stubs.install()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Downloads.clear()
        Importer.setLink("")
        SpotifyAuth.disconnect()
    }

    /** Starts MainActivity; [dismiss] closes the update dialog the default catalog brings at start. */
    fun launch(intent: Intent = Intent(app, MainActivity::class.java), dismiss: Boolean = true) {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        if (dismiss) { see("Depois"); click("Depois"); waitFor { !has("Depois") } }
    }

    fun waitFor(ms: Long = 30_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        // Effects wait for the clock, as on a device, so each turn reads [cond] and then lets the app run: the
        // screen has caught up with what [cond] read before this returns.
        while (true) {
            val held = cond()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            ui.mainClock.advanceTimeBy(20)
            ui.waitForIdle()
            if (held) return
            check(System.currentTimeMillis() < end) { ui.onAllNodes(isRoot()).printToString(Int.MAX_VALUE) }
        }
    }

    fun has(text: String, sub: Boolean = false) = count(text, sub) > 0
    fun count(text: String, sub: Boolean = false) = ui.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().size
    fun icons(desc: String) = ui.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().size
    fun see(vararg texts: String) = waitFor { texts.all { has(it) } }
    fun click(text: String) = ui.onNodeWithText(text).performClick()
    fun tab(name: String) = ui.onNode(hasText(name) and isSelectable()).performClick()
    fun type(text: String) = ui.onNode(hasSetTextAction()).performTextReplacement(text)

    /** Once the app asked to view an address, opens it (and its redirects) in the stand-in browser. */
    fun browse(): List<String> {
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        return Browser.open()
    }

    /** Imports [link] through the field and Importar, waiting until it is read. */
    fun import(link: String) {
        type(link); click("Importar")
        waitFor { !Importer.state.value.loading }
    }
}

/**
 * Lends the compose rule a [StandardTestDispatcher], so effects resume where the rule's clock runs them, on the
 * main thread as on a device, not on the worker that resumed them. It is read, not kept: the rule adds its own
 * interceptor to this context, and a dispatcher kept beside that one would stop withContext(Dispatchers.IO).
 */
private class MainThreadEffects(val dispatcher: TestDispatcher) : CoroutineContext by EmptyCoroutineContext {
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = dispatcher[key]
}
