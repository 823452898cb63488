/*
 * Key selector that returns null for every WweEvent, including null input.
 */
package com.obrebex.app.ui

import com.obrebex.app.data.WweEvent

internal object ListItemNullKey : (WweEvent?) -> Nothing? {
    override fun invoke(item: WweEvent?): Nothing? {
        return null
    }
}
