/*
 * Reads Wikipedia through the MediaWiki API and scrapes its HTML with Jsoup to build two things: a
 * list of upcoming events from a fixed list page, and the match card of a single event page. Every
 * request goes through api, which appends its parameters to one base URL and fails when there is
 * no body. Results come back as the Ple and Card data classes. The free functions winnerOf,
 * methodOf, isResult and resultToMatch turn result sentences such as "X defeated Y by pinfall"
 * into a matchup, its winners and its method, and matchCard also uses them.
 */
package com.obrebex.app.data

import java.net.URLEncoder
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jsoup.Jsoup

object WikiSource {
    /**
     * formatversion=2 returns "pages" as a JSON array, which exactTitle relies on. redirects=1
     * makes the API resolve a redirect to its target page.
     */
    private const val API =
        "https://en.wikipedia.org/w/api.php?format=json&formatversion=2&redirects=1"
    /** Página fuente de los PPV/live streaming de WWE. */
    private const val PLE_LIST = "List_of_WWE_pay-per-view_and_livestreaming_supercards"
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Only full, lowercase month names are keys, so an abbreviated month such as "Jan" finds no
     * entry and its row is skipped.
     */
    private val months = mapOf(
        "january" to 1, "february" to 2, "march" to 3, "april" to 4, "may" to 5,
        "june" to 6, "july" to 7, "august" to 8, "september" to 9, "october" to 10,
        "november" to 11, "december" to 12,
    )

    /**
     * A missing body throws IllegalStateException with the response code. Callers other than the
     * hint path in upcomingPles let it propagate.
     */
    private suspend fun api(params: String): String {
        val resp = Http.get(API + "&" + params, Http.WIKI_UA)
        return resp.body ?: error("Wikipedia respondió ${resp.code}")
    }

    /**
     * Form encoding turns spaces into "+". Only caller-supplied titles and queries are encoded;
     * PLE_LIST and section indexes are inserted as they are.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * With no hint, this always takes the section-index path, so it costs two requests and
     * discards the index.
     */
    suspend fun upcomingPles(): List<Ple> = upcomingPles(null).first

    /**
     * Con sectionHint se pide primero esa sección; si falla o ya no es la de
     * próximos eventos, se busca en el índice de secciones la que empieza
     * por "Upcoming". El Pair incluye el índice de la sección usada.
     */
    suspend fun upcomingPles(sectionHint: String?): Pair<List<Ple>, String> {
        // A failed hint fetch is swallowed by runCatching and only triggers the lookup below.
        // Errors from parsePles are not caught.
        if (sectionHint != null) {
            val html = runCatching { sectionHtml(sectionHint) }.getOrNull()
            if (html != null && isUpcoming(html)) {
                return parsePles(html) to sectionHint
            }
        }
        // Índice de secciones de la página para localizar "Upcoming".
        val sections = json.parseToJsonElement(
            api("action=parse&prop=sections&page=$PLE_LIST")
        ).jsonObject["parse"]!!.jsonObject["sections"]!!.jsonArray
        // Section names are matched case-insensitively by prefix. The API gives "index" as a
        // string such as "3", and that string is what a caller can pass back later as sectionHint.
        val index = sections
            .firstOrNull { it.jsonObject["line"]!!.jsonPrimitive.content
                .lowercase().startsWith("upcoming") }
            ?.jsonObject?.get("index")?.jsonPrimitive?.content
            ?: error("Sin sección de próximos eventos")
        return parsePles(sectionHtml(index)) to index
    }

    private suspend fun sectionHtml(section: String): String {
        val j = api("action=parse&prop=text&section=$section&page=$PLE_LIST")
        // Both !! calls throw NullPointerException when the response has no parse.text, for
        // example when the API returns an error object.
        return json.parseToJsonElement(j).jsonObject["parse"]!!.jsonObject["text"]!!
            .jsonPrimitive.content
    }

    /**
     * La sección es la de próximos eventos si su primera cabecera empieza
     * por "Upcoming".
     */
    private fun isUpcoming(html: String): Boolean {
        // Only the first h2 or h3 is checked. HTML with no heading counts as not upcoming.
        val first = Jsoup.parse(html).selectFirst("h2, h3") ?: return false
        return first.text().trim().lowercase().startsWith("upcoming")
    }

