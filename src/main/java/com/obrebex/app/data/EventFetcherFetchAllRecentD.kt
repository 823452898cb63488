/*
 * Passes upcoming events, context and cutoff straight to EventFetcher.recentFromWwe, so any
 * exception it throws reaches the caller.
 */
package com.obrebex.app.data

private suspend fun fetchAllRecentD(
    upcoming: List<WweEvent>,
    ctx: EventFetcher.Context,
    cutoff: Long,
): List<WweEvent> = EventFetcher.recentFromWwe(upcoming, ctx, cutoff)
