/*
 * Turns a thrown exception from the wiki match-card lookup into a failed Result.
 */
package com.obrebex.app.data

private suspend fun matchCardResult(title: String): Result<WikiSource.Card?> =
    runCatching { WikiSource.matchCard(title) }
