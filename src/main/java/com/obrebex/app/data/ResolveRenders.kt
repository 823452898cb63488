/*
 * Builds the render-photo map for every wrestler and team named on the event cards, keyed by
 * normalized name, along with a map of when each key was last looked up. It starts from copies of
 * the previous snapshot's maps and picks at most 80 names that have no app-local image and whose
 * last check is stale. It then looks those names up concurrently through resolveRender. Found URLs
 * are stored with the current time. LocalRenders.byName then overwrites everything, and each
 * single-word name takes the photo of the one full name it ends.
 */
package com.obrebex.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/** Wrestler render photos (app-local renders first) and when each name was last checked. */
internal suspend fun CoroutineScope.resolveRenders(
    events: List<WweEvent>,
    old: Snapshot?,
): Pair<HashMap<String, String>, HashMap<String, Long>> {
    val renders = HashMap(old?.renders ?: emptyMap())
    val rendersCheckedAt = HashMap(old?.rendersCheckedAt ?: emptyMap())

    val nowMs = System.currentTimeMillis()

    // Names shorter than 3 characters are dropped, and duplicates by normalized name keep the
    // first spelling seen.
    val wrestlers = events.flatMap { it.card }.flatMap { it.sides }
        .flatMap { it.names + listOfNotNull(it.team) }
        .map { it.trim() }
        .filter { it.length >= 3 }
        .distinctBy { MatchParser.normalizeName(it) }

    val fullNames = wrestlers.filter { it.contains(' ') }
    // Single-word names that are the last word of exactly one full name map to that full name
    val shortNames = wrestlers.filterNot { it.contains(' ') }
        .filter { s -> fullNames.any { it.substringAfterLast(' ').equals(s, ignoreCase = true) } }
        .associateWith { s -> fullNames.filter { it.substringAfterLast(' ').equals(s, ignoreCase = true) } }
        .filter { (_, hits) -> hits.size == 1 }
        .mapValues { (_, hits) -> hits.single() }

    // Resolve short-name keys too
    val resolveTargets = (wrestlers.filterNot { shortNames.containsKey(it) } + shortNames.values)
        .distinctBy { MatchParser.normalizeName(it) }
        .filter { LocalRenders.forName(it) == null }          // skip anyone we have an app image for
        .filter {
            val key = MatchParser.normalizeName(it)
            // A missing stamp counts as 0, so any entry without one is always stale.
            val stamp = rendersCheckedAt[key] ?: 0L
            val photo = renders[key]
            when {
                photo == null -> true                            // unknown: always try
                photo.isEmpty() -> nowMs - stamp > 259_200_000L  // known-none: every 3 days
                else -> nowMs - stamp > 604_800_000L                // has a photo: weekly refresh
            }
        }
        .take(80)

    // No more than 6 lookups run at once, on top of the cap of 80 per call.
    val semaphore = Semaphore(6)

    val results = resolveTargets.map { w ->
        async { resolveRender(semaphore, w) }
    }.awaitAll()

    for (pair in results) {
        // A null result leaves both maps untouched, so that name keeps its old state and will be
        // retried on a later call.
        if (pair != null) {
            val (w, url) = pair
            val key = MatchParser.normalizeName(w)
            renders[key] = url
            rendersCheckedAt[key] = nowMs
        }
    }

    // App-local renders always take priority
    renders.putAll(LocalRenders.byName)

    // This runs after the local overrides, so a short name like "Ace", whose only full-name match
    // is "Big Ace", copies whichever photo "Big Ace" ended up with.
    for ((shortHit, full) in shortNames) {
        renders[MatchParser.normalizeName(full)]?.let { renders[MatchParser.normalizeName(shortHit)] = it }
    }

    return Pair(renders, rendersCheckedAt)
}
