/*
 * Merges Netflix listings into the event list. Each listing that starts inside [minStart,
 * maxStart] is compared by start time against the nearest non-weekly event, and a close enough
 * match is rewritten with the listing's name and link. Listings that match nothing become new PLE
 * or NXT_PLE events, which are enriched concurrently in the caller's scope through enrichEntry.
 * All of them are awaited together, and the combined list is sorted by start time.
 */
package com.obrebex.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlin.math.abs

/**
 * Cross-check every Netflix listing in the start window against the known events.
 * A listing close enough in time to a non-weekly event takes over its name and link and,
 * unless that event's time is already confirmed and not half a day off, its start time.
 * Unmatched listings become new events that go through enrichment.
 */
internal suspend fun CoroutineScope.verifyWithNetflix(
    have: List<WweEvent>,
    netflix: List<NetflixSource.Entry>,
    ctx: EventFetcher.Context,
    minStart: Long,
    maxStart: Long,
): List<WweEvent> {
    val events = have.toMutableList()
    val netAdds = mutableListOf<Deferred<WweEvent>>()

    for (n in netflix) {
        val st = n.start.toEpochMilli()
        // Both bounds are inclusive.
        if (st !in minStart..maxStart) continue
        // Only tokens with at least one non-digit are kept, so a shared number alone never counts
        // as a common name token.
        val nt = NewsSource.tokens(n.name).filter { it.any { c -> !c.isDigit() } }.toSet()

        // Rewritten events stay candidates, so two listings can land on the same event and the
        // later one's name wins. The result is null if every event is weekly.
        val byTime = events.indices
            .filter { events[it].brand !in EventFetcher.WEEKLY }
            .minByOrNull { abs(events[it].startMillis - st) }
        // Within 2 hours, or within 30 hours when the names share a token
        val bestIdx = byTime?.takeIf { i ->
            val dt = abs(events[i].startMillis - st)
            val common = NewsSource.tokens(events[i].name).any { it in nt }
            // For example, an event 20 hours away qualifies only when the names share a token, and
            // one 31 hours away never does.
            dt <= 7_200_000L || (common && dt <= 108_000_000L)
        }

        if (bestIdx != null) {
            val ev = events[bestIdx]
            events[bestIdx] = ev.copy(
                startMillis = if (ev.timeConfirmed && !EventFetcher.isHalfDayOff(ev.startMillis, st)) ev.startMillis else st,
                timeConfirmed = true,
                name = n.name,
                watchUrl = n.link ?: ev.watchUrl,
            )
        } else {
            val ple = n.name.startsWith("NXT", ignoreCase = true)
            val naked = WweEvent(
                id = "netflix-${MatchParser.normalizeName(n.name)}-${n.start.atZone(EventFetcher.ET).toLocalDate()}",
                brand = if (ple) Brand.NXT_PLE else Brand.PLE,
                name = n.name, startMillis = st, timeConfirmed = true, watchUrl = n.link,
            )
            // Enrichment starts here but is awaited only after the loop, so new events are never
            // matched by later listings.
            netAdds += async { enrichEntry(naked, n, st, ctx) }
        }
    }

    return (events + netAdds.awaitAll()).sortedBy { it.startMillis }
}

/** Enrich one new Netflix event, falling back to the bare event, and keep its Netflix name, time and link. */
private suspend fun enrichEntry(
    base: WweEvent,
    n: NetflixSource.Entry,
    st: Long,
    ctx: EventFetcher.Context,
): WweEvent {
    val e = runCatching { EventFetcher.enrich(base, ctx) }.getOrDefault(base)
    // The Netflix name, time and link are reapplied after enrichment, so enriched data cannot
    // replace them, and the link is set even when it is null.
    return e.copy(name = n.name, startMillis = st, timeConfirmed = true, watchUrl = n.link)
}
