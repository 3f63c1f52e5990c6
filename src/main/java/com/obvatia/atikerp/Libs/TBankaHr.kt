package com.obvatia.atikerp.Libs

/**
 * Every property has a default, so TBankaHr() gives an empty record: Int fields start at -1 rather
 * than 0, amounts at 0.0, and BorcAlacak at '-'. As a data class, equals, hashCode and copy cover
 * all of these fields.
 */
data class TBankaHr(

    // ID ve temel bilgiler
    var RecCleared: Boolean = true,
    var BelgeNo: String = "",
    var BankaBelgeTipi: String = "",
    var ReferansNo: String = "",
    var DekontNo: String = "",
    var BankaHesapKodu: String = "",

    // CARI BAGLANTI
    var Tarih: String = "",
    var Cmbk_Kodu: String = "",
    var Cmbk_Isim: String = "",

    // GC ve Tutar Bilgileri
    var GcKod: String = "",
    var BorcAlacak: Char = '-',
    var Tutar: Double = 0.0,
    var Doviz_Tutar: Double = 0.0,
    var Doviz_Kur: Double = 0.0,
    var Banka_Miktar: Double = 0.0,
    var Bankahr_RecNo: Int = -1,

    // Tarihler ve Açıklamalar
    var Efektif_Tarih: String = "",
    var Valor_Tarihi: String = "",
    var KAYIT_ACIKLAMA: String = "",
    var PLASIYERKODU: String = "",
    var PROJEKODU: String = "",
    var BankaYEVMIYE_ACIKLAMA: String = "",

    // Referans Bilgileri
    var ReferansTipi: String = "",
    var ReferansKod: String = "",
    var EvrakNo: String = "",

    // Modül ve Kontrol Bilgileri
    var MODUL_RECNO: Int = -1,
    var RaporKontrolKodu: Int = -1,
    var MODUL_TBL: String = "",
    var Modul_Kod: String = "",
    var KAYIT_BELGE_TURU: Int = -1,
    var KAYIT_ODEME_SEKLI: Int = -1,
    var KAYIT_BELGE_TURU_DIGER: String = "",
    var MUHFISNUM: String = "",
    var SubeKodu: Int = -1
)
