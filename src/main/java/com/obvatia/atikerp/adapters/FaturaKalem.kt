/*
 * Holds one row's values as plain strings, all defaulting to empty; the adapter parses gcmik,
 * stokbf and tutar with BigDecimal, so those three need numeric text.
 */
package com.obvatia.atikerp.adapters

data class FaturaKalem(
    var stokKodu: String = "",
    var stokAdi: String = "",
    var gcmik: String = "",
    var stokbf: String = "",
    var tutar: String = "",
    var olcuBr: String = "",
    var iskTip1: String = "",
    var isk1: String = "",
    var iskTip2: String = "",
    var isk2: String = "",
    var iskTip3: String = "",
    var isk3: String = "",
    var iskTip4: String = "",
    var isk4: String = "",
    var gcAdet: String = "",
    var recNo: String = ""
)