    /**
     * Walks headings and wikitables in document order. A heading only updates the current year.
     * Each table row that has a date and a name becomes one Ple, so the output follows page order.
     */
    private fun parsePles(html: String): List<Ple> {
        val doc = Jsoup.parse(html)
        doc.select("sup").remove() // marcas de nota al pie
        // This default year holds until a heading containing a 20xx year appears. For example,
        // after a heading "2026" every later date is built in 2026.
        var year = java.time.LocalDate.now(EventFetcher.ET).year
        val out = mutableListOf<Ple>()
        for (el in doc.select("h2, h3, h4, table.wikitable")) {
            if (el.tagName() != "table") {
                // Takes the first match, so a heading "2025–26" sets 2025.
                Regex("\\b(20\\d\\d)\\b").find(el.text())?.let { year = it.groupValues[1].toInt() }
                continue
            }
            // La celda de fecha puede abarcar varias filas: se reutiliza la última.
            var dateText: String? = null
            // A row with 4 or more cells reads as date, name, venue, location. A row with 3 cells
            // has no date cell because the date spans from a previous row, so the name sits at
            // index 0. Any row before the first full row is skipped.
            for (tr in el.select("tr")) {
                val cells = tr.children().filter { it.tagName() == "td" || it.tagName() == "th" }
                // Skips the header row.
                if (cells.any { it.tagName() == "th" && it.text().trim() == "Date" }) continue
                val nameIdx = if (cells.size >= 4) 1 else { if (cells.size < 3) continue; 0 }
                if (cells.size >= 4) dateText = cells[0].text()
                val text = dateText ?: continue
                // "airing <mes> <día>" marca una emisión diferida.
                val airing = Regex("""airing\s+([A-Za-z]+)\s+(\d{1,2})""").find(text)
                // "airing" takes priority. For "March 1 (airing March 8)" the date is March 8 and
                // delayedAiring is true. Otherwise the first word followed by digits is used:
                // "April 19–20" gives April 19, while "TBA 2026" matches "TBA 20" and then fails
                // the month lookup.
                val m = airing ?: Regex("""([A-Za-z]+)\s+(\d{1,2})""").find(text) ?: continue
                val month = months[m.groupValues[1].lowercase()] ?: continue
                // An impossible day such as February 30 makes LocalDate.of throw, and the row is
                // dropped.
                val date = runCatching {
                    java.time.LocalDate.of(year, month, m.groupValues[2].toInt())
                }.getOrNull() ?: continue
                val name = cells[nameIdx].text().trim()
                if (name.isEmpty() || name.equals("TBA", ignoreCase = true)) continue
                // Links with class "new" point to pages that don't exist, so they give no
                // wikiTitle. "/wiki/Foo_Bar" becomes "Foo_Bar", and the underscores are kept.
                val link = cells[nameIdx].selectFirst("a")?.takeIf { !it.hasClass("new") }
                val wikiTitle = link?.attr("href")?.takeIf { it.startsWith("/wiki/") }
                    ?.removePrefix("/wiki/")?.let { java.net.URLDecoder.decode(it, "UTF-8") }
                // Nombre y título de la página deciden: fuera los de AAA, se marcan los de NXT.
                val desc = "$name ${wikiTitle ?: ""}"
                if (desc.contains("AAA")) continue
                val nxt = desc.contains("NXT")
                // Columnas de sede y ubicación, si las hay.
                val venueIdx = if (cells.size >= 4) 2 else 1
                val venue = cells.getOrNull(venueIdx)?.text()?.trim()?.takeIf { it.isNotBlank() }
                val loc = cells.getOrNull(venueIdx + 1)?.text()?.trim()?.takeIf { it.isNotBlank() }
                out += Ple(name, date, airing != null, wikiTitle, nxt, venue, loc)
            }
        }
        return out
    }

    data class Ple(
        val name: String,
        val date: java.time.LocalDate,
        val delayedAiring: Boolean, // marca "airing <mes> <día>" en la fecha
        val wikiTitle: String?,
        val nxt: Boolean,
        val venue: String?,
        val location: String?,
    )

    /** Título exacto de la página de Wikipedia, o null si no existe. */
    suspend fun exactTitle(title: String): String? {
        /**
         * For a title that redirects, the target's title is returned. A page flagged "missing" or
         * "invalid" gives null.
         */
        val j = json.parseToJsonElement(api("action=query&titles=${enc(title)}")).jsonObject
        val page = j["query"]?.jsonObject?.get("pages")?.jsonArray?.firstOrNull()?.jsonObject
            ?: return null
        if (page["missing"] != null || page["invalid"] != null) return null
        return page["title"]?.jsonPrimitive?.content
    }

    /**
     * Asks for a single hit (srlimit=1) and returns its title, or null when the search returns
     * nothing.
     */
    suspend fun search(query: String): String? {
        val j = json.parseToJsonElement(
            api("action=query&list=search&srlimit=1&srsearch=${enc(query)}")
        ).jsonObject
        val hits = j["query"]?.jsonObject?.get("search")?.jsonArray ?: return null
        return hits.firstOrNull()?.jsonObject?.get("title")?.jsonPrimitive?.content
    }

    /**
     * ordered is true only for result tables that have a number column.
     */
    data class Card(val items: List<CardItem>, val ordered: Boolean)

