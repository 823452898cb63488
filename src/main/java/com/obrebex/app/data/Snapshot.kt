/*
 * Holds one serializable snapshot of events, string-keyed renders, show start times and news
 * items, each stamped with Long timestamps.
 */
package com.obrebex.app.data

import kotlinx.serialization.Serializable

/**
 * Properties with defaults are optional when decoding, so input that lacks them still deserializes
 * and takes those defaults.
 */
@Serializable
data class Snapshot(
    val events: List<WweEvent>,
    val updatedAt: Long,
    val renders: Map<String, String> = emptyMap(),
    val rendersCheckedAt: Map<String, Long> = emptyMap(),
    val version: Int = 1,
    val appVersion: Int = 0,
    val showStarts: Map<String, Long> = emptyMap(),
    val news: List<NewsItem> = emptyList(),
    val newsAt: Long = 0L,
    val pleSection: String? = null,
)
