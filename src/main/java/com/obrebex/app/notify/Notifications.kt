/*
 * Builds and posts all of the app's notifications on one high-importance channel, which
 * createChannel must register before anything can appear on Android 8 and later. Each entry point
 * returns quietly when the user has turned notifications off, and ignores a SecurityException from
 * notify. Fixed ids 9999 and 9998 make each new update or test notification replace the previous
 * one. Tapping any of them opens MainActivity, carrying the event id as an extra when there is
 * one.
 */
package com.obrebex.app.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.obrebex.app.MainActivity
import com.obrebex.app.R
import com.obrebex.app.data.TimeText
import com.obrebex.app.data.WweEvent
import com.obrebex.app.data.EventRepository

object Notifications {
    const val CHANNEL_ID = "avisos_eventos"
    const val EXTRA_EVENT_ID = "event_id"

    fun createChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Avisos de eventos",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Avisos 4 h, 2 h, 1 h, 30 min y 10 min antes de cada evento y al empezar"
        }
        // Creating a channel that already exists keeps the user's settings for it, so this can be
        // called on every start.
        nm.createNotificationChannel(channel)
    }

    fun showUpdateAvailable(ctx: Context, version: String) {
        val mgr = NotificationManagerCompat.from(ctx)
        if (!mgr.areNotificationsEnabled()) return

        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request codes 1, 2 and the event hash keep these PendingIntents apart. Intents that
        // differ only in extras would otherwise match and overwrite each other's event id.
        val pi = PendingIntent.getActivity(
            ctx, 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Nueva versión $version de WWE Eventos")
            .setContentText("Abre la app y pulsa Actualizar")
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        try {
            mgr.notify(9999, notif)
        } catch (e: SecurityException) {
        }
    }

    /** Notificación de prueba: muestra el evento más próximo (o un aviso genérico si no hay ninguno). */
    fun showTest(ctx: Context) {
        val now = System.currentTimeMillis()
        // Only events starting strictly after now qualify. The earliest becomes the sample, and it
        // is null when nothing loads or nothing is upcoming.
        val nextEvent = EventRepository.load(ctx)?.events
            ?.filter { it.startMillis > now }
            ?.minByOrNull { it.startMillis }
        val mgr = NotificationManagerCompat.from(ctx)
        if (!mgr.areNotificationsEnabled()) return

        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            nextEvent?.let { putExtra(EXTRA_EVENT_ID, it.id) }
        }
        val pi = PendingIntent.getActivity(
            ctx, 2, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val title = "Notificación de prueba ✅"
        val body = if (nextEvent != null) {
            "Así te avisaré: ${nextEvent.shortTitle} empieza el " +
                "${TimeText.date(nextEvent.startMillis)} a las ${TimeText.hour(nextEvent.startMillis)} " +
                "(${TimeText.relative(nextEvent.startMillis, System.currentTimeMillis())})"
        } else {
            "Las notificaciones funcionan correctamente"
        }
        val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        try {
            mgr.notify(9998, notif)
        } catch (e: SecurityException) {
        }
    }

    fun showReminder(ctx: Context, event: WweEvent, minutesBefore: Int) {
        val mgr = NotificationManagerCompat.from(ctx)
        if (!mgr.areNotificationsEnabled()) return

        // Builds the title from the offset: 0 gives "empieza ahora", 240 gives "4 horas", and 30
        // or 10 fall through to minutes. 60 is handled on its own because the next branch would
        // say "1 horas".
        val headline = when {
            minutesBefore <= 0 -> "¡${event.shortTitle} empieza ahora!"
            minutesBefore == 60 -> "${event.shortTitle} empieza en 1 hora"
            minutesBefore % 60 == 0 -> "${event.shortTitle} empieza en ${minutesBefore / 60} horas"
            else -> "${event.shortTitle} empieza en $minutesBefore minutos"
        }

        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_EVENT_ID, event.id)
        }
        val pi = PendingIntent.getActivity(
            ctx, event.id.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // The headline is the first card entry marked as a match; without one the body holds only
        // the start time.
        val mainTitle = event.card.firstOrNull { it.isMatch }?.title
        val body = buildString {
            append(
                if (minutesBefore <= 0) "En directo desde las ${TimeText.hour(event.startMillis)} (hora España)"
                else "Empieza a las ${TimeText.hour(event.startMillis)} (hora España)"
            )
            if (mainTitle != null) append(" · $mainTitle")
        }

        val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(headline)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()

        try {
            // All reminders for an event share this id, so the 1-hour notice replaces the 2-hour
            // one instead of stacking.
            mgr.notify(event.id.hashCode(), notif)
        } catch (e: SecurityException) {
        }
    }
}
