/*
 * Stock item fields, all kept as strings; the added quantity starts as comma-decimal "0,00".
 */
package com.obvatia.atikerp.adapters

data class StokBilgiler(
    var recNo: String = "",
    var stokBarkod: String = "",
    var stokAdi: String = "",
    var stokKodu: String = "",
    var stokBelgeMiktar: String = "",
    var stokEklenenMiktar: String = "0,00",
    var stokKalanMiktar: String = ""
)
