/*
 * Orders indices by their distance from the middle of all.
 */
package com.obrebex.app.ui

import kotlin.math.abs

// Distancia de un índice al centro de la lista
internal class RendersLayerDistanceComparator<T>(
        private val all: List<T>,
) : Comparator<Int> {
/**
 * For five items the middle is 2.0, so index 0 sorts before 2; ties give zero.
 */
override fun compare(a: Int, b: Int): Int {
        // orden descendente: los más lejanos al centro primero
        return compareValues(
            abs(b - (all.size - 1) / 2.0f),
            abs(a - (all.size - 1) / 2.0f),
        )
    }
}
