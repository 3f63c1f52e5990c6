package com.obvatia.atikerp.Libs

/**
 * Numbers default to -1, one-character codes to '-', and text fields to empty.
 */
data class TKasaIslem (
     var Rec_ISLEM_BELGE_TIPI : Int = -1,
     var Rec_SIRA : Int = -1,                 // sýra
     var Rec_ISLEM_ADI : String = "",
     var Rec_ISLEM_MODUL_KODU: Char = '-',
     var Rec_ISLEM_CALISMA_TIPI: Char = '-',
     var Rec_ISLEM_ACIKLAMA : String = "",
     var Rec_YEVMIYE_TANIMI : String = ""
)
