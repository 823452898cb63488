/*
 * Maps a list position to the caller's key for the CardItem there; position must be in range.
 */
package com.obrebex.app.ui

import com.obrebex.app.data.CardItem

class DetailItemsKey10(private val key: (CardItem) -> Any, private val items: List<CardItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
