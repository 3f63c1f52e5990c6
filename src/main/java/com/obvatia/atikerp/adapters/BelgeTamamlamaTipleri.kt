/*
 * A name-and-code pair; BelgeTamamlamaTipleriAdapter displays only adi.
 */
package com.obvatia.atikerp.adapters

data class BelgeTamamlamaTipleri (
    var adi: String = "",
    var kodu: String = ""
)
