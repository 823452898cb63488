/*
 * Gathers every source into one Snapshot. fetchAll runs FetchAllRunner in its own coroutine scope;
 * the members below are the fetches it starts, the shared Wikipedia card loads of one run, and
 * enrich, which gives each event its card from Wikipedia, the promotion's show page and the news,
 * folding the same match seen by several sources into one.
 */
package com.obrebex.app.data

import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

object EventFetcher {
    val ET: ZoneId = ZoneId.of("America/New_York")
    val WEEKLY = setOf(Brand.RAW, Brand.SMACKDOWN, Brand.NXT)

    suspend fun fetchAll(previous: Snapshot?, cachedNewsOk: Boolean): Snapshot =
        coroutineScope { FetchAllRunner(cachedNewsOk, previous).invoke(this) }

    /** The shared work of one run: one Wikipedia card load per title, started in [scope]. */
    class Shared(private val scope: CoroutineScope) {
        private val cards = ConcurrentHashMap<String, Deferred<Result<WikiSource.Card?>>>()

        fun card(title: String): Deferred<Result<WikiSource.Card?>> =
            cards.computeIfAbsent(title) { scope.async { matchCardResult(title) } }
    }

    /** What enrich and the recent-show lookup read; the fields in FetchAllRunner's order. */
    class Context(
        val now: Instant,
        val hubImages: Map<Brand, String?>,
        val showIndex: List<String>,
        val news: Deferred<List<NewsSource.Article>>,
        val events: List<WweEvent>,
        val oldById: Map<String, WweEvent>,
        val showStarts: ConcurrentHashMap<String, Long>,
        val shared: Shared,
        val confirmedIds: Set<String>,
    )

    suspend fun runSharedFetch(shared: Shared, old: Snapshot?, now: Instant) =
        shared.prefetchWithSnapshot(old, now)

    /** Starts the card loads of the old snapshot's events that are not yet past the run's window. */
    fun prefetch(shared: Shared, old: Snapshot?, now: Instant) {
        val from = now.minusSeconds(24 * 3600L).toEpochMilli()
        old?.events?.filter { it.startMillis >= from }?.mapNotNull { it.wikiTitle }?.distinct()
            ?.forEach { shared.card(it) }
    }

    /*
     * Fetches the WWE listing, turning any thrown exception into a failed Result rather than
     * rethrowing it.
     */
    suspend fun fetchListing(): Result<List<WweSource.ListingEntry>> = runCatching { WweSource.fetchListing() }

    /*
     * Fetches upcoming PLEs, passing the last snapshot's pleSection (null without a snapshot), with
     * failures wrapped in a Result.
     */
    suspend fun fetchPles(lastKnown: Snapshot?): Result<Pair<List<WikiSource.Ple>, String?>> =
        runCatching { WikiSource.upcomingPles(lastKnown?.pleSection) }

    suspend fun fetchHub(brand: Brand): String? = WweSource.hubBannerOrNull(brand)

    // Any failure while loading the banner yields null.
    private suspend fun WweSource.hubBannerOrNull(brand: Brand) = runCatching { hubBanner(brand) }.getOrNull()

    /*
     * Fetches the show index, returning an empty list whenever the fetch throws.
     */
    suspend fun fetchShowIndex(): List<String> = runCatching { WweSource.showIndex() }.getOrDefault(emptyList())

    /*
     * Fetches news articles, returning an empty list whenever the fetch throws.
     */
    suspend fun fetchNews(): List<NewsSource.Article> =
        runCatching { NewsSource.fetchArticles() }.getOrDefault(emptyList())

    /*
     * Loads the Netflix schedule, yielding null instead of throwing when the fetch fails.
     */
    suspend fun fetchNetflix(): NetflixSource.Schedule? = runCatching { NetflixSource.schedule() }.getOrNull()

    /*
     * Passes upcoming events, context and cutoff straight to EventFetcher.recentFromWwe, so any
     * exception it throws reaches the caller.
     */
    suspend fun fetchRecent(
        upcoming: List<WweEvent>,
        ctx: EventFetcher.Context,
        cutoff: Long,
    ): List<WweEvent> = EventFetcher.recentFromWwe(upcoming, ctx, cutoff)

    suspend fun recentFromWwe(have: List<WweEvent>, ctx: Context, minStart: Long): List<WweEvent> =
        coroutineScope { recentFromWweBody(ctx, have, minStart) }

    /*
     * Enriches an event while holding a semaphore permit, so the semaphore caps how many enrichments
     * run at once.
     */
    suspend fun enrichEvent(
        gate: Semaphore,
        ev: WweEvent,
        ctx: EventFetcher.Context,
    ): WweEvent = gate.withPermit { EventFetcher.enrich(ev, ctx) }

    /*
     * Enriches a base event through EventFetcher.enrich. The fallback copy carrying the page's items
     * is always built before enrichment is tried, because getOrDefault takes its argument eagerly.
     */
    suspend fun enrichEvent(
        base: WweEvent,
        page: WweSource.ShowPage,
        ctx: EventFetcher.Context,
    ): WweEvent {
        // If enrichment fails, fall back to the base event carrying the page's items.
        return runCatching { EventFetcher.enrich(base, ctx) }.getOrDefault(base.copy(card = page.items))
    }

