/*
 * Fixed set of brand values, which kotlinx serialization encodes by constant name.
 */
package com.obrebex.app.data

import kotlinx.serialization.Serializable

@Serializable
enum class Brand {
    RAW,
    SMACKDOWN,
    NXT,
    PLE,
    NXT_PLE,
    SPECIAL
}
