/*
 * Fetches upcoming PLEs, passing the last snapshot's pleSection (null without a snapshot), with
 * failures wrapped in a Result.
 */
package com.obrebex.app.data

private suspend fun fetchAllPlesD(lastKnown: Snapshot?): Result<Pair<List<WikiSource.Ple>, String?>> =
    runCatching { WikiSource.upcomingPles(lastKnown?.pleSection) }
