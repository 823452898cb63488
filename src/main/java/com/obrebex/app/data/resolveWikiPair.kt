/*
 * Settles on a wiki title for an event and loads its match card, reporting either step's failure
 * as one Result.
 */
package com.obrebex.app.data

import kotlin.jvm.internal.Ref

internal suspend fun resolveWikiPair(
    wikiTitle: Ref.ObjectRef<String?>,
    old: WweEvent?,
    ev: WweEvent,
    year: Int,
    context: EventFetcher.Context,
): Result<Pair<String?, WikiSource.Card?>> =
    runCatching {
        // A title already held in the ref wins, then the old event's title, then a fresh lookup.
        val resolvedTitle =
            wikiTitle.element
                ?: old?.wikiTitle
                ?: EventFetcher.resolveWikiTitle(ev, year)
        // A failed shared card load throws here and fails the whole Result.
        val resolvedCard =
            resolvedTitle?.let { context.shared.card(it).await().getOrThrow() }
        resolvedTitle to resolvedCard
    }
