/*
 * Serializable data record carrying a news entry's source, title, pub value and HTML body.
 */
package com.obrebex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NewsItem(
    val source: String,
    val title: String,
    val pub: Long,
    val html: String,
)
