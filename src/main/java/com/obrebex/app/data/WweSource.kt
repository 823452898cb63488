package com.obrebex.app.data

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Datos de WWE leídos de wwe.com: listado de eventos, hubs de shows y páginas
 * de episodio.
 */
object WweSource {
    const val BASE = "https://www.wwe.com"

    /** Listado de eventos de wwe.com. */
    private const val LISTING_URL = "https://www.wwe.com/events/results/all-events/all-dates/40.416/-3.703/Madrid,%20ESP/ES"
    private val ET: ZoneId = ZoneId.of("America/New_York")
    private val wordRaw = Regex("""\braw\b""", RegexOption.IGNORE_CASE)
    private val ACRONYMS = setOf("wwe", "nxt", "raw", "aaa", "tna", "tlc", "ple", "usa", "uk")
    /** Hubs que no son PLE: se excluyen del inventario de shows. */
    private val NOT_PLE_HUBS = setOf("raw", "smackdown", "nxt", "wwemainevent", "wwe-evolve", "aaa")

    suspend fun fetchListing(): List<ListingEntry> {
        val r = Http.get(LISTING_URL)
        val body = r.body ?: throw IllegalStateException("wwe.com respondió ${r.code}")
        val doc = Jsoup.parse(body, BASE)
        val byEvent = LinkedHashMap<String, ListingEntry>()
        for (td in doc.select("td.views-field-views-conditional-field")) {
            val link = td.selectFirst("a[href^=/event/]") ?: continue
            val slug = link.attr("href").trim().removePrefix("/event/").trim('/')
            if (slug.isEmpty()) continue
            val dt = td.selectFirst("time[datetime]") ?: continue
            val et = runCatching { OffsetDateTime.parse(dt.attr("datetime")).toInstant() }
                .getOrNull() ?: continue
            val title = td.selectFirst(".event-breaker--title, .events-upcoming-card--title")?.text()?.trim()
                ?.ifBlank { null }
            val images = td.select("img").mapNotNull { img ->
                val s = img.attr("data-src").ifBlank { img.attr("src") }
                if (s.startsWith("/") && Regex("\\.(png|jpe?g|webp)\\b", RegexOption.IGNORE_CASE)
                        .containsMatchIn(s)) s else null
            }
            val banner = images.firstOrNull { it.contains("/styles/thumbnail/") == false }
                ?.let { BASE + it }
            val logo = images.firstOrNull { it.contains("/styles/thumbnail/") }
                ?.let { BASE + it }
            // Sede: el texto tras '|' junto a la fecha de la card.
            val venue = td.select("time[datetime]").firstNotNullOfOrNull { t ->
                t.parent()?.ownText()?.substringAfter('|', "")?.trim()?.ifBlank { null }
            }
            // Localización: el primer texto propio no vacío y sin '|'.
            val city = td.select(".event-breaker--meta-location, .events-upcoming-card--venue p, .venue-container")
                .map { it.ownText().trim() }
                .firstOrNull { it.isNotEmpty() && !it.contains('|') && !Regex("\\d{1,2}(:\\d{2})?\\s*[ap]\\.?m\\b|\\bET\\b", RegexOption.IGNORE_CASE).containsMatchIn(it) }
            val inUsa = Venues.isUsa(city)
            // Inicio: el reloj ET del <time> se lleva al huso de la sede
            // (Venues.zoneFor) y se le suman 30 min.
            val zone = Venues.zoneFor(city)
            val start = et.atZone(ET).toLocalDateTime().atZone(zone).toInstant().plusSeconds(30 * 60L)
            val entry = ListingEntry(slug, title, start, banner, logo, venue, city, inUsa)
            // Mismo evento en varias cards: combina campos.
            val prev = byEvent[slug]
            byEvent[slug] = if (prev == null) entry else prev.copy(
                title = prev.title ?: entry.title,
                bannerUrl = prev.bannerUrl ?: entry.bannerUrl,
                logoUrl = prev.logoUrl ?: entry.logoUrl,
                venue = prev.venue ?: entry.venue,
                city = prev.city ?: entry.city)
        }
        return byEvent.values.toList()
    }

