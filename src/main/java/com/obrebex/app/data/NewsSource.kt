/*
 * Collects announcement stories from several RSS feeds, ties each one to the event it previews,
 * and turns its HTML body into card items. fetchArticles downloads every configured feed page at
 * once, parses each page with parseFeed and keeps only titles that read like card announcements.
 * itemsFor then takes those articles for one event, using the full event list to pick which event
 * each title belongs to, and hands each accepted article to extract. extract gathers candidate
 * lines from the body and asks SegmentParser and then MatchParser to turn them into items.
 */
package com.obrebex.app.data

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.jsoup.Jsoup
import org.jsoup.parser.Parser

/**
 * Fetches wrestling-news RSS feeds, filters to "card announced" stories, matches each
 * to an [WweEvent] by name/date, and extracts the match/segment lines from the story's
 * HTML content.
 */
object NewsSource {

    /**
     * Event days are worked out in US Eastern time, so an event starting late in the evening still
     * falls on its local calendar day rather than the UTC one.
     */
    private val ET: ZoneId = ZoneId.of("America/New_York")

    /**
     * pages is how many feed pages fetchArticles requests for this feed, from 1 up to this number.
     */
    private data class Feed(val source: String, val url: String, val pages: Int)

    /** Feeds and how many pages of each to fetch. */
    private val FEEDS = listOf(
        Feed("F4W/WON", "https://www.f4wonline.com/feed", 5),
        Feed("PWTorch", "https://www.pwtorch.com/site/feed/", 3),
        Feed("Wrestling Inc", "https://www.wrestlinginc.com/feed/", 1),
        Feed("POST Wrestling", "https://www.postwrestling.com/feed/", 2),
        Feed("Wrestleview", "https://www.wrestleview.com/feed/", 2),
    )

