/*
 * Orders WweEvent values by their startMillis, in the natural ascending order of that value.
 */
package com.obrebex.app.data

private class StartMillisComparator1 : Comparator<WweEvent> {
    override fun compare(o1: WweEvent, o2: WweEvent): Int = compareBy<WweEvent> { it.startMillis }.compare(o1, o2)
}
