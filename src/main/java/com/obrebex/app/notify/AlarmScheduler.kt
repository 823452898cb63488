/*
 * Turns the event list into system alarms, one per event for each entry in OFFSETS_MIN, all
 * delivered to EventAlarmReceiver. scheduleAll does a full reconciliation meant to be rerun
 * whenever events change. It schedules every future reminder within 90 days, stores their
 * "id|offset" keys in shared preferences, and cancels keys left from the previous run that it did
 * not schedule again and that are not yet due. Each alarm's PendingIntent is identified by its data URI, so scheduling the
 * same event and offset again replaces the earlier alarm instead of adding a second one.
 */
package com.obrebex.app.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.obrebex.app.data.WweEvent

object AlarmScheduler {

    // 4 h, 2 h, 1 h, 30 min, 10 min antes y al empezar
    val OFFSETS_MIN = listOf(240, 120, 60, 30, 10, 0)
    private const val HORIZON_MS = 90L * 24 * 60 * 60 * 1000   // programar hasta 90 días vista
    private const val PREFS = "alarmas"
    private const val KEY = "programadas"
    const val EXTRA_EVENT_ID = "event_id"
    const val EXTRA_OFFSET = "offset_min"
    const val EXTRA_START = "start_ms"
    const val EXTRA_TEST = "test"

    /** Programa una notificación de prueba dentro de [delayMs] milisegundos. */
    fun scheduleTest(ctx: Context, delayMs: Long) {
        val am = ctx.getSystemService(AlarmManager::class.java)
        val intent = Intent(ctx, EventAlarmReceiver::class.java).apply {
            // This URI differs from every event alarm's URI, so the test alarm never replaces a
            // reminder; scheduling another test replaces the pending test.
            data = Uri.parse("wweproximos://aviso/test")
            putExtra(EXTRA_TEST, true)
        }
        val pi = PendingIntent.getBroadcast(
            ctx, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val at = System.currentTimeMillis() + delayMs
        // canScheduleExactAlarms exists only from Android 12 (S); on earlier versions exact alarms
        // are always allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)   // fallback no exacto
        }
    }

    private fun pendingIntent(
        ctx: Context, eventId: String, offset: Int, startMs: Long?, flags: Int
    ): PendingIntent? {
        val intent = Intent(ctx, EventAlarmReceiver::class.java).apply {
            // data único para que cada aviso sea una alarma distinta
            data = Uri.parse("wweproximos://aviso/${Uri.encode(eventId)}/$offset")
            putExtra(EXTRA_EVENT_ID, eventId)
            putExtra(EXTRA_OFFSET, offset)
            // Extras play no part in PendingIntent matching, so the cancel lookup below still
            // finds an alarm created with a start time even though it passes null.
            startMs?.let { putExtra(EXTRA_START, it) }
        }
        return PendingIntent.getBroadcast(
            ctx, 0, intent,
            flags or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Reconciliación completa: programa todo lo futuro y cancela lo que ya no toca. */
    @Synchronized
    fun scheduleAll(ctx: Context, events: List<WweEvent>) {
        val am = ctx.getSystemService(AlarmManager::class.java)
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()

        val current = HashSet<String>()
        for (event in events) {
            for (off in OFFSETS_MIN) {
                val fireAt = event.startMillis - off * 60_000L
                // Skips reminders more than 90 days ahead; a later run picks them up once they come
                // inside the horizon. A due one is not set again, but its key stays so that an alarm
                // not yet delivered is not cancelled below.
                if (fireAt > now + HORIZON_MS) continue
                if (fireAt <= now) { current.add("${event.id}|$off"); continue }
                val pi = pendingIntent(ctx, event.id, off, event.startMillis, PendingIntent.FLAG_UPDATE_CURRENT)
                    ?: continue
                // In the fallback, the window starts at fireAt minus 60 000 ms and lasts 120 000
                // ms, so it is centred on fireAt.
                if (canExact) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pi)
                } else {
                    // Sin permiso de alarmas exactas: ventana de ±1 min con inexacta
                    am.setWindow(AlarmManager.RTC_WAKEUP, fireAt - 60_000L, 120_000L, pi)
                }
                // A key is recorded when its alarm was set in this run or is due, so the cancel loop
                // never touches an alarm this run kept.
                current.add("${event.id}|$off")
            }
        }

        // Cancelar alarmas que existían antes pero ya no corresponden
        val previous = prefs.getStringSet(KEY, emptySet()) ?: emptySet()
        for (key in previous - current) {
            // Splitting on the last '|' keeps ids that themselves contain '|' whole.
            val id = key.substringBeforeLast('|')
            val off = key.substringAfterLast('|').toIntOrNull() ?: continue
            // FLAG_NO_CREATE returns null when no matching alarm exists, in which case there is
            // nothing to cancel.
            val pi = pendingIntent(ctx, id, off, null, PendingIntent.FLAG_NO_CREATE) ?: continue
            am.cancel(pi)
            pi.cancel()
        }

        // Replaces the stored set with this run's keys. @Synchronized keeps two runs from
        // interleaving this read-then-write of the preferences.
        prefs.edit().putStringSet(KEY, current).apply()
    }
}
