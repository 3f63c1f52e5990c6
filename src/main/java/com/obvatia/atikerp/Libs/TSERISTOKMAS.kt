/*
 * Holds one record of sixteen mutable fields, and every field has a default, so an instance can be
 * built with no arguments and filled in later.
 */
package com.obvatia.atikerp.Libs

/**
 * As a data class, equals, hashCode, toString and copy all use every one of the sixteen fields.
 */
data class TSERISTOKMAS
(
    var Rec_STOK_KODU: String = "", // StokKod
    var Rec_Belge_No: String = "",
    var Rec_GCKOD: String = "",
    var Rec_TARIH: String = "",
    var REC_GARANTI_BITIS: String = "",
    var Rec_DEPO_KODU: Int = 0,
    var Rec_ILK_REC_NO: Int = 0,
    var Rec_BELGE_TIPI: Int = 0,
    var Rec_BELGE_SINIF_KODU: Int = 0,
    var Rec_SERI_TAKIP: Int = 0,
    var Rec_AlanSube: Int = 0,
    var Rec_AlanDepo: Int = 0,
    var Rec_FATURA_TIPI: Int = 0,
    var Rec_BAGLANTI_BELGE_NO: String = "",
    var Rec_CARI_KOD: String = "",
    var Rec_StokMiktar: Double = 0.0
)
