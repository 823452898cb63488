/*
 * Settles on a wiki title for an event and loads its match card, reporting either step's failure
 * as one Result.
 */
package com.obrebex.app.data

internal suspend fun resolveWikiPair(
    wikiTitle: String?,
    old: WweEvent?,
    ev: WweEvent,
    year: Int,
    context: EventFetcher.Context,
): Result<Pair<String?, WikiSource.Card?>> =
    runCatching {
        // The event's own title wins, then the old event's title, then a fresh lookup.
        val resolvedTitle =
            wikiTitle
                ?: old?.wikiTitle
                ?: EventFetcher.resolveWikiTitle(ev, year)
        // A failed shared card load throws here and fails the whole Result.
        val resolvedCard =
            resolvedTitle?.let { context.shared.card(it).await().getOrThrow() }
        resolvedTitle to resolvedCard
    }
