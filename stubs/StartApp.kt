/*
 * The README's start: runs the app in its host, Robolectric, against the stand-in server. It serves
 * stubs/sample (or the folder given as -Dstart.folder), points the app at it through sources.base,
 * plays the device's part (a network with internet, the notification permission), launches
 * MainActivity through its launcher intent, waits for the app's own onStart refresh, prints the list
 * screen's texts and the whole list, taps the first event that has a card, prints the detail
 * screen's texts and saves both screens as PNGs in the build directory (target/). Its name does
 * not end in Test, so the test run skips it.
 */
package com.obrebex.app.stubs

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obrebex.app.MainActivity
import com.obrebex.app.data.EventRepository
import com.obrebex.app.data.TimeText
import com.obrebex.app.data.WweEvent
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val server = StubServer(File(System.getProperty("start.folder") ?: "stubs/sample"))
        System.setProperty("sources.base", server.start())
        try {
            // The device: a network with internet, and the notification permission granted.
            val app = ApplicationProvider.getApplicationContext<Application>()
            val cm = app.getSystemService(ConnectivityManager::class.java)
            val internet = ShadowNetworkCapabilities.newInstance()
            shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            ActivityScenario.launch<MainActivity>(launch).use {
                // The app's onStart refresh is running: the main looper runs its steps until it ends.
                val until = System.currentTimeMillis() + 120_000
                while (EventRepository.refreshing.value && System.currentTimeMillis() < until) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(50)
                }
                show("Lista", "start-list.png")
                // The whole list, one line per event, as it scrolls.
                val events = EventRepository.snapshot.value?.events.orEmpty()
                val row = { ev: WweEvent -> hasClickAction() and hasText(ev.shortTitle) and
                    hasText("${TimeText.date(ev.startMillis)} · ${TimeText.hour(ev.startMillis)}") }
                val list = compose.onNode(hasScrollToIndexAction())
                println("\n== Lista entera (${events.size} eventos) ==")
                for (ev in events) {
                    list.performScrollToNode(row(ev))
                    println(compose.onAllNodes(row(ev)).onFirst().fetchSemanticsNode().config[SemanticsProperties.Text]
                        .joinToString(" | "))
                }
                // Taps the first event that has a card.
                val ev = events.firstOrNull { it.card.isNotEmpty() } ?: events.firstOrNull() ?: return
                list.performScrollToNode(row(ev))
                compose.onAllNodes(row(ev)).onFirst().performClick()
                show("Detalle: ${ev.name}", "start-detail.png")
            }
        } finally {
            server.stop()
            System.clearProperty("sources.base")
        }
    }

    /** Prints the screen's texts in order and saves it as a PNG. */
    private fun show(title: String, png: String) {
        // Lets the pictures that the screen loads arrive before it is drawn.
        repeat(10) { Thread.sleep(100); compose.waitForIdle() }
        println("\n== $title ==")
        compose.onAllNodes(SemanticsMatcher("text") {
            SemanticsProperties.Text in it.config || SemanticsProperties.ContentDescription in it.config
        }, useUnmergedTree = true).fetchSemanticsNodes().forEach { n ->
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        }
        val file = File(System.getProperty("buildDir") ?: "target", png).absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("-> $file")
    }
}
