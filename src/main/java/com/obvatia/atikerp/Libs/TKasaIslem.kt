/*
 * Mutable record of two Int, two Char and three String fields; defaults of -1, '-' and empty text
 * allow construction without arguments.
 */
package com.obvatia.atikerp.Libs

data class TKasaIslem (
     var rec_ISLEM_BELGE_TIPI : Int = -1,
     var rec_SIRA : Int = -1,                 // sýra
     var rec_ISLEM_ADI : String = "",
     var rec_ISLEM_MODUL_KODU: Char = '-',
     var rec_ISLEM_CALISMA_TIPI: Char = '-',
     var rec_ISLEM_ACIKLAMA : String = "",
     var rec_YEVMIYE_TANIMI : String = ""
)
