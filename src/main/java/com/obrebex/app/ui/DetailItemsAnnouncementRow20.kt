/*
 * Lazy-list item renderer that fetches the CardItem at an index and draws it with AnnouncementRow,
 * using only the shared accent color, with no renders map or finished flag.
 */
package com.obrebex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.obrebex.app.data.CardItem

class DetailItemsAnnouncementRow20(private val items: List<CardItem>, private val accent: Color) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        AnnouncementRow(
            item = item,
            accent = accent
        )
    }
}
