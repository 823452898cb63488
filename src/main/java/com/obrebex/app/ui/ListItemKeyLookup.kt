/*
 * Maps a lazy-list index to the key the selector gives for that WweEvent.
 */
package com.obrebex.app.ui

import com.obrebex.app.data.WweEvent

internal class ListItemKeyLookup(
    private val key: (WweEvent) -> Any,
    private val items: List<WweEvent>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
