/*
 * Loads the Netflix schedule, yielding null instead of throwing when the fetch fails.
 */
package com.obrebex.app.data

private suspend fun fetchAllNetflixD(): NetflixSource.Schedule? = runCatching { NetflixSource.schedule() }.getOrNull()