    data class ListingEntry(
        val slug: String,
        val title: String?,
        val start: Instant,
        val bannerUrl: String?,
        val logoUrl: String?,
        /** Sede tal como la muestra la card, o null. */
        val venue: String?,
        /** Localización tal como la muestra la card, o null. */
        val city: String?,
        /** La sede cae en EEUU. */
        val inUsa: Boolean,
    ) {
        val url get() = "$BASE/event/$slug"
    }

    fun weeklyBrand(e: ListingEntry): Brand? {
        val t = (e.title ?: "").lowercase()
        if (t.contains(wordRaw)) return Brand.RAW
        if (t.contains("smackdown")) return Brand.SMACKDOWN
        if (t.contains(Regex("\\bnxt\\b"))) return Brand.NXT
        val logo = e.logoUrl?.lowercase() ?: ""
        if (logo.contains("raw_")) return Brand.RAW
        if (logo.contains("smackdown")) return Brand.SMACKDOWN
        if (logo.contains("nxt")) return Brand.NXT
        return when {
            e.slug.startsWith("two-shows-one-night") -> Brand.RAW
            e.slug.startsWith("monday-night-raw") -> Brand.RAW
            e.slug.contains("smackdown") -> Brand.SMACKDOWN
            e.slug.startsWith("nxt") -> Brand.NXT
            else -> null
        }
    }

    /** Especiales televisados (John Cena Classic, Saturday Night's Main Event). */
    fun isTelevisedSpecial(e: ListingEntry): Boolean {
        val s = (e.slug + " " + (e.title ?: "")).lowercase()
        return listOf("john-cena-classic", "john cena classic", "saturday-nights-main-event",
            "saturday night").any { s.contains(it) }
    }

    /** Slug -> título legible: siglas en mayúsculas, el resto capitalizado. */
    fun prettifySlug(slug: String): String = slug.replace(Regex("-?(19|20)\\d\\d(-?\\d\\d){0,2}$"), "").split('-').joinToString(" ") {
        if (it.lowercase() in ACRONYMS) it.uppercase()
        else it.replaceFirstChar { c -> c.uppercase() }
    }

    /** URL del episodio semanal de un show en una fecha. */
    fun episodeUrl(brand: Brand, date: LocalDate): String? =
        showSlug(brand)?.let { "$BASE/shows/$it/$date" }

    /** Nombre legible a partir de la URL de un show: si la primera parte es
        genérica o ya contiene a la segunda (o al revés), basta una; si no, se
        unen las dos. */
    fun nameFromUrl(url: String): String {
        val parts = url.substringAfter("/shows/").trim('/').split('/')
        val head = parts.getOrNull(0) ?: ""
        val tail = parts.getOrNull(1)?.replace(Regex("-?(19|20)\\d\\d(-?\\d\\d){0,2}$"), "") ?: ""
        val generic = setOf("nxtple", "ple", "specials", "events")
        return when {
            tail.isEmpty() -> prettifySlug(head)
            head in generic -> prettifySlug(tail)
            head.replace("-", "").contains(tail.replace("-", "")) ||
                tail.replace("-", "").contains(head.replace("-", "")) -> prettifySlug(tail)
            else -> prettifySlug(head) + " " + prettifySlug(tail)
        }
    }

    /** Slug del hub de cada show semanal, o null. */
    fun showSlug(brand: Brand): String? = when (brand) {
        Brand.RAW -> "raw"
        Brand.SMACKDOWN -> "smackdown"
        Brand.NXT, Brand.NXT_PLE -> "nxt"
        else -> null
    }

    /** Imagen grande del hub de un show, o null. */
    suspend fun hubBanner(brand: Brand): String? {
        val slug = showSlug(brand) ?: return null
        val body = runCatching { Http.get("$BASE/shows/$slug").body }.getOrNull() ?: return null
        return ogImage(Jsoup.parse(body, BASE))
    }

