/*
 * Mutable group record: code, description, and a number that defaults to -1.
 */
package com.obvatia.atikerp.adapters

data class HizliFaturaGrup(
    var kod: String = "",
    var aciklama: String = "",
    var kodSiraNo: Int = -1
)
