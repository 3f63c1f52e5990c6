/*
 * Holds a title, stock name and quantity as strings, all defaulting to empty.
 */
package com.obvatia.atikerp.adapters

data class BarkodluUretimHareketKayitlari(
    var baslik: String = "",
    var stokAdi: String = "",
    var miktar: String = ""

)
