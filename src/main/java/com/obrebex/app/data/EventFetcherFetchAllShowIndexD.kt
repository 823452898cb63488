/*
 * Fetches the show index, returning an empty list whenever the fetch throws.
 */
package com.obrebex.app.data

private suspend fun fetchAllShowIndexD(): List<String> = runCatching { WweSource.showIndex() }.getOrDefault(emptyList())