    /** Inventario de páginas de show que cuelgan de cada hub. Es "best effort":
        si falla un hub, el resto sigue. */
    suspend fun showIndex(): List<String> {
        val hubs = LinkedHashSet<String>()
        // Hubs enlazados desde la portada.
        val home = runCatching { Http.get(BASE).body }.getOrNull()
        if (home != null) {
            for (m in Regex("href=\"/shows/([a-z0-9-]+)\"").findAll(home)) hubs += m.groupValues[1]
        }
        // Hubs sembrados a mano.
        hubs += EXTRA_HUBS
        val pages = LinkedHashSet<String>()
        // Como mucho 10 peticiones a la vez.
        val gate = Semaphore(10)
        coroutineScope {
            (hubs - NOT_PLE_HUBS).map { hub ->
                async {
                    gate.withPermit {
                        val body = runCatching { Http.get("$BASE/shows/$hub") }
                            .getOrNull()?.takeIf { it.code == 200 }?.body ?: return@async emptyList()
                        Regex("href=\"(/shows/" + hub + "/[^\"#?]+)\"").findAll(body)
                            .map { "$BASE${it.groupValues[1]}" }.toList()
                    }
                }
            }.awaitAll().forEach { pages += it }
        }
        return pages.toList()
    }

    /** Una página de show. */
    data class ShowPage(val url: String, val title: String?, val bannerUrl: String?,
        val start: Instant?, val items: List<CardItem>, val startSure: Boolean = false)

    /** Lee la página. null = 404 (el episodio no existe). */
    suspend fun showPage(url: String, year: Int): ShowPage? {
        val resp = Http.get(url)
        if (resp.code == 404) return null
        val body = resp.body ?: throw IllegalStateException("wwe.com respondió ${resp.code}")
        val doc = Jsoup.parse(body, BASE)
        val seen = HashSet<String>()
        val items = mutableListOf<CardItem>()
        for (card in doc.select(".episode-feed-card")) {
            val title = card.selectFirst(".episode-feed-card--title")?.text()?.trim().orEmpty()
            if (title.isEmpty() || !seen.add(title.lowercase()) || isNoise(title)) continue
            val rawDesc = card.selectFirst(".episode-feed-card--body")?.text()?.trim()
            val desc = rawDesc
                ?.takeIf { it.isNotEmpty() && !it.matches(Regex("(?is).*\\b(tickets?|on sale|on netflix|subscribe)\\b.*")) }?.let(::shorten)
            val parsed = SegmentParser.parse(title, "WWE")?.copy(detail = desc)
                ?: MatchParser.parse(title, null, "WWE").let {
                    if (it.isMatch) it.copy(rule = it.rule ?: MatchParser.declaredRule(rawDesc)) else it.copy(detail = desc)
                }
            items += parsed
        }
        // Fecha y hora del encabezado del episodio.
        val dateText = doc.select(".wwe-episode--venue--date").firstOrNull()?.text().orEmpty()
        // El logo SVG del programa lleva su propio <title>: el de la página es el
        // que no cuelga de un <svg>.
        val rawTitle = doc.select("title").firstOrNull { el -> el.parents().none { it.tagName() == "svg" } }
            ?.text().orEmpty().substringBefore(" | ")
        val title = rawTitle.replace(Regex("\\s+20\\d\\d$"), "").trim().ifEmpty { null }
        val start = airTime(dateText, year, doc.body()?.text().orEmpty())
        return ShowPage(url, title, ogImage(doc), start?.first, items, start?.second ?: false)
    }

    fun parseAirTime(text: String, year: Int): Instant? = airTime(text, year, "")?.first

    /** Hora del encabezado (en ET). Si el texto de la página trae un reloj con la
        misma hora y minutos y un único meridiano, se ajusta con él y el segundo
        valor es true; si no, manda el encabezado y es false. */
    fun airTime(text: String, year: Int, pageText: String): Pair<Instant, Boolean>? {
        val head = headerTime(text, year) ?: return null
        val z = head.atZone(ET)
        val h12 = z.hour % 12
        val meridiems = Regex("\\b(\\d{1,2})(?::(\\d{2}))?\\s*([ap])\\.?\\s*m\\b", RegexOption.IGNORE_CASE)
            .findAll(pageText)
            .filter { it.groupValues[1].toInt() % 12 == h12 && (it.groupValues[2].toIntOrNull() ?: 0) == z.minute }
            .map { it.groupValues[3].lowercase() }
            .toSet()
        if (meridiems.size != 1) return head to false
        return z.withHour(if (meridiems.first() == "p") h12 + 12 else h12).toInstant() to true
    }

