/*
 * Holds one record's settings in mutable fields; defaults of empty text or -1 mark values that
 * have not been set.
 */
package com.obvatia.atikerp.ozelEkran

/**
 * As a data class, equality and copy() cover all fifteen properties; gridSeciliAnahtar alone
 * defaults to the text "-1" rather than empty.
 */
data class OzelEkranData(
    var formNo: String = "",
    var formBaslik: String = "",
    var grupKodu: String = "",
    var formVersion: String = "",
    var ekranVeriKaynakTipi: String = "",
    var kulTabloIsmi: String = "",
    var ekranTablo: String = "",
    var ekranFormTipi: Int = -1,
    var ekranGridYeri: Int = -1,
    var cagirmaSekli: Int = -1,
    var kullanimaHazirMi: Int = -1,
    var mobileEklensinMi: Int = -1,
    var gridYeri: Int = -1,
    var anahtarSaha: String = "",
    var gridSeciliAnahtar: String = "-1"
)
