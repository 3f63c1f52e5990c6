/*
 * Mutable data class whose fields all have defaults, so it can be built empty; recNo starts at -1.
 */
package com.obvatia.atikerp.adapters

import android.graphics.Bitmap

data class HizliFaturaStok(
    var stokKodu: String = "",
    var stokAdi: String = "",
    var barkod: String = "",
    var recNo: Int = -1,
    var stokKisaAdi: String = "",
    var stokAciklama: String = "",
    var fiyat: Double = 0.0,
    var bitmap : Bitmap? = null
)
