/*
 * Function object that ignores its input and always yields null.
 */
package com.obrebex.app.ui

object DetailItemsNull13 : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
