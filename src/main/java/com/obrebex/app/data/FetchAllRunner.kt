/*
 * Builds a new Snapshot of events, news and render data by starting many fetches in parallel
 * within the caller's scope and merging their results with an optional older snapshot. PLE dates
 * are matched to listing entries first, then the remaining listing entries are added, and weekly
 * placeholders fill any gaps over the next three weeks. The list is trimmed to a time window and
 * each event is enriched under a shared 24-permit semaphore. Recent and Netflix-verified events
 * are then combined, given watch links, and joined by past events carried over from the old
 * snapshot.
 */
package com.obrebex.app.data

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * cachedNewsOk allows old news to be reused, and old is the previous snapshot (null on a first
 * run), which many steps below use as a fallback.
 */
internal class FetchAllRunner(private val cachedNewsOk: Boolean, private val old: Snapshot?) {
    suspend operator fun invoke(scope: CoroutineScope): Snapshot = with(scope) {
        val now = Instant.now()
        val shared = EventFetcher.Shared(scope)
        // The shared fetch is launched but not awaited here, so it runs alongside the fetches
        // below and is passed on through the Context.
        scope.launch { EventFetcher.runSharedFetch(shared, old, now) }
        // Cached news are reused for 30 minutes.
        val useOldNews = cachedNewsOk
            && old != null
            && old.news.isNotEmpty()
            && now.toEpochMilli() - old.newsAt < 1_800_000L
        val listingD = async { EventFetcher.fetchListing() }
        val plesD = async { EventFetcher.fetchPles(old) }
        val hubsD = EventFetcher.WEEKLY.associateWith { b -> async { EventFetcher.fetchHub(b) } }
        val showsD = async { EventFetcher.fetchShowIndex() }
        val newsD: Deferred<List<NewsSource.Article>> = if (useOldNews)
            // useOldNews already requires old to be non-null. The cached items are wrapped in a
            // completed Deferred, so later code awaits news the same way in both cases.
            CompletableDeferred(old.news.map { NewsSource.fromItem(it) })
        else async { EventFetcher.fetchNews() }
        val netflixD = async { EventFetcher.fetchNetflix() }

        val listingR = listingD.await()
        val plesR = plesD.await()
        // The run aborts only when both the listing and the PLE fetch fail. If only one fails, it
        // contributes an empty list.
        if (listingR.isFailure && plesR.isFailure) {
            throw listingR.exceptionOrNull() ?: IllegalStateException("Sin conexión")
        }
        val listing = listingR.getOrDefault(emptyList())
        val plesPair = plesR.getOrNull()
        val plesEvents = plesPair?.first ?: emptyList()
        // Fall back to the old snapshot's section when the fetch gave none.
        val pleSection = plesPair?.second ?: old?.pleSection

        // When a hub fetch gives no image for a brand, the banner of the first old event of that
        // brand is used.
        val hubImages = hubsD.mapValues { it.value.await() }.mapValues { (brand, img) ->
            img ?: old?.events?.firstOrNull { it.brand == brand }?.bannerUrl
        }

        val byId = LinkedHashMap<String, WweEvent>()
        val confirmedIds = HashSet<String>()
        val usedSlugs = HashSet<String>()
        for (p in plesEvents) {
            // A listing entry matches only if it is unused, its names match, and it lies within 48
            // whole hours of 19:00 ET on the PLE date. For a Saturday PLE, that covers Thursday
            // 19:00 to Monday 19:00 ET.
            val target = p.date.atTime(19, 0).atZone(EventFetcher.ET).toInstant()
            val listed = listing.firstOrNull { ev ->
                ev.slug !in usedSlugs &&
                    kotlin.math.abs(java.time.Duration.between(ev.start, target).toHours()) <= 48 &&
                    EventFetcher.namesMatch(p.name, ev)
            }
            // The slug is recorded so one listing entry cannot back two PLEs and is skipped by the
            // listing loop below.
            if (listed != null) usedSlugs.add(listed.slug)
            // Con emisión diferida, o sin coincidencia en el listing, la hora
            // sale de la fecha de la PLE.
            val startInstant = when {
                listed != null && !p.delayedAiring -> listed.start
                else -> p.date.atTime(if (p.delayedAiring) 20 else 19, 0)
                    .atZone(EventFetcher.ET).toInstant()
            }
            // NXT PLEs get an "NXT " prefix unless the name already has one. The id joins the
            // normalized name with the ISO date.
            val pleName = if (p.nxt && !p.name.startsWith("NXT", ignoreCase = true))
                "NXT ${p.name}" else p.name
            val pleBrand = if (p.nxt) Brand.NXT_PLE else Brand.PLE
            val id = "PLE-${MatchParser.normalizeName(pleName)}-${p.date}"
            // Only a listing-matched PLE without delayed airing counts as confirmed.
            if (listed != null && !p.delayedAiring) confirmedIds.add(id)
            byId[id] = WweEvent(
                id = id, brand = pleBrand,
                name = pleName,
                startMillis = startInstant.toEpochMilli(),
                timeConfirmed = false,
                venue = listed?.venue ?: p.venue,
                city = listed?.city ?: p.location,
                bannerUrl = listed?.bannerUrl,
                sourceUrl = listed?.url ?: p.wikiTitle?.let {
                    "https://en.wikipedia.org/wiki/${it.replace(' ', '_')}" },
                wikiTitle = p.wikiTitle,
            )
        }
        for (ev in listing) {
            if (ev.slug in usedSlugs) continue
            // Entries that are neither weekly nor a televised special are skipped.
            val brand = WweSource.weeklyBrand(ev)
                ?: if (WweSource.isTelevisedSpecial(ev)) Brand.SPECIAL else continue
            // The date is taken in the venue's zone, so a weekly id reflects the local show date.
            val date = ev.start.atZone(Venues.zoneFor(ev.city)).toLocalDate()
            val id = if (brand == Brand.SPECIAL) "SPECIAL-${ev.slug}" else "$brand-$date"
            // The first entry for an id wins, and later duplicates for the same brand and date are
            // dropped.
            if (id in byId) continue
            confirmedIds.add(id)
            byId[id] = WweEvent(
                id, brand, ev.title ?: WweSource.prettifySlug(ev.slug),
                ev.start.toEpochMilli(), false, venue = ev.venue, city = ev.city,
                bannerUrl = ev.bannerUrl, sourceUrl = ev.url,
            )
        }
        val today = LocalDate.now(EventFetcher.ET)
        // Looping 0 until 22 covers today plus 21 days, which is three weeks of Monday, Tuesday
        // and Friday slots.
        for (d in 0 until 22) {
            val date = today.plusDays(d.toLong())
            val brand = when (date.dayOfWeek) {
                java.time.DayOfWeek.MONDAY -> Brand.RAW
                java.time.DayOfWeek.TUESDAY -> Brand.NXT
                java.time.DayOfWeek.FRIDAY -> Brand.SMACKDOWN
                else -> null
            } ?: continue
            val start = date.atTime(LocalTime.of(20, 0)).atZone(EventFetcher.ET).toInstant()
            // A placeholder is added only if no event of that brand starts within 2 days of 20:00
            // ET. For example, a RAW listed Monday 19:00 ET suppresses the Monday placeholder.
            if (byId.values.none {
                    it.brand == brand &&
                        kotlin.math.abs(it.startMillis - start.toEpochMilli()) < 2 * 86_400_000L
                }
            ) {
                val id = "$brand-$date"
                val name = when (brand) {
                    Brand.RAW -> "Monday Night RAW"
                    Brand.SMACKDOWN -> "Friday Night SmackDown"
                    else -> "NXT"
                }
                byId[id] = WweEvent(id, brand, name, start.toEpochMilli(), false)
            }
        }

        // The window runs from 24 h ago to 150 days ahead, with both bounds inclusive.
        val oldMs = now.minus(java.time.Duration.ofHours(24)).toEpochMilli()
        val futureMs = now.plus(java.time.Duration.ofDays(150)).toEpochMilli()
        val future = byId.values
            .filter { it.startMillis in oldMs..futureMs }
            .sortedBy { it.startMillis }

        val shows = showsD.await()
        // Old events are reused by id only when the old snapshot is version 3 or later, which is
        // the version this run writes.
        val oldById = old?.takeIf { it.version >= SNAPSHOT_VERSION }?.events?.associateBy { it.id } ?: emptyMap()
        val ctx = EventFetcher.Context(now, hubImages, shows, newsD, future, oldById,
            ConcurrentHashMap(old?.showStarts ?: emptyMap()), shared, confirmedIds)
        val gate = Semaphore(24)
        val recentD = async { EventFetcher.fetchRecent(future, ctx, oldMs) }
        val allEnriched = future
            .map { ev -> async { EventFetcher.enrichEvent(gate, ev, ctx) } }
            .awaitAll()
        // The enriched results are filtered against oldMs and sorted again, since these objects
        // replace the input list.
        val enriched = allEnriched.filter { it.startMillis >= oldMs }.sortedBy { it.startMillis }
        val enrichedSources = enriched.mapNotNull { it.sourceUrl }.toSet()
        // Recent events already covered by a source, or within 6 h of a
        // non-weekly event, are dropped.
        val recent = recentD.await().filter { ev ->
            ev.sourceUrl !in enrichedSources &&
                enriched.none {
                    // 21_600_000 ms is 6 h. Only non-weekly events suppress nearby recent entries.
                    it.brand !in EventFetcher.WEEKLY &&
                        kotlin.math.abs(it.startMillis - ev.startMillis) < 21_600_000L
                }
        }
        val combined = enriched + recent
        val netflixSched = netflixD.await()
        val netflixEntries = netflixSched?.entries ?: emptyList()
        val recentVerified = EventFetcher.verifyWithNetflix(
            combined, netflixEntries, ctx, oldMs, futureMs)
        // Weekly shows take the schedule's link, then the static one; otherwise
        // the event's own or the old snapshot's watch URL is kept.
        val stamped = recentVerified.map { ev ->
            val link = (if (ev.brand in EventFetcher.WEEKLY)
                netflixSched?.weekly?.get(ev.brand) ?: NetflixSource.WEEKLY_LINKS[ev.brand]
            else null)
                ?: ev.watchUrl
                ?: ctx.oldById[ev.id]?.watchUrl
            ev.copy(watchUrl = link)
        }
        // Past events of the old snapshot that have no counterpart are carried over.
        val carried = (old?.events ?: emptyList()).filter { ev ->
            ev.startMillis in oldMs..now.toEpochMilli() &&
                stamped.none {
                    // An old past event is dropped when a new one has its id, or has the same
                    // brand within 6 h.
                    it.id == ev.id || (it.brand == ev.brand &&
                        kotlin.math.abs(it.startMillis - ev.startMillis) < 21_600_000L)
                }
        }
        val merged = (stamped + carried).sortedBy { it.startMillis }
        // Renders are resolved on the full merged list before segments are cleaned with them.
        val (renders, renderMeta) = EventFetcher.resolveRenders(merged, old)
        val result = merged.map { EventFetcher.cleanSegments(it, renders) }
        val nowMs = now.toEpochMilli()
        val showStartsOut = HashMap(ctx.showStarts)
        // Cached news keeps its original newsAt, so the 30-minute reuse window counts from the
        // real fetch.
        val newsOut = if (useOldNews) old.news else newsD.await().map { it.toItem() }
        val newsAt = if (useOldNews) old.newsAt else now.toEpochMilli()
        Snapshot(result, nowMs,
            renders, renderMeta, SNAPSHOT_VERSION, 29,
            showStartsOut, newsOut, newsAt, pleSection)
    }
}
