/*
 * Key selector that returns null for every CardItem, including null input.
 */
package com.obrebex.app.ui

import com.obrebex.app.data.CardItem

internal object DetailItemNullKey : (CardItem?) -> Nothing? {
    override fun invoke(item: CardItem?): Nothing? {
        return null
    }
}
