/*
 * Holds one stock entry as a mutable data class with all-string fields, an integer recNo
 * defaulting to -1, and an optional Android Bitmap defaulting to null.
 */
package com.obvatia.atikerp.adapters

import android.graphics.Bitmap

/**
 * As a data class, equals, hashCode and copy use every constructor field; copy shares the same
 * Bitmap object.
 */
data class StokKarti(
    var stokKodu:String="",
    var stokAdi:String="",
    var stokBirim:String="",
    var stokFiyat1:String="",
    var stokFiyat2:String="",
    var stokFiyat3:String="",
    var stokFiyat4:String="",
    var stokFiyat5:String="",
    var stokAFiyat1:String="",
    var stokAFiyat2:String="",
    var stokAFiyat3:String="",
    var stokAFiyat4:String="",
    var stokAFiyat5:String="",
    var stokGiren:String="",
    var stokCikan:String="",
    var stokBakiye:String="",
    var stokBas:String="",
    var recNo:Int=-1,
    var stokBitmap:String="",
    var bitmap: Bitmap?=null
)
