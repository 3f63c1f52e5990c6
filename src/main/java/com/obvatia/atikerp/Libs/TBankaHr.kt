package com.obvatia.atikerp.Libs

/**
 * Every property has a default, so TBankaHr() gives an empty record: Int fields start at -1 rather
 * than 0, amounts at 0.0, and borcAlacak at '-'. As a data class, equals, hashCode and copy cover
 * all of these fields.
 */
data class TBankaHr(

    // ID ve temel bilgiler
    var recCleared: Boolean = true,
    var belgeNo: String = "",
    var bankaBelgeTipi: String = "",
    var referansNo: String = "",
    var dekontNo: String = "",
    var bankaHesapKodu: String = "",

    // CARI BAGLANTI
    var tarih: String = "",
    var cmbk_Kodu: String = "",
    var cmbk_Isim: String = "",

    // GC ve tutar Bilgileri
    var gcKod: String = "",
    var borcAlacak: Char = '-',
    var tutar: Double = 0.0,
    var doviz_Tutar: Double = 0.0,
    var doviz_Kur: Double = 0.0,
    var banka_Miktar: Double = 0.0,
    var bankahr_RecNo: Int = -1,

    // Tarihler ve Açıklamalar
    var efektif_Tarih: String = "",
    var valor_Tarihi: String = "",
    var KAYIT_ACIKLAMA: String = "",
    var PLASIYERKODU: String = "",
    var PROJEKODU: String = "",
    var bankaYEVMIYE_ACIKLAMA: String = "",

    // Referans Bilgileri
    var referansTipi: String = "",
    var referansKod: String = "",
    var evrakNo: String = "",

    // Modül ve Kontrol Bilgileri
    var MODUL_RECNO: Int = -1,
    var raporKontrolKodu: Int = -1,
    var MODUL_TBL: String = "",
    var modul_Kod: String = "",
    var KAYIT_BELGE_TURU: Int = -1,
    var KAYIT_ODEME_SEKLI: Int = -1,
    var KAYIT_BELGE_TURU_DIGER: String = "",
    var MUHFISNUM: String = "",
    var subeKodu: Int = -1
)
