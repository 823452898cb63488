package com.obrebex.app.notify

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obrebex.app.MainActivity
import com.obrebex.app.TestSupport
import com.obrebex.app.data.Brand
import com.obrebex.app.data.Snapshot
import com.obrebex.app.data.TimeText
import com.obrebex.app.data.WweEvent
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * These are getters, so each access shadows the system service the app currently gets.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val am get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before fun setUp() {
        TestSupport.resetRepository()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Each test event is a PLE with a confirmed time, and its name defaults to its id.
     */
    private fun ev(id: String, start: Long, name: String = id) = WweEvent(id, Brand.PLE, name, start, true)

    /** A fresh snapshot of this app version: starting the activity refreshes nothing. */
    private fun save(vararg events: WweEvent) {
        val snap = Snapshot(events.toList(), System.currentTimeMillis(), version = 3, appVersion = 29)
        TestSupport.save(app, snap)
    }

    /** EventAlarmReceiver's alarms (WorkManager may set its own). */
    private fun ours() = am.scheduledAlarms.filter {
        it.operation?.let { pi -> shadowOf(pi).savedIntent.component?.className } == EventAlarmReceiver::class.java.name
    }
    private fun ScheduledAlarm.intent() = shadowOf(operation).savedIntent
    /**
     * single throws unless exactly one alarm has that id and offset, so the call also asserts that
     * the alarm exists.
     */
    private fun alarm(id: String, off: Int) = ours().single { it.intent().dataString == "wweproximos://aviso/$id/$off" }
    /**
     * The main looper is idled after firing so the receiver's work, including its notification, is
     * done before the test reads it.
     */
    private fun fire(alarm: ScheduledAlarm) = am.fireAlarm(alarm).also { shadowOf(Looper.getMainLooper()).idle() }
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun Notification.opens() = shadowOf(contentIntent).savedIntent

    /** Starts the app, runs [before], then taps the test-notification control. */
    private fun start(before: (MainActivity) -> Unit = {}) = ActivityScenario.launch(MainActivity::class.java).also {
        // before runs on the live activity ahead of the tap, so a test can change permissions or
        // notification settings after launch.
        it.onActivity { a -> before(a) }
        tap()
    }
    private fun tap() {
        compose.onNodeWithText(CONTROL).performClick()
        compose.waitForIdle()
    }

    @Test fun testNotificationFromTheControlNamesTheNextEventOrNone() {
        val now = System.currentTimeMillis()
        save(ev("Past", now - HOUR))
        start()
        // Only a past event is saved, so the test notification is the generic one and carries no
        // event_id.
        assertEquals("Te llegará en 5 segundos (puedes cerrar la app)", ShadowToast.getTextOfLatestToast())
        val alarm = ours().single()
        // The trigger is 5 s after a moment between the start of the test and now, so
        // triggerAt−5000 must fall in that span.
        assertTrue(alarm.triggerAtMs - 5_000 in now..System.currentTimeMillis())
        fire(alarm)
        var n = nm.allNotifications.single()
        assertEquals("Notificación de prueba ✅", n.title())
        assertEquals("Las notificaciones funcionan correctamente", n.text())
        assertNull(n.opens().getStringExtra("event_id"))

        // Backlash at now+1 day is chosen over Later at +2 days and the past event, regardless of
        // list order.
        val next = ev("Backlash", now + DAY)
        save(ev("Later", now + 2 * DAY), ev("Past", now - HOUR), next)
        tap()
        fire(ours().single())
        n = nm.allNotifications.single()
        val at = next.startMillis
        // Only the beginning of the text, with TimeText's date and hour, is checked; what follows
        // "(" is not.
        assertTrue(n.text().startsWith("Así te avisaré: Backlash empieza el ${TimeText.date(at)} a las ${TimeText.hour(at)} ("))
        assertEquals(MainActivity::class.java.name, n.opens().component?.className)
        assertEquals("Backlash", n.opens().getStringExtra("event_id"))
    }

    @Test fun testNotificationWithoutPermissionAsksForIt() {
        save()
        start {
            // Permission is denied only after the launch, so the tap is what triggers the request.
            assertNull(shadowOf(it).lastRequestedPermission)   // granted at start: not asked yet
            shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        }.onActivity {
            val asked = shadowOf(it).lastRequestedPermission?.requestedPermissions?.toList()
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked)
        }
        // No alarm is set when permission is missing.
        assertTrue(ours().isEmpty())
    }

    @Test fun testNotificationWithNotificationsOffOpensSettings() {
        save()
        // Notifications are turned off on the manager, so the tap opens this package's
        // notification settings with a toast instead of setting an alarm.
        start { shadowOf(it.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false) }
            .onActivity {
                val settings = shadowOf(it).nextStartedActivity
                assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
                assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
            }
        assertEquals("Activa las notificaciones de la app", ShadowToast.getTextOfLatestToast())
        assertTrue(ours().isEmpty())
    }

    @Test fun scheduleAllSetsEachReminderAndCancelsStaleOnes() {
        val now = System.currentTimeMillis()
        // soon gets the 120, 60, 30, 10 and 0 minute reminders only; its 240 one is not set.
        val soon = ev("soon", now + 3 * HOUR)              // its 4 h reminder is already due
        val tomorrow = ev("tomorrow", now + DAY)
        val far = ev("far", now + 90 * DAY + 5 * HOUR)     // beyond the horizon
        AlarmScheduler.scheduleAll(app, listOf(soon, tomorrow, far))
        fun set() = ours().map { it.intent().data!!.path }.sorted()
        val soonKeys = listOf(120, 60, 30, 10, 0).map { "/soon/$it" }
        // tomorrow gets every offset in OFFSETS_MIN, and far gets none.
        assertEquals((soonKeys + AlarmScheduler.OFFSETS_MIN.map { "/tomorrow/$it" }).sorted(), set())
        val a = alarm("tomorrow", 60)   // no exact alarms allowed: a 2 min window around the time
        // The trigger is start − 61 min with a 2 min window, which spans start − 61 to start − 59
        // and centres on the 60 min mark.
        assertEquals(tomorrow.startMillis - HOUR - MIN to 2 * MIN, a.triggerAtMs to a.windowLengthMs)
        // A rerun with only soon cancels tomorrow's alarms and leaves soon's set as it was.
        AlarmScheduler.scheduleAll(app, listOf(soon))
        assertEquals(soonKeys.sorted(), set())
    }

    @Test fun dueReminderNotYetDeliveredOutlivesARerun() {
        // The event starts 10 min 2 s out, so its 10 min reminder is due in about 2 s.
        val e = ev("late", System.currentTimeMillis() + 10 * MIN + 2_000, "RAW")
        save(e)
        AlarmScheduler.scheduleAll(app, listOf(e))
        alarm("late", 10)
        // Sleeps until 50 ms past the 10 min reminder's time, so the rerun meets a reminder that
        // is already due but not yet delivered, and that alarm must survive it.
        Thread.sleep((e.startMillis - 10 * MIN - System.currentTimeMillis() + 50).coerceAtLeast(0))
        AlarmScheduler.scheduleAll(app, listOf(e))
        fire(alarm("late", 10))
        // The notification id is the event id's hashCode.
        assertEquals("RAW empieza en 10 minutos", nm.getNotification(e.id.hashCode()).title())
    }

    @Test fun reminderOnTimeIsPostedWithTheTitleOfItsOffset() {
        val rows = listOf(
            240 to "RAW empieza en 4 horas",
            60 to "RAW empieza en 1 hora",
            30 to "RAW empieza en 30 minutos",
            0 to "¡RAW empieza ahora!",
        )
        for ((off, title) in rows) {
            // Each event starts off minutes plus 1 s away, so the reminder at that offset is still
            // ahead when it is scheduled.
            val e = ev("raw$off", System.currentTimeMillis() + off * MIN + 1_000, "RAW")
            save(e)
            AlarmScheduler.scheduleAll(app, listOf(e))
            fire(alarm("raw$off", off))
            val n = nm.getNotification(e.id.hashCode())
            assertEquals(title, n.title())
            assertEquals("raw$off", n.opens().getStringExtra("event_id"))
        }
    }

    @Test fun reminderIsDroppedWhenLateOrItsEventIsGone() {
        val now = System.currentTimeMillis()
        // Alarms are set from a start of now+61 min, and the saved event is then changed before
        // each firing, which is what the reminder checks against.
        val e = ev("sd", now + 61 * MIN)
        AlarmScheduler.scheduleAll(app, listOf(e))
        save(e.copy(startMillis = now + 35 * MIN))   // the 1 h reminder now comes 25 min late
        fire(alarm("sd", 60))
        save(e.copy(startMillis = now + 4 * MIN))    // the 10 min reminder now comes 6 min late
        fire(alarm("sd", 10))
        // A different event replaces sd on disk, so sd's 30 min reminder finds no event and posts
        // nothing.
        save(ev("other", now + 61 * MIN))
        fire(alarm("sd", 30))
        assertTrue(nm.allNotifications.isEmpty())
    }

    private companion object {
        const val CONTROL = "Probar aviso"
        const val MIN = 60_000L
        const val HOUR = 60 * MIN
        const val DAY = 24 * HOUR
    }
}
