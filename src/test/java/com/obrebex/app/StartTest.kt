/*
 * Launches MainActivity through the package's own launcher intent on Robolectric, after a
 * two-event snapshot has been written to filesDir. It then checks three things: both saved events
 * are on screen, the "avisos_eventos" notification channel exists, and no unfinished work is left
 * under RefreshWorker.UNIQUE_NAME. The @Before step writes the snapshot through TestSupport.save,
 * which also resets the repository, so the launch reads the file rather than a value already held
 * in memory.
 */
package com.obrebex.app

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.obrebex.app.data.Brand
import com.obrebex.app.data.Snapshot
import com.obrebex.app.data.WweEvent
import com.obrebex.app.work.RefreshWorker
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app starts as the system starts it: WweApp, then MainActivity from the launcher. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * An empty rule starts no activity itself, so the compose lookups below attach to whatever
     * ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<WweApp>()

    @Before fun saveSnapshot() {
        val now = System.currentTimeMillis()
        // Both events lie ahead of now, one and two days out, and the second has an unconfirmed
        // time.
        val events = listOf(
            WweEvent("a", Brand.PLE, "Noche de Prueba", now + 86_400_000L, timeConfirmed = true),
            WweEvent("b", Brand.PLE, "Gran Final", now + 2 * 86_400_000L, timeConfirmed = false),
        )
        TestSupport.save(app, Snapshot(events, updatedAt = now, version = 3, appVersion = 29))
    }

    @Test fun startsWithSavedEventsChannelAndNoRefreshWork() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use {
            compose.onNodeWithText("Noche de Prueba").assertExists()
            compose.onNodeWithText("Gran Final").assertExists()
        }
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("avisos_eventos"))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(RefreshWorker.UNIQUE_NAME).get()
        // all is true on an empty list, so this passes whether the unique work was never enqueued
        // or was enqueued and has since finished or been cancelled.
        assertTrue(work.all { it.state.isFinished })
    }
}
