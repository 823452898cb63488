/*
 * Downloads the Netflix schedule page and extracts WWE events from it. parseSchedule walks each
 * paragraph and runs its text through parse. It attaches the paragraph's netflix.com link and
 * records weekly-show links by exact anchor label. If no paragraph matched, it reparses the page
 * as plain text, then deduplicates by name and start.
 */
package com.obrebex.app.data

import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import org.jsoup.Jsoup

/**
 * Busca e parse da página de cronograma da Netflix + links semanais.
 */
object NetflixSource {

    private const val URL = "https://help.netflix.com/en/node/129840"
    /**
     * Page times are Eastern; converting through this zone applies daylight saving for each date.
     */
    private val ET: ZoneId = ZoneId.of("America/New_York")

    // Links da semana (URL fixa da home de WWE de cada marca).
    val WEEKLY_LINKS: Map<Brand, String> = mapOf(
        Brand.RAW to "https://www.netflix.com/wweraw",
        Brand.SMACKDOWN to "https://www.netflix.com/wwesmackdown",
        Brand.NXT to "https://www.netflix.com/wwenxt",
    )

    private val MONTHS = listOf(
        "january", "february", "march", "april", "may", "june",
        "july", "august", "september", "october", "november", "december",
    )

    // Linha do cronograma: "WWE <evento> live on <Mês> <dia>, <ano> at <hora>[:min]
    // <a|p> m Eastern". Os minutos podem faltar. Ex.: "WWE Monday Night Raw live
    // on May 25, 2026 at 9 p. m. Eastern".
    private val LINE = Regex(
        """^WWE\s+(.+?)\s+live on\s+([A-Za-z]+)\s+(\d{1,2}),\s*(\d{4})\s+at\s+(\d{1,2})(?::(\d{2}))?\s*([ap])\.?\s*m\.?\s+Eastern""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * link stays null when built by parse; parseSchedule fills it from the paragraph anchor.
     */
    data class Entry(val name: String, val start: Instant, val link: String? = null)

    /** URL de busca da Netflix pra um evento. */
    fun searchUrl(name: String): String {
        // Adds the WWE prefix unless it is already there, ignoring case; e.g. "Raw" becomes the
        // query "WWE Raw", encoded as WWE+Raw.
        val q = if (name.startsWith("WWE", ignoreCase = true)) name else "WWE $name"
        return "https://www.netflix.com/search?q=" + URLEncoder.encode(q, "UTF-8")
    }

    suspend fun upcoming(): List<Entry> = schedule().entries

    /** Baixa a página de cronograma e parseia; falha se não vier corpo. */
    suspend fun schedule(): Schedule {
        val response = Http.get(URL)
        // A missing body throws IllegalStateException carrying the response code.
        val body = response.body ?: error("Netflix respondió ${response.code}")
        return parseSchedule(body)
    }

    /**
     * Resultado do parse: as entradas distintas, cada uma com o link da âncora do
     * seu <p> (quando houver), e, por marca, o link exibido de cada show semanal.
     */
    data class Schedule(val entries: List<Entry>, val weekly: Map<Brand, String>)

    fun parseSchedule(html: String): Schedule {
        val doc = Jsoup.parse(html)
        val out = ArrayList<Entry>()
        val weekly = HashMap<Brand, String>()
        for (p in doc.select("p")) {
            val text = p.text()
            // Link netflix.com deste <p> (forçado pra https); só os rótulos EXATOS
            // dos shows semanais viram mapa por marca.
            val href = p.selectFirst("a[href*=netflix.com]")?.attr("href")
                ?.replaceFirst(Regex("^http://"), "https://")
            // Only the first matching line of each paragraph is kept, and its link may be null.
            parse(text).firstOrNull()?.let { out += it.copy(link = href) }
            if (href != null) {
                // The label must match exactly after trimming and lowercasing, so "WWE Raw Recap"
                // maps to no brand.
                p.selectFirst("a[href*=netflix.com]")!!.text().trim().lowercase().let {
                    when {
                        it == "wwe raw" -> weekly[Brand.RAW] = href
                        it == "wwe smackdown" -> weekly[Brand.SMACKDOWN] = href
                        it == "wwe nxt" -> weekly[Brand.NXT] = href
                    }
                }
            }
        }
        /**
         * Closing block tags become newlines, so wholeText yields one schedule line per block;
         * these entries carry no link.
         */
        if (out.isEmpty()) {
            // Fallback: HTML simplificado em texto puro (quebras entre blocos).
            out += parse(Jsoup.parse(html.replace(Regex("(?i)</(p|li|h\\d|div|tr)>"), "\n")).wholeText())
        }
        // Dedup por (evento, início).
        val seen = HashSet<Pair<String, Instant>>()
        /**
         * seen.add returns false for a repeated pair, so only the first entry per name and start
         * survives, keeping its link.
         */
        return Schedule(out.filter { seen.add(it.name to it.start) }, weekly)
    }

    fun parse(text: String): List<Entry> {
        val entries = text.lines().mapNotNull { raw ->
            val cleaned = raw.replace('\u200B', ' ').replace('\u00A0', ' ').trim()
            val m = LINE.find(cleaned) ?: return@mapNotNull null
            val (nameRaw, monthName, dayS, yearS, hr, minS, ap) = m.destructured
            // An unknown month gives indexOf -1, so month is 0 and the line is skipped.
            val month = MONTHS.indexOf(monthName.lowercase()) + 1
            if (month == 0) return@mapNotNull null
            // Converts 12-hour to 24-hour: 12 a.m. gives 0, 12 p.m. gives 12, 9 p.m. gives 21;
            // absent minutes default to 0.
            var h = hr.toInt() % 12
            if (ap.equals("p", true)) h += 12
            val minute = minS.toIntOrNull() ?: 0
            // Impossible dates such as February 30 make LocalDate.of throw, and runCatching drops
            // that line.
            runCatching {
                val start = LocalDate.of(yearS.toInt(), month, dayS.toInt())
                    .atTime(h, minute).atZone(ET).toInstant()
                // Retira o ano FINAL colado ao nome ("No Mercy 2026" -> "No Mercy").
                val name = nameRaw.trim().replace(Regex("\\s+20\\d\\d$"), "")
                Entry(name, start)
            }.getOrNull()
        }
        return entries.distinct()
    }

}