    /** Fecha y hora del encabezado (en ET) -> instante, o null. */
    private fun headerTime(text: String, year: Int): Instant? {
        val m = Regex("\\b(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*\\.?\\s+(\\d{1,2})(?:st|nd|rd|th)?\\b(?:,?\\s+\\d{4})?\\D*?(\\d{1,2})(?::(\\d{2}))?\\s*([ap])\\.?\\s*m\\b", RegexOption.IGNORE_CASE)
            .find(text) ?: return null
        val mon = MONTHS.indexOf(m.groupValues[1].lowercase()) + 1
        if (mon == 0) return null
        var h = m.groupValues[3].toInt() % 12
        if (m.groupValues[5].equals("p", ignoreCase = true)) h += 12
        val min = m.groupValues[4].toIntOrNull() ?: 0
        return runCatching {
            LocalDate.of(year, mon, m.groupValues[2].toInt()).atTime(h, min).atZone(ET).toInstant()
        }.getOrNull()
    }

    private val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")
    /** Hubs sembrados a mano, además de los enlazados en la portada. */
    private val EXTRA_HUBS = listOf("wwe-worlds-collide", "eliminationchamber", "wrestlemania",
        "saturdaynightsmainevent", "survivorseries", "summerslam", "moneyinthebank", "backlash", "crownjewel",
        "nightofchampions", "evolution", "clashinparis", "kingandqueenofthering", "badblood", "wrestlepalooza")

    /** URL del render PNG de una superestrella; "" si no tiene ficha o no hay
        render, null si el nombre es demasiado corto o no hay cuerpo. */
    suspend fun superstarRender(name: String): String? {
        // 403 y 404 cuentan como "no hay ficha".
        fun Http.Response.missing() = code == 404 || code == 403
        val key = MatchParser.normalizeName(name)
        if (key.length < 2) return null
        // Sin ficha se prueban otras formas del slug: sin "the-" y sin guiones.
        var resp = Http.get("https://www.wwe.com/superstars/$key")
        if (resp.missing() && key.startsWith("the-")) resp = Http.get("https://www.wwe.com/superstars/${key.removePrefix("the-")}")
        if (resp.missing() && key.contains('-')) resp = Http.get("https://www.wwe.com/superstars/" + key.removePrefix("the-").replace("-", ""))
        if (resp.missing()) return ""
        val body = resp.body ?: return null
        val rel = Regex("""/f/styles/talent_champion_lg/public/[^"'\s]+?\.png""").find(body)?.value
            ?: Regex("""/f/styles/talent_champion_[a-z]+/public/[^"'\s]+?\.png""").find(body)?.value
        return rel?.let { "$BASE$it" } ?: ""
    }

    private fun isNoise(title: String): Boolean {
        val t = title.lowercase()
        if (listOf("ticket", "how to watch", "results", "photos", "highlights",
                "where to watch", "on sale").any { t.contains(it) }) return true
        return Regex("""streams? (from|live)|on netflix|\b\d{1,2}(:\d{2})?\s*[ap]\.?\s*m\.?\s*(et|pt|ct)\b""").containsMatchIn(t)
    }

    private fun shorten(text: String, max: Int = 170): String {
        if (text.length <= max) return text
        val cut = text.take(max)
        val dot = maxOf(cut.lastIndexOf(". "), cut.lastIndexOf(' '))
        return (if (dot > 80) cut.take(dot) else cut).trimEnd('.', ',', ' ') + "\u2026"
    }

    private fun ogImage(doc: Document): String? {
        val url = doc.selectFirst("meta[property=og:image]")?.attr("content")?.trim().orEmpty()
        // La imagen de reserva de WWE no es una cabecera de show.
        return url.takeIf { it.isNotEmpty() && !it.contains("Show_Sub_Header") && !it.contains("default_image") }
    }
}
