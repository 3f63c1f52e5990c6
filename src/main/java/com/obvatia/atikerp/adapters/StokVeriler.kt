/*
 * Holds one stock row as plain strings, every field defaulting to empty text.
 */
package com.obvatia.atikerp.adapters

data class StokVeriler (
    var recNo: String = "",
    var barkod: String = "",
    var stokAdi: String = "",
    var stokKodu : String = "",
    var stokBelgeMiktar: String = "",
    var stokYuklemeMiktar : String = "",
    var stokKalanMiktar: String = "",
    var stokDurum: String = ""
)
