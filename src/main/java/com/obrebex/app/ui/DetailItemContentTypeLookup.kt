/*
 * Maps a lazy-list index to the content type of the CardItem at that index.
 */
package com.obrebex.app.ui

import com.obrebex.app.data.CardItem

internal class DetailItemContentTypeLookup(
    private val contentType: (CardItem) -> Any?,
    private val items: List<CardItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