    /**
     * Matched against titles only; a title must match this and must not match EXCLUDE.
     */
    internal val ANNOUNCE = Regex(
        "(announced|preview|line-?up|match card|full card|final card|confirmed|added to|set for|advertised|primer|card for)",
        RegexOption.IGNORE_CASE,
    )
    internal val EXCLUDE = Regex(
        "(results|recap|review|grades|hit list|watchability|podcast|ratings|viewership|ticket|dates|tour|rumou?r|report:|predictions|betting|odds|injur|backstage|plans|possibl|could|may |might)",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Left out of event-name tokens, so an event name is recognised by its distinctive words.
     */
    private val stop = setOf("the", "wwe", "and", "nxt", "night", "classic")
    /**
     * Needs whitespace after "vs" or "vs.", so a word that merely starts with "vs" does not count
     * as a match line.
     */
    private val HAS_VS = Regex("\\bvs\\.?\\s", RegexOption.IGNORE_CASE)
    private val RESULT = Regex("\\b(def\\.|defeated|defeats|beat|pinned|retained|won)\\b", RegexOption.IGNORE_CASE)

    /** A "card announced" article held before extraction. */
    data class Article(val source: String, val title: String, val pub: Instant, val html: String) {
        // The publish time goes through epoch milliseconds, so any precision finer than a
        // millisecond is dropped.
        fun toItem() = NewsItem(source, title, pub.toEpochMilli(), html)
    }

    fun fromItem(n: NewsItem) = Article(n.source, n.title, Instant.ofEpochMilli(n.pub), n.html)

    /** All "card announced" articles across the feeds. */
    suspend fun fetchArticles(): List<Article> = coroutineScope {
        // Every page of every feed is started as its own async job, and awaitAll waits for all of
        // them inside this coroutineScope.
        val out = FEEDS.flatMap { f ->
            (1..f.pages).map { p ->
                async {
                    // Page 1 uses the feed URL as it is. Later pages add paged=N, joined with "&"
                    // if the URL already has a query and with "?" otherwise.
                    val url = if (p == 1) f.url else f.url + (if (f.url.contains('?')) "&" else "?") + "paged=$p"
                    // Any failure while fetching or parsing a page turns into an empty list, so
                    // one bad page never cancels the other pages.
                    try { parseFeed(f.source, Http.get(url).body.orEmpty()) } catch (_: Throwable) { emptyList() }
                }
            }
        }.awaitAll().flatten()
        // The same story can show up on more than one page, so duplicates are dropped by source
        // plus title.
        out.filter { ANNOUNCE.containsMatchIn(it.title) && !EXCLUDE.containsMatchIn(it.title) }
            .distinctBy { it.source + it.title }
    }

    /**
     * Returns no articles for blank input, and drops any item whose pubDate is missing or is not
     * in RFC 1123 form.
     */
    internal fun parseFeed(source: String, xml: String): List<Article> {
        if (xml.isBlank()) return emptyList()
        // The feed is parsed with the XML parser rather than the HTML parser so that tags like
        // title and item keep their feed meaning.
        val doc = Jsoup.parse(xml, "", Parser.xmlParser())
        return doc.select("item").mapNotNull { item ->
            val title = Jsoup.parse(item.selectFirst("title")?.text() ?: "").text().trim()
            val pub = item.selectFirst("pubDate")?.text()?.trim()
                ?.let { runCatching { ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant() }.getOrNull() }
                ?: return@mapNotNull null
            // Full body: prefer <content:encoded>, fall back to <description>.
            val html = item.getElementsByTag("content:encoded").firstOrNull()?.text()
                ?: item.selectFirst("description")?.text().orEmpty()
            // The html here is the text of the body element and still holds markup, which extract
            // parses later.
            Article(source, title, pub, html)
        }
    }

    /**
     * Example: "Night of Heroes" becomes "night", "of", "heroes"; tokens shorter than three
     * letters and stop words are removed, leaving only "heroes".
     */
    internal fun tokens(s: String) =
        s.lowercase(Locale.ROOT).split(Regex("[^a-z0-9]+")).filter { it.length >= 3 && it !in stop }

    /**
     * The pattern is case-sensitive, so callers pass text that is already lowercase.
     */
    private fun word(t: String, w: String) = Regex("\\b${Regex.escape(w)}\\b").containsMatchIn(t)

    /**
     * Weekly brands only need the brand word in the title. Other events need their name tokens. If
     * the first token appears in capitals in the event name, it is treated as an acronym, and in
     * loose mode only that first token must appear. Example: "XYZ Showdown" only needs "xyz".
     */
    private fun mentions(title: String, ev: WweEvent, loose: Boolean = false): Boolean {
        val t = title.lowercase(Locale.ROOT)
        return when (ev.brand) {
            Brand.RAW -> word(t, "raw")
            Brand.SMACKDOWN -> word(t, "smackdown")
            Brand.NXT -> word(t, "nxt")
            else -> {
                val toks = tokens(ev.name)
                if (toks.isEmpty()) return false
                // The check runs against the original event name, not the lowercased title.
                val acr = Regex("\\b${Regex.escape(toks[0].uppercase(Locale.ROOT))}\\b").containsMatchIn(ev.name)
                if (loose || acr || toks.size == 1) word(t, toks[0])
                else toks.take(2).all { word(t, it) }
            }
        }
    }

    /**
     * Extracts card items from articles about [ev]: those date-stamped for its day, or
     * published within two weeks before it, skipping weekly-show articles about a PLE.
     */
    fun itemsFor(ev: WweEvent, all: List<WweEvent>, articles: List<Article>): List<CardItem> {
        val out = mutableListOf<CardItem>()
        // The event's calendar date in Eastern time, used both for date stamps in titles and for
        // date headings in the body.
        val evDate = Instant.ofEpochMilli(ev.startMillis).atZone(ET).toLocalDate()
        for (n in articles) {
            if (!mentions(n.title, ev)) continue
            // A weekly-show article whose title names a PLE or special belongs to that event instead.
            if (ev.brand in setOf(Brand.RAW, Brand.SMACKDOWN, Brand.NXT) &&
                all.any { it.brand in setOf(Brand.PLE, Brand.NXT_PLE, Brand.SPECIAL) && mentions(n.title, it, true) }) continue

            // A stamp looks like "(3/14)" or "(3-14-25)". Only the month and day are compared, and
            // any year is ignored.
            val stamp = Regex("\\((\\d{1,2})[/-](\\d{1,2})(?:[/-](\\d{2,4}))?\\)").find(n.title)
            val target: WweEvent? = if (stamp != null) {
                val m = stamp.groupValues[1].toInt(); val d = stamp.groupValues[2].toInt()
                if (evDate.monthValue == m && evDate.dayOfMonth == d) ev else null
            } else {
                // With no stamp, the article belongs to the earliest event of the same brand that
                // the title mentions and that starts after the article was published.
                val later = all.filter {
                    it.brand == ev.brand && mentions(n.title, it) && it.startMillis > n.pub.toEpochMilli()
                }.minByOrNull { it.startMillis }
                if (later?.id == ev.id && later.startMillis - n.pub.toEpochMilli() < 14 * 86_400_000L &&
                    // A weekly-show article published more than ~a week before airing is dropped.
                    !(later.brand in setOf(Brand.RAW, Brand.SMACKDOWN, Brand.NXT) &&
                        n.pub.toEpochMilli() <= later.startMillis - 597_600_000L)
                ) ev else null
            }
            // The item parsers receive every event name, not just this event's name.
            if (target != null) out += extract(n, evDate, all.map { it.name })
        }
        return out
    }

    private fun extract(n: Article, evDate: java.time.LocalDate, eventNames: List<String>): List<CardItem> {
        val doc = Jsoup.parse(n.html)
        val cand = mutableListOf<String>()

        // 1. List items that aren't mostly link text.
        doc.select("li").forEach { li ->
            val t = li.text().trim()
            // Example: a 50-character list item with 45 characters of link text reaches the 0.8
            // cutoff and is skipped as navigation.
            val linkLen = li.select("a").joinToString(" ") { it.text() }.trim().length
            if (linkLen != 0 && linkLen >= t.length * 0.8) return@forEach
            cand += t
        }

        // 2. Non-bulleted lines following a card-announcement heading for the event's date.
        val text = Jsoup.parse(n.html.replace(Regex("(?i)<br\\s*/?>"), "\n").replace(Regex("(?i)</(p|li|h\\d|div)>"), "\n")).wholeText()
        var inAnnounce = false
        text.lines().forEach { l0 ->
            val l = l0.trim().trimStart('\u2013', '\u2014', '-', '\u2022', '*').trim()
            if (l.isEmpty()) return@forEach
            // A short heading with announcement wording and no "vs" opens a section. If it names a
            // month and day, the section counts only when that date is the event's date. The
            // heading line itself is never a candidate.
            if (l.length < 110 && SECTION.containsMatchIn(l) && !HAS_VS.containsMatchIn(l)) {
                val mm = Regex("([A-Za-z]+)\\s+(\\d{1,2})").findAll(l)
                    .firstOrNull { MONTHS.contains(it.groupValues[1].lowercase(Locale.ROOT)) }
                if (mm != null) {
                    // The list position plus one gives the month number, for example "march"
                    // becomes 3.
                    val idx = MONTHS.indexOf(mm.groupValues[1].lowercase(Locale.ROOT)) + 1
                    inAnnounce = !(idx != evDate.monthValue || mm.groupValues[2].toInt() != evDate.dayOfMonth)
                } else inAnnounce = true
                return@forEach
            }
            if (!inAnnounce) return@forEach
            // An overly long line, or one starting with Visit or LAST WEEK, ends the current
            // section.
            if (l.length > 180 || l.startsWith("Visit", ignoreCase = true) || l.startsWith("LAST WEEK", ignoreCase = true)) {
                inAnnounce = false; return@forEach
            }
            cand += l
        }

        // Parse each candidate as a segment or, failing that, a match; then drop items
        // whose performer names don't look like names.
        val out = mutableListOf<CardItem>()
        // Lines that report a result, look like a feed footer, or contain a pipe are rejected
        // before any parsing.
        cand.asSequence()
            .filter { it.length in 8..220 && !RESULT.containsMatchIn(it) && !FOOTER.containsMatchIn(it) && !it.contains('|') }
            .forEach { l ->
                val seg = SegmentParser.parse(l, n.source, eventNames)
                    ?.takeIf { it.sides.any { s -> s.names.isNotEmpty() } }
                // A line becomes a segment only if some side names a performer; otherwise it may
                // still be parsed as a match.
                if (seg != null) { out += seg; return@forEach }
                if (HAS_VS.containsMatchIn(l)) {
                    val match = MatchParser.parse(l, null, n.source)
                    if (match.isMatch && match.sides.size >= 2) out += match
                }
            }
        // If any performer name on any side fails looksLikeName, the whole item is dropped.
        return out.filter { it.sides.all { s -> s.names.all(::looksLikeName) } }
    }

    /**
     * Rejects names longer than five words, and names containing a lowercase connector word.
     * Example: "Alex set for" fails, while a capitalised "For" passes.
     */
    private fun looksLikeName(n: String): Boolean {
        val words = n.trim().split(Regex("\\s+"))
        if (words.size > 5) return false
        val connectors = setOf("added", "segment", "announced", "confirmed", "set", "for", "to", "in", "on", "will", "is", "the post")
        return words.none { it.lowercase(Locale.ROOT) in connectors && it.first().isLowerCase() }
    }

    private val MONTHS = listOf("january", "february", "march", "april", "may", "june", "july", "august", "september", "october", "november", "december")
    private val SECTION = Regex("(advertised|announced|confirmed)\\s+(matches|segments|for|card)|line-?up|match card|full card|card for", RegexOption.IGNORE_CASE)
    /**
     * Without a multiline flag, ^ anchors only to the start of the whole candidate line.
     */
    private val FOOTER = Regex("appeared first on|^the post\\b", RegexOption.IGNORE_CASE)
}
