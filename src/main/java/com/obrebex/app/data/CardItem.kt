package com.obrebex.app.data

import kotlinx.serialization.Serializable

/**
 * One row on an event card.
 *
 * A row is either a plain entry (only [title] and optionally [detail]) or a
 * structured match or segment described by the remaining fields.
 */
@Serializable
data class CardItem(
    val title: String,
    val detail: String? = null,

    // ---- Structured shape ----
    val isMatch: Boolean = false,
    val sides: List<Side> = emptyList(),
    val format: String? = null,
    val stipulation: String? = null,
    val championship: String? = null,
    val sources: List<String> = emptyList(),
    val segment: String? = null,
    val topic: String? = null,

    // Result fields
    val winner: List<String>? = null,
    val method: String? = null,

    // Whether the match or segment took place.
    val completed: Boolean = false,

    // Additional rules applied on top of the stipulation.
    val rule: List<String>? = null,

)
