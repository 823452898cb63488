/*
 * Function object returning null for any argument, including null itself.
 */
package com.obrebex.app.ui

object DetailItemsNull5 : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
