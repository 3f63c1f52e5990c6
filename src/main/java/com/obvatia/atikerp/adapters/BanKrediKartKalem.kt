/*
 * Holds one credit card transaction row as plain strings, each defaulting to empty, for
 * BanKrediKartKalemAdapter to show as a list row.
 */
package com.obvatia.atikerp.adapters

data class BanKrediKartKalem(
    var bankaHesapKodu: String = "",
    var bankaHesapIsim: String = "",
    var islem: String = "",
    var gc: String = "",
    var cariAdi: String = "",
    var cariKodu: String = "",
    var kayitTipi: String = "",
    var cekilenTutar: String = "",
    var hareketTutar: String = "",
    var taksit: String = "",
    var firmaKK: String = "",
    var kartTuru: String = "",
    var recNo: String = ""
)
