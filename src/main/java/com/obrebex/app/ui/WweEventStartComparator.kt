/*
 * Sorts events by start time, earliest first.
 */
package com.obrebex.app.ui

import com.obrebex.app.data.WweEvent

class WweEventStartComparator : Comparator<WweEvent> {
    override fun compare(a: WweEvent, b: WweEvent): Int =
        compareValues(a.startMillis, b.startMillis)
}
