/*
 * Enriches an event while holding a semaphore permit, so the semaphore caps how many enrichments
 * run at once.
 */
package com.obrebex.app.data

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

private suspend fun enrichGated(
    gate: Semaphore,
    ev: WweEvent,
    ctx: EventFetcher.Context,
): WweEvent = gate.withPermit { EventFetcher.enrich(ev, ctx) }
