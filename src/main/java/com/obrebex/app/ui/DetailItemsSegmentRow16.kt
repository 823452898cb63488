/*
 * Lazy-list item renderer that fetches the CardItem at an index and draws it with SegmentRow,
 * passing the shared accent color and renders map; unlike the match renderers, it passes no
 * finished flag.
 */
package com.obrebex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.obrebex.app.data.CardItem

class DetailItemsSegmentRow16(private val items: List<CardItem>, private val accent: Color, private val renders: Map<String, String>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        SegmentRow(
            item = item,
            accent = accent,
            renders = renders
        )
    }
}
