/*
 * Enriches a base event through EventFetcher.enrich. The fallback copy carrying the page's items
 * is always built before enrichment is tried, because getOrDefault takes its argument eagerly.
 */
package com.obrebex.app.data

private suspend fun recentFromWweEnrichD(
    base: WweEvent,
    page: WweSource.ShowPage,
    ctx: EventFetcher.Context,
): WweEvent {
    // If enrichment fails, fall back to the base event carrying the page's items.
    return runCatching { EventFetcher.enrich(base, ctx) }.getOrDefault(base.copy(items = page.items))
}
