package com.obvatia.atikerp.Libs

/**
 * Because this is a data class, equals, hashCode and copy use every field, recCleared included,
 * and all fields are mutable. Changing one after storing the record in a hashed set or map breaks
 * lookups.
 */
data
/**
 * Every parameter has a default, so TStokHR() gives Int fields -1, Double fields 0.0, gCKOD '-',
 * and rec_KAYIT_TABLO "TBLSTOKHR".
 */
class TStokHR(
    var recCleared: Boolean = true,
    var stok_Kodu: String = "",
    var stok_Adi: String ="",
    var cari_Kod: String = "",
    var olcu_Br: String = "",
    var belge_No: String = "",
    var belge_Tipi: String = "",
    var tarih: String = "",
    var vade_Tarihi: String = "",
    var evrak_No: String = "",
    var satir_Aciklama: String ="",
    var plasiyer_Kodu: String ="",
    var proje_Kodu: String ="",
    var modul_Kod: String ="",
    var gCKOD: Char = '-',
    var kDV_Orani: Double = 0.0,
    var kDV_Tutar: Double = 0.0,
    var tutar: Double = 0.0,
    var miktar: Double = 0.0,
    var doviz_Tipi: Double = 0.0,
    var doviz_Tutar: Double = 0.0,
    var modul_RecNo: Double = 0.0,
    var depo_Kodu: Int = -1,
    var rec_Alan_Depo: Int = -1,
    var rec_Veren_Depo: Int = -1,
    var rec_AnaStokKoduRECID: Int = -1,
    var rec_IlkRecNo: Int = -1,
    var rec_SonRecNo: Int = -1,
    var rec_BELGESB_RECNO: Int = -1,
    var modul_TBL: String = "",
    var stokHR_RECNO: Int = -1,
    var rec_IS_EMRI_NO: String = "",
    var rec_KAYIT_ACIKLAMA: String = "",
    var rec_TESLIM_MIKTAR: Double = 0.0,
    var rec_ILK_BELGE_NO: String = "",
    var rec_ILK_KALEMNO: Int = -1,
    var rec_DETAY_TIP: Int = -1,
    var rec_STOK_NF: Double = 0.0,
    var subeKodu: Int = -1,
    var rec_STOK_DETAY_KODU: String = "",
    var rec_DEPO_HUCRE_NO: Int = -1,
    var rec_KAYIT_TABLO: String = "TBLSTOKHR"
  )
