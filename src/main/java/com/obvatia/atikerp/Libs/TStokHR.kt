package com.obvatia.atikerp.Libs

/**
 * Because this is a data class, equals, hashCode and copy use every field, RecCleared included,
 * and all fields are mutable. Changing one after storing the record in a hashed set or map breaks
 * lookups.
 */
data
/**
 * Every parameter has a default, so TStokHR() gives Int fields -1, Double fields 0.0, GCKOD '-',
 * and Rec_KAYIT_TABLO "TBLSTOKHR".
 */
class TStokHR(
    var RecCleared: Boolean = true,
    var Stok_Kodu: String = "",
    var Stok_Adi: String ="",
    var Cari_Kod: String = "",
    var Olcu_Br: String = "",
    var Belge_No: String = "",
    var Belge_Tipi: String = "",
    var Tarih: String = "",
    var Vade_Tarihi: String = "",
    var Evrak_No: String = "",
    var Satir_Aciklama: String ="",
    var Plasiyer_Kodu: String ="",
    var Proje_Kodu: String ="",
    var Modul_Kod: String ="",
    var GCKOD: Char = '-',
    var KDV_Orani: Double = 0.0,
    var KDV_Tutar: Double = 0.0,
    var Tutar: Double = 0.0,
    var Miktar: Double = 0.0,
    var Doviz_Tipi: Double = 0.0,
    var Doviz_Tutar: Double = 0.0,
    var Modul_RecNo: Double = 0.0,
    var Depo_Kodu: Int = -1,
    var Rec_Alan_Depo: Int = -1,
    var Rec_Veren_Depo: Int = -1,
    var Rec_AnaStokKoduRECID: Int = -1,
    var Rec_IlkRecNo: Int = -1,
    var Rec_SonRecNo: Int = -1,
    var Rec_BELGESB_RECNO: Int = -1,
    var Modul_TBL: String = "",
    var StokHR_RECNO: Int = -1,
    var Rec_IS_EMRI_NO: String = "",
    var Rec_KAYIT_ACIKLAMA: String = "",
    var Rec_TESLIM_MIKTAR: Double = 0.0,
    var Rec_ILK_BELGE_NO: String = "",
    var Rec_ILK_KALEMNO: Int = -1,
    var Rec_DETAY_TIP: Int = -1,
    var Rec_STOK_NF: Double = 0.0,
    var SubeKodu: Int = -1,
    var Rec_STOK_DETAY_KODU: String = "",
    var Rec_DEPO_HUCRE_NO: Int = -1,
    var Rec_KAYIT_TABLO: String = "TBLSTOKHR"
  )
