/*
 * Starts the shared fetcher's prefetch with the current time and an optional earlier snapshot.
 */
package com.obrebex.app.data

import java.time.Instant

// Snapshots older than version 3 are not passed on.
suspend fun EventFetcher.Shared.prefetchWithSnapshot(
    old: Snapshot?,
    now: Instant,
) {
    EventFetcher.prefetch(this, old?.takeIf { it.version >= SNAPSHOT_VERSION }, now)
}
