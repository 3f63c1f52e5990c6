/*
 * Data holder of seven mutable fields: Int fields default to -1, Char fields to '-', and strings
 * to empty.
 */
package com.obvatia.atikerp.Libs

data class TBankaIslem (
    var rec_ISLEM_BELGE_TIPI : Int = -1,
    var rec_SIRA : Int = -1,
    var rec_ISLEM_ADI : String = "",
    var rec_ISLEM_MODUL_KODU : Char = '-',
    var rec_ISLEM_CALISMA_TIPI : Char = '-',
    var rec_ISLEM_ACIKLAMA : String = "",
    var rec_YEVMIYE_TANIMI : String = ""
)
