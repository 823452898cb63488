/*
 * Serializable record of names with optional team; absent team or champion decode to null and
 * false.
 */
package com.obrebex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Side(
    val names: List<String>,
    val team: String? = null,
    val champion: Boolean = false,
)
