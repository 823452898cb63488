/*
 * Maps a list position to the caller-supplied content type for the CardItem there, which may be
 * null.
 */
package com.obrebex.app.ui

import com.obrebex.app.data.CardItem

class DetailItemsContentType19(private val contentType: (CardItem) -> Any?, private val items: List<CardItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
