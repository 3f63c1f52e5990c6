/*
 * Holds one stock row for a terminal warehouse: barcode, name, code, quantities, change flag and
 * piece count.
 */
package com.obvatia.atikerp.adapters

data class TerminalDepoStokBilgi(
    var recNo: Int = 0,
    var barcode: String = "",
    var name: String = "",
    var code: String = "",
    var quantity: Float = 0.0f,
    var addQuantity: Float = 0.0F,
    var changed : Boolean = false,
    var piece : Int = 0
)
