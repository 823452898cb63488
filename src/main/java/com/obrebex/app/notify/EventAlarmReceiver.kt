/*
 * Handles every alarm from AlarmScheduler. Test alarms go straight to a test notification.
 * Reminders are first checked against the event as it is currently stored, and only then passed to
 * Notifications.
 */
package com.obrebex.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obrebex.app.data.EventRepository

/** Se dispara una vez por aviso (4 h, 2 h, 1 h, 30 min, 10 min antes y en el inicio). */
class EventAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getBooleanExtra(AlarmScheduler.EXTRA_TEST, false)) {
            Notifications.showTest(context)
            return
        }
        // A missing id, or an offset left at its default of -1, means the intent is not a
        // reminder, so it is ignored.
        val eventId = intent.getStringExtra(AlarmScheduler.EXTRA_EVENT_ID) ?: return
        val offset = intent.getIntExtra(AlarmScheduler.EXTRA_OFFSET, -1)
        if (offset < 0) return
        // Reloading the event means a removed event shows nothing and the timing check uses the
        // latest start time.
        val event = EventRepository.load(context)?.events?.firstOrNull { it.id == eventId } ?: return

        // Descartar avisos que llegan demasiado pronto o demasiado tarde
        val fireAt = event.startMillis - offset * 60_000L
        // Offsets 10 and 0 tolerate 5 min and the others 20 min. For example, a 30-min reminder
        // arriving 25 min off is dropped, and so is a reminder for an event whose start has moved.
        val maxLate = if (offset <= 10) 5 * 60_000L else 20 * 60_000L
        if (kotlin.math.abs(System.currentTimeMillis() - fireAt) > maxLate) return

        Notifications.showReminder(context, event, offset)
    }
}
