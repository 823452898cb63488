/*
 * Fetches the WWE listing, turning any thrown exception into a failed Result rather than
 * rethrowing it.
 */
package com.obrebex.app.data

private suspend fun fetchAllListingD(): Result<List<WweSource.ListingEntry>> = runCatching { WweSource.fetchListing() }
