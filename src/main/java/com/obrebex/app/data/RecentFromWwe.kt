/*
 * Picks show-index URLs that no event in have already uses as its source and whose path after
 * /shows/ contains the current New York year, then drops those whose recorded start already
 * excludes them. The rest are fetched concurrently, at most ten at a time. Failed fetches are
 * discarded. A fetched page is kept when it starts between minStart and 36 hours past now and no
 * non-weekly event starts within six hours of it. Only one page is kept per start, and each one
 * becomes an enriched PLE or NXT PLE event.
 */
package com.obrebex.app.data

import com.obrebex.app.data.EventFetcher.enrichEvent
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * The in-window show pages that aren't already covered, fetched concurrently and
 * turned into fully-enriched events.
 */
internal suspend fun CoroutineScope.recentFromWweBody(ctx: EventFetcher.Context,
                                                      have: List<WweEvent>,
                                                      minStart: Long): List<WweEvent> {
        val now = ctx.now.toEpochMilli()
        val year = ctx.now.atZone(EventFetcher.ET).year
        val known = have.mapNotNull { it.sourceUrl }.toSet()
        val sem = Semaphore(10)
        val pending = ctx.showIndex
            .filter { it !in known && it.substringAfter("/shows/").contains(year.toString()) }
            // Skip pages whose recorded start already rules them out, without spending a
            // page fetch on them. Pages with no recorded start are still fetched.
            .filter { url ->
                val start = ctx.showStarts[url]
                // A negative recorded start is added to now, and the page is skipped when that sum
                // is at most one day (86,400,000 ms); a non-negative start is skipped when it
                // falls before minStart.
                start == null || !(if (start < 0L) start + now <= 86_400_000L else start < minStart)
            }
            .map { url ->
                async {
                    // runCatching turns any fetch failure into null, which filterNotNull then
                    // removes.
                    sem.withPermit { runCatching { EventFetcher.showPage(ctx, url, year) }.getOrNull() }
                }
            }
            .awaitAll()
            .filterNotNull()
            .filter { page ->
                val s = page.start?.toEpochMilli() ?: return@filter false
                // 129,600,000 ms is 36 hours past now.
                s in minStart..(now + 129_600_000L) &&
                    // Leave out a page when a non-weekly event already sits within six hours of it.
                    have.none { ev -> ev.brand !in EventFetcher.WEEKLY &&
                        abs(ev.startMillis - s) < 21_600_000L }
            }
            .distinctBy { it.start }            // several pages can share one start
        return pending.map { page ->
            val isNxt = "/nxtple/" in page.url || page.title?.startsWith("NXT", ignoreCase = true) == true
            async {
                // The id is the path after /shows/ with its outer slashes trimmed and inner ones
                // turned into dashes, so .../shows/abc/def/ gives wwe-abc-def. The start is
                // non-null here because the earlier filter dropped pages without one.
                enrichEvent(
                    WweEvent(
                        id = "wwe-" + page.url.substringAfter("/shows/").trim('/').replace('/', '-'),
                        brand = if (isNxt) Brand.NXT_PLE else Brand.PLE,
                        name = page.title ?: WweSource.nameFromUrl(page.url),
                        startMillis = page.start!!.toEpochMilli(),
                        timeConfirmed = true,
                        bannerUrl = page.bannerUrl,
                        sourceUrl = page.url
                    ),
                    page,
                    ctx
                )
            }
        }.awaitAll()
    }
