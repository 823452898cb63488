/*
 * Function object that ignores its argument and always returns null.
 */
package com.obrebex.app.ui

object DetailItemsNull1 : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
