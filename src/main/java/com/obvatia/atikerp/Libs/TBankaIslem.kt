package com.obvatia.atikerp.Libs

/**
 * Numeric fields default to -1 and character fields to '-', not zero or blank.
 */
data class TBankaIslem (
    var Rec_ISLEM_BELGE_TIPI : Int = -1,
    var Rec_SIRA : Int = -1,
    var Rec_ISLEM_ADI : String = "",
    var Rec_ISLEM_MODUL_KODU : Char = '-',
    var Rec_ISLEM_CALISMA_TIPI : Char = '-',
    var Rec_ISLEM_ACIKLAMA : String = "",
    var Rec_YEVMIYE_TANIMI : String = ""
)
