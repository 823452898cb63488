/*
 * Function object returning null whatever argument it receives.
 */
package com.obrebex.app.ui

object DetailItemsNull17 : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
