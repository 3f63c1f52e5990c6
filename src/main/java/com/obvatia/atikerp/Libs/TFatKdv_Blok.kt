/*
 * Holds seven mutable Double amounts, each defaulting to 0.0, so a new instance starts as an
 * all-zero block.
 */
package com.obvatia.atikerp.Libs

data class TFatKdv_Blok (
    var Rec_Kdv_Detay_Tutar : Double = 0.0,
    var Rec_KDV_MATRAH : Double = 0.0,
    var Rec_KDV_TUTAR : Double = 0.0,
    var Rec_KDV_DOV_MATRAH : Double = 0.0,
    var Rec_KDV_DOV_TUTAR : Double = 0.0,
    var Rec_OIV_MATRAH : Double = 0.0,
    var Rec_OIV_TUTAR : Double = 0.0
)
