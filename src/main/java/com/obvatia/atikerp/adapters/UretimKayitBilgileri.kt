/*
 * Holds one production record, with every field, amount included, kept as text.
 */
package com.obvatia.atikerp.adapters

data class UretimKayitBilgileri(
    var sira: String = "",
    var tarih: String = "",
    var barkod: String = "",
    var miktar: String = "",
    var aciklama: String = "",
    var recNo: String = ""
)
