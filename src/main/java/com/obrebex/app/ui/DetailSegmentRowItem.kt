/*
 * Adapts a lazy-list item callback to SegmentRow, drawing the indexed CardItem with the shared
 * accent and renders map.
 */
package com.obrebex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.obrebex.app.data.CardItem

internal class DetailSegmentRowItem(
    private val items: List<CardItem>,
    private val accent: Color,
    private val renders: Map<String, String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val seg = items[index]
        SegmentRow(seg, accent, renders)
    }
}
