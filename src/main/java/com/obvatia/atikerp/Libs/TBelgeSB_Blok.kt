/*
 * Mutable record of one document's keys and two text bodies; every field has a default, so it can
 * be built with no arguments.
 */
package com.obvatia.atikerp.Libs

data class TBelgeSB_Blok(
    var Rec_Belge_No : String = "",
    var Rec_BELGE_TIPI : Int = 0,
    var Rec_CARI_KOD : String = "",
    var Rec_Sube_Kodu : Int = 0,
    var Rec_GCKOD : Char = '-',
    var Rec_BelgeHR : String = "",
    var Rec_BelgeSB : String = ""
)
