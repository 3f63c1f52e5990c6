/*
 * Mutable record for one stock item row; every field except the optional bitmap is a string that
 * defaults to empty, including four paired iskTip and isk fields.
 */
package com.obvatia.atikerp.adapters

import android.graphics.Bitmap

data class HizliFaturaKalem(
    var stokKodu: String = "",
    var stokAdi: String = "",
    var lblStokMikBf2: String = "",
    var stokKisaAdi: String = "",
    var gcmik: String = "",
    var stokbf: String = "",
    var tutar: String = "",
    var iskTip1: String = "",
    var isk1: String = "",
    var iskTip2: String = "",
    var isk2: String = "",
    var iskTip3: String = "",
    var isk3: String = "",
    var iskTip4: String = "",
    var isk4: String = "",
    var recNo: String = "",
    var bitmap: Bitmap? = null

)
