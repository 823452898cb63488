/*
 * Holds slot sizes and per-round start offsets and derives slot centers from them.
 */
package com.obrebex.app.ui

import androidx.compose.ui.unit.Dp

class RLayout(
    val itemW: Dp,
    val itemH: Dp,
    val step: Dp,
    val starts: List<Dp>,
) {
    /** Centros en X por ronda y por posición: inicio de la ronda + paso por posición + medio elemento. */
    fun centers(all: List<List<*>>): List<List<Dp>> =
        all.indices.map { r -> all[r].indices.map { s -> starts[r] + step * s + itemW / 2 } }
}