    /**
     * Cartelera de la primera tabla "wikitable" de la página que tenga
     * columna de combates ("Match") o de resultados ("Result") y alguna
     * fila aprovechable.
     */
    suspend fun matchCard(title: String): Card {
        /**
         * A response without parse.text gives an empty, unordered card instead of throwing.
         */
        val page = json.parseToJsonElement(api("action=parse&prop=text&page=${enc(title)}"))
            .jsonObject["parse"]?.jsonObject?.get("text")?.jsonPrimitive?.content
            ?: return Card(emptyList(), false)
        val doc = Jsoup.parse(page)
        doc.select("sup").remove()
        for (table in doc.select("table.wikitable")) {
            val rows = table.select("tr")
            // The first row's th and td texts, lowercased, become the column names.
            val headers = rows.firstOrNull()?.children()
                ?.map { it.text().trim().lowercase() } ?: continue
            // Tabla de combates ("Match") o, si no la hay, de resultados ("Result").
            val matchIdx = headers.indexOfFirst { it.startsWith("match") }
            // If no column starts with "match", the table is read as a results table. For example,
            // with headers ["no.", "results", "stipulations", "times"], col is 1 and ordered is
            // true.
            val isResult = matchIdx < 0
            val col = if (isResult) headers.indexOfFirst { it.startsWith("result") } else matchIdx
            if (col < 0) continue
            // El orden solo se da por fiable en tablas de resultados con columna de número.
            val ordered = headers.any { it == "no." || it == "no" || it == "#" }
            val stipIdx = headers.indexOfFirst { it.startsWith("stipulation") }
            val items = rows.drop(1).mapNotNull { tr ->
                val cells = tr.children()
                // A row must reach col and may have at most one cell fewer than the header row,
                // for example at least 3 cells under 4 headers. Rows that are shorter because of
                // merged notes are dropped.
                if (cells.size <= col || cells.size < headers.size - 1) return@mapNotNull null
                val raw = cells[col].text().clean()
                if (raw.isEmpty()) return@mapNotNull null
                val lower = raw.lowercase()
                // Drops note rows and rows that start with a dash or a champion marker.
                if ("subject to change" in lower ||
                    "heading into the match" in lower ||
                    raw.startsWith("–") || raw.startsWith("-") || raw.startsWith("(c)")) {
                    return@mapNotNull null
                }
                val stip = if (stipIdx >= 0) cells.getOrNull(stipIdx)?.text()?.clean()
                    ?.takeIf { it.isNotBlank() } else null
                // Even in a "Match" table, a row already phrased as a result is treated as one.
                // Its text is first turned into a matchup for MatchParser, then winners, method
                // and result are filled in on the copy.
                if (isResult || isResult(raw)) {
                    MatchParser.parse(resultToMatch(raw, stip), stip, "Wikipedia").copy(
                        winner = winnerOf(raw), method = methodOf(raw), completed = true)
                } else {
                    MatchParser.parse(raw, stip, "Wikipedia")
                }
            }
            // The first table that yields any item decides the card, and later tables are ignored.
            if (items.isNotEmpty()) return Card(items, isResult && ordered)
        }
        return Card(emptyList(), false)
    }

    /**
     * The verb needs whitespace on both sides, so it is not matched inside a longer word.
     */
    private val WIN = Regex("""\s+(defeated|def\.|beat)\s+""", RegexOption.IGNORE_CASE)
    /**
     * This is checked only against the stipulation, in resultToMatch.
     */
    private val MULTI = Regex("""triple threat|fatal four|four-way|five-way|six-way|\d+-(man|woman|person)|elimination|scramble|gauntlet""", RegexOption.IGNORE_CASE)

    // Nombres del lado ganador de un resultado ("X defeated Y"), o null.
    fun winnerOf(result: String): List<String>? {
        // The winning side is the text before the verb, given a placeholder opponent so that
        // MatchParser sees two sides. The result is its names plus its team, or null when both are
        // empty.
        val at = WIN.find(result) ?: return null
        return MatchParser.parse("${result.substring(0, at.range.first)} vs. Rival", null, "")
            .sides.firstOrNull()?.let { s -> (s.names + listOfNotNull(s.team)).takeIf { it.isNotEmpty() } }
    }

    /** ¿Es resultado ("X defeated Y") o enfrentamiento ("X vs. Y")? */
    fun isResult(text: String) =
        WIN.containsMatchIn(text) ||
            Regex("""\bended in\b|\bno contest\b|\bwent to a\b""", RegexOption.IGNORE_CASE).containsMatchIn(text)

