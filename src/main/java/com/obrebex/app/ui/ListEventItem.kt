/*
 * Renders the WweEvent at a lazy-list index as an EventCard with the same now value; a click calls
 * onOpen with that event.
 */
package com.obrebex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obrebex.app.data.WweEvent

internal class ListEventItem(
    private val items: List<WweEvent>,
    private val now: Long,
    private val onOpen: (WweEvent) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val event = items[index]
        EventCard(event, now) { onOpen(event) }
    }
}
