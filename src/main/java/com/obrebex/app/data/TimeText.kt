/*
 * Formats epoch-millisecond timestamps as Spanish text, always converted to Madrid time, so the
 * schedule reads the same wherever the phone is. The formatters are built once and shared across
 * calls. DateTimeFormatter instances are immutable. relative and isLive use the same three-hour
 * window after the start: anything inside it counts as live, and anything later counts as
 * finished.
 */
package com.obrebex.app.data

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Fechas y horas siempre en hora de España (Europe/Madrid), estén donde estén. */
object TimeText {
    val SPAIN: ZoneId = ZoneId.of("Europe/Madrid")
    private val es = Locale.forLanguageTag("es-ES")
    private val hourFormat = DateTimeFormatter.ofPattern("HH:mm", es)
    private val dateFormat = DateTimeFormatter.ofPattern("EEE d MMM", es)
    private val longDateFormat = DateTimeFormatter.ofPattern("EEEE d 'de' MMMM", es)

    fun hour(ms: Long): String =
        Instant.ofEpochMilli(ms).atZone(SPAIN).format(hourFormat)

    /**
     * Strips the periods the locale puts after abbreviations, capitalizes the weekday and adds a
     * comma after it, giving a form like "Sáb, 5 abr".
     */
    fun date(ms: Long): String =
        Instant.ofEpochMilli(ms).atZone(SPAIN).format(dateFormat)
            .replace(".", "")
            .replaceFirstChar { it.uppercase() }
            .replaceFirst(" ", ", ")   // coma tras el día de la semana

    fun longDate(ms: Long): String =
        Instant.ofEpochMilli(ms).atZone(SPAIN).format(longDateFormat)
            .replaceFirstChar { it.uppercase() }

    /** Cuenta atrás hasta el inicio; si ya ha empezado, "¡En directo!" o "Terminado". */
    fun relative(startMs: Long, nowMs: Long): String {
        val diff = startMs - nowMs
        if (diff <= 0) {
            // Dentro de las 3 h siguientes al inicio se considera "en directo".
            return if (nowMs - startMs < 3 * 3_600_000L) "¡En directo!" else "Terminado"
        }
        // Rounding up means a positive gap never shows as zero. For example, 90 min 30 s becomes
        // 91, shown as "1 hora 31 min"; exactly 60 min shows "1 hora" with no minutes.
        val totalMin = (diff + 59_999) / 60_000          // redondeo hacia arriba
        val days = totalMin / (24 * 60)
        val hours = (totalMin % (24 * 60)) / 60
        val mins = totalMin % 60
        return when {
            // When a day or more remains, only days are shown, so 25 h 10 min reads "1 día".
            days > 0 -> "$days ${if (days == 1L) "día" else "días"}"
            else -> buildList {
                if (hours > 0) add("$hours ${if (hours == 1L) "hora" else "horas"}")
                if (mins > 0) add("$mins min")
            }.joinToString(" ")
        }
    }

    fun isLive(startMs: Long, nowMs: Long): Boolean =
        nowMs >= startMs && nowMs - startMs < 3 * 3_600_000L
}