    // Forma de la victoria según el texto del resultado, o null.
    fun methodOf(result: String): String? {
        val s = result.lowercase()
        // The first matching branch wins, so order matters. "double count-out" gives "double", not
        // "count-out"; "technical submission" gives "referee stoppage"; "last eliminating X by
        // submission" gives "elimination".
        return when {
            "no contest" in s -> "no contest"
            Regex("""\bdraw\b|time limit""").containsMatchIn(s) -> "draw"
            "double" in s &&
                (Regex("""double (count-?out|disqualification|dq)""").containsMatchIn(s)) -> "double"
            Regex("""disqualification|\bby dq\b""").containsMatchIn(s) -> "disqualification"
            Regex("""count-?out""").containsMatchIn(s) -> "count-out"
            Regex("""referee stoppage|technical (submission|knockout)""").containsMatchIn(s) -> "referee stoppage"
            Regex("""knockout|\bko\b|ten count|10 count""").containsMatchIn(s) -> "knockout"
            "forfeit" in s -> "forfeit"
            "retriev" in s || "grabb" in s || "unhook" in s -> "retrieving"
            "escap" in s -> "escaping"
            "table" in s -> "table"
            "eliminat" in s -> "elimination"
            Regex("""submission|tap(ped)? out|\bquit\b""").containsMatchIn(s) -> "submission"
            Regex("""pinfall|pinning|\bpin\b""").containsMatchIn(s) -> "pinfall"
            else -> null
        }
    }

    // Separa con "vs." a los perdedores listados con "and" o ",", fuera de
    // paréntesis. Con tag, un separador solo cuenta justo detrás de ")".
    private fun splitLosers(s: String, tag: Boolean = false): String {
        // Scans character by character and tracks parenthesis depth. ", and " is checked before "
        // and " so that an Oxford comma becomes a single separator. For example, "B, C and D"
        // becomes "B vs. C vs. D".
        val out = StringBuilder()
        var depth = 0
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c == '(') depth++ else if (c == ')') depth--
            // Entre compañeros de equipo no se separa.
            if (tag && depth == 0 && (s.startsWith(" and ", i) || s.startsWith(", ", i)) &&
                s.getOrNull(i - 1) != ')') {
                out.append(c); i++; continue
            }
            when {
                depth == 0 && s.startsWith(", and ", i) -> { out.append(" vs. "); i += 6 }
                depth == 0 && s.startsWith(" and ", i) -> { out.append(" vs. "); i += 5 }
                depth == 0 && s.startsWith(", ", i) -> { out.append(" vs. "); i += 2 }
                else -> { out.append(c); i++ }
            }
        }
        return out.toString()
    }

    /**
     * Convierte un resultado ("X defeated Y by pinfall") en el
     * enfrentamiento ("X vs. Y").
     */
    fun resultToMatch(result: String, stipulation: String? = null): String {
        var s = result
        // En combates de varios participantes, cada perdedor pasa a ser un lado.
        WIN.find(s)?.let { w ->
            if (stipulation != null && MULTI.containsMatchIn(stipulation)) {
                val tag = Regex("""\btag\b|trios|\(.+(and|&).+\)""", RegexOption.IGNORE_CASE)
                    .containsMatchIn("$stipulation $result")
                s = s.substring(0, w.range.first) + " vs. " +
                    splitLosers(s.substring(w.range.last + 1), tag)
            }
        }
        // In the split case the verb is already gone, so this only acts on plain one-on-one
        // results.
        s = WIN.replace(s, " vs. ")
        // Se quitan las coletillas de cómo terminó el combate.
        s = s.replace(Regex("""\s+(fought|wrestled)\s+(to\s+an?\s+)?.*$""", RegexOption.IGNORE_CASE), "")
        // Cuts everything from the first method or outcome phrase onward. For example, "A vs. B to
        // retain the title" becomes "A vs. B".
        s = s.replace(Regex("""\s+(by|via|after|in|to|ended in|won by|last eliminating|retained|to retain|to win)\s+(pinfall|submission|disqualification|dq|count-?out|knockout|referee stoppage|technical|forfeit|escap|retriev|a (draw|no contest|double)|no contest|last eliminating|eliminating|the title|the championship).*$""", RegexOption.IGNORE_CASE), "")
        // "ended in a no-count-out draw"
        s = s.replace(Regex("""\s+ended in an?\s+.*$""", RegexOption.IGNORE_CASE), "")
        return s.trim()
    }

    // Quita espacios sobrantes junto a paréntesis, comas y posesivos.
    private fun String.clean(): String {
        // Tidies the scraped text. For example, "( A )" becomes "(A)", "X 's" becomes "X's", and
        // runs of whitespace collapse to one space.
        var s = this.trim()
        s = s.replace("( ", "(").replace(" )", ")")
            .replace(" 's", "'s").replace(" ,", ",")
        return s.replace(Regex("""\s+"""), " ")
    }
}
