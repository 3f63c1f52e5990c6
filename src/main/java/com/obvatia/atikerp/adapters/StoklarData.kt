/*
 * Holds a stock name and code, both empty by default.
 */
package com.obvatia.atikerp.adapters

data class StoklarData(
    var stokAdi: String = "",
    var stokKodu: String = ""

)
