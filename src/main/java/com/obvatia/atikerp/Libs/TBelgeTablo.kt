package com.obvatia.atikerp.Libs

/**
 * All four names default to empty strings; equality compares all four.
 */
data class TBelgeTablo(
    var Rec_USTBILGI_TABLO: String = "",
    var Rec_KALEMBILGI_TABLO: String = "",
    var Rec_USTBILGI_VIEW: String = "",
    var Rec_KALEMBILGI_VIEW: String = ""
)
