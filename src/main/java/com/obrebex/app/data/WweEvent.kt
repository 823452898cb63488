/*
 * Holds one scheduled event as a serializable value with brand, start time in milliseconds,
 * optional location, links and match card, and derives a short display title.
 */
package com.obrebex.app.data

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input, so sparse records still parse.
 */
@Serializable
data class WweEvent(
    val id: String,
    val brand: Brand,
    val name: String,
    val startMillis: Long,
    val timeConfirmed: Boolean,
    val venue: String? = null,
    val city: String? = null,
    val bannerUrl: String? = null,
    val sourceUrl: String? = null,
    val wikiTitle: String? = null,
    val card: List<CardItem> = emptyList(),
    val cardSource: String? = null,
    val orderConfirmed: Boolean = false,
    val watchUrl: String? = null,
) {
    /** Short, all-caps title for the weekly brands (RAW, SMACKDOWN, NXT). */
    val shortTitle: String
        get() = when (brand) {
            // The name is ignored here, so a RAW event named "Monday Night RAW" still shows "RAW".
            Brand.RAW -> "RAW"
            Brand.SMACKDOWN -> "SMACKDOWN"
            Brand.NXT -> "NXT"
            else -> name // Other brands keep the event name.
        }
}
