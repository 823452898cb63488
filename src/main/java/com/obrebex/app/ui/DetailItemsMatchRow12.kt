/*
 * Lazy-list item renderer that fetches the CardItem at an index and draws it with MatchRow,
 * sharing one accent color and renders map across every row.
 */
package com.obrebex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.obrebex.app.data.CardItem

class DetailItemsMatchRow12(private val items: List<CardItem>, private val accent: Color, private val renders: Map<String, String>, private val finished: Boolean) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        MatchRow(
            item = item,
            accent = accent,
            renders = renders,
            finished = finished
        )
    }
}
