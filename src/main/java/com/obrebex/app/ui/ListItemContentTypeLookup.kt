/*
 * Maps a lazy-list index to the content type of the WweEvent at that index.
 */
package com.obrebex.app.ui

import com.obrebex.app.data.WweEvent

internal class ListItemContentTypeLookup(
    private val contentType: (WweEvent) -> Any?,
    private val items: List<WweEvent>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
