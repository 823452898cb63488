/*
 * Looks up a roster name's render path while holding a permit from the caller's semaphore, so the
 * caller decides how many lookups run at once.
 */
package com.obrebex.app.data

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * One roster name → the name paired with its Superstar-page render path, or null when the
 * lookup found nothing or failed. Never throws — a failure counts as "unknown".
 */
internal suspend fun resolveRender(gate: Semaphore, n: String): Pair<String, String>? =
        gate.withPermit {
            runCatching { WweSource.superstarRender(n) }.getOrNull()?.let { n to it }
        }
