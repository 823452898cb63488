/*
 * Fetches a show page for a URL and year, turning any exception into a failed Result.
 */
package com.obrebex.app.data

private suspend fun WweSource.showPageResult(
    url: String,
    year: Int,
): Result<WweSource.ShowPage?> = runCatching { showPage(url, year) }
