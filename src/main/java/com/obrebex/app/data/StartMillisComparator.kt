/*
 * Orders events by startMillis, smallest first, through compareValues.
 */
package com.obrebex.app.data

class StartMillisComparator : Comparator<WweEvent> {
    override fun compare(
        first: WweEvent,
        second: WweEvent,
    ): Int = compareValues(first.startMillis, second.startMillis)
}
