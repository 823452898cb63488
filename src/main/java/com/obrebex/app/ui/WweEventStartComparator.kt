/*
 * Sorts items by WweEvent start time, earliest first; any non-WweEvent item throws
 * ClassCastException.
 */
package com.obrebex.app.ui

import com.obrebex.app.data.WweEvent

class WweEventStartComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as WweEvent).startMillis, (b as WweEvent).startMillis)
}
