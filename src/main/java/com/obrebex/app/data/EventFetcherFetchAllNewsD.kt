/*
 * Fetches news articles, returning an empty list whenever the fetch throws.
 */
package com.obrebex.app.data

private suspend fun fetchAllNewsD(): List<NewsSource.Article> =
    runCatching { NewsSource.fetchArticles() }.getOrDefault(emptyList())