    /**
     * The event with its card: the Wikipedia card, the show page's items and the news items, the
     * same match from several sources folded into one. Where the sources now give nothing, the old
     * event's card stays.
     */
    suspend fun enrich(ev: WweEvent, ctx: Context): WweEvent {
        val old = ctx.oldById[ev.id]
        val date = Instant.ofEpochMilli(ev.startMillis).atZone(ET).toLocalDate()
        val (title, card) = resolveWikiPair(ev.wikiTitle, old, ev, date.year, ctx).getOrNull() ?: (null to null)
        // Weekly shows read their episode page; other events their own page on the promotion's site.
        val url = if (ev.brand in WEEKLY) WweSource.episodeUrl(ev.brand, date)
            else ev.sourceUrl?.takeIf { it.startsWith(WweSource.BASE) }
        val page = url?.let { showPage(ctx, it, date.year) }
        val news = NewsSource.itemsFor(ev, ctx.events, ctx.news.await())
        val items = mutableListOf<CardItem>()
        for (item in card?.items.orEmpty() + page?.items.orEmpty() + news) {
            val i = items.indexOfFirst { MatchParser.sameMatch(it, item) }
            if (i >= 0) items[i] = MatchParser.merge(items[i], item) else items += item
        }
        val confirmed = ev.timeConfirmed || ev.id in ctx.confirmedIds
        val sure = page?.takeIf { it.startSure }?.start
        val kept = items.isEmpty() && old != null
        return ev.copy(
            startMillis = if (confirmed || sure == null) ev.startMillis else sure.toEpochMilli(),
            timeConfirmed = confirmed || sure != null,
            bannerUrl = (if (ev.brand in WEEKLY) ctx.hubImages[ev.brand] else null)
                ?: ev.bannerUrl ?: page?.bannerUrl,
            wikiTitle = title ?: ev.wikiTitle,
            card = if (kept) old.card else items,
            cardSource = if (kept) old.cardSource
                else items.flatMap { it.sources }.filter { it.isNotEmpty() }.distinct()
                    .joinToString(", ").ifEmpty { null },
            orderConfirmed = if (kept) old.orderConfirmed else card?.ordered == true,
        )
    }

    /*
     * Turns a thrown exception from the wiki match-card lookup into a failed Result.
     */
    private suspend fun matchCardResult(title: String): Result<WikiSource.Card?> =
        runCatching { WikiSource.matchCard(title) }

    /**
     * A show page, or null when it is missing or failed. The page's start goes into showStarts;
     * a page without one records minus the time it was checked.
     */
    suspend fun showPage(ctx: Context, url: String, year: Int): WweSource.ShowPage? {
        val page = WweSource.showPageResult(url, year).getOrNull() ?: return null
        ctx.showStarts[url] = page.start?.toEpochMilli() ?: -ctx.now.toEpochMilli()
        return page
    }

    /*
     * Fetches a show page for a URL and year, turning any exception into a failed Result.
     */
    private suspend fun WweSource.showPageResult(
        url: String,
        year: Int,
    ): Result<WweSource.ShowPage?> = runCatching { showPage(url, year) }

    /**
     * A Wikipedia PLE name and a listing entry name the same show when at least half of the name's
     * words (numbers aside) appear in the entry's title or slug.
     */
    fun namesMatch(name: String, ev: WweSource.ListingEntry): Boolean {
        val listed = NewsSource.tokens("${ev.title.orEmpty()} ${ev.slug.replace('-', ' ')}")
        val words = NewsSource.tokens(name).filter { t -> t.any { !it.isDigit() } }
        return words.isNotEmpty() && words.count { it in listed } * 2 >= words.size
    }

    /** Two start times at least half a day apart. */
    fun isHalfDayOff(a: Long, b: Long): Boolean = kotlin.math.abs(a - b) >= 43_200_000L

    /**
     * The event's Wikipedia page: "<name> (<year>)", the bare name, then the best search hit that
     * holds every word of the name. Weekly shows have none.
     */
    suspend fun resolveWikiTitle(ev: WweEvent, year: Int): String? {
        if (ev.brand in WEEKLY) return null
        return WikiSource.exactTitle("${ev.name} ($year)")
            ?: WikiSource.exactTitle(ev.name)
            ?: WikiSource.search("${ev.name} $year")
                ?.takeIf { hit -> NewsSource.tokens(hit).containsAll(NewsSource.tokens(ev.name)) }
    }

    /** Segment names whose superstar lookup found nothing ("" in renders) are left out. */
    fun cleanSegments(ev: WweEvent, renders: Map<String, String>): WweEvent = ev.copy(
        card = ev.card.map { item ->
            if (item.segment == null) item
            else item.copy(sides = item.sides.map { s ->
                s.copy(names = s.names.filter { renders[MatchParser.normalizeName(it)] != "" })
            })
        },
    )

    suspend fun verifyWithNetflix(
        have: List<WweEvent>,
        netflix: List<NetflixSource.Entry>,
        ctx: Context,
        minStart: Long,
        maxStart: Long,
    ): List<WweEvent> = coroutineScope { this.verifyWithNetflix(have, netflix, ctx, minStart, maxStart) }

    suspend fun resolveRenders(
        events: List<WweEvent>,
        old: Snapshot?,
    ): Pair<HashMap<String, String>, HashMap<String, Long>> =
        coroutineScope { this.resolveRenders(events, old) }
}
