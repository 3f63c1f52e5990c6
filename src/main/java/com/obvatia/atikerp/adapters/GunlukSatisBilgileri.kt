/*
 * Pairs a title with an amount kept as text; both default to empty strings.
 */
package com.obvatia.atikerp.adapters

data class GunlukSatisBilgileri(
    var baslik: String = "",
    var tutar: String = ""
)
