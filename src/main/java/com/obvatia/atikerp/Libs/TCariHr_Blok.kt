package com.obvatia.atikerp.Libs

/**
 * TCariHr_Blok: Cari hareket satırı.
 */
data class TCariHr_Blok(
        var Rec_CARI_KOD: String = "",
        var Rec_Sube_Kodu: Int = 0,
        var Rec_ODEME_TIPI: Double = 0.0,
        var Rec_REC_NO: Int = 0,
        var Rec_TAKIP_TARIHI: String = "",
        var Rec_ODEME_VADE: String = "",
        var Rec_BELGE_TIPI: Int = 0,
        var Rec_Belge_No: String = "",
        var Rec_Evrak_No: String = "",
        var Rec_BORC: Double = 0.0,
        var Rec_ALACAK: Double = 0.0,
        var Rec_KAPATILAN_TUTAR: Double = 0.0,
        var Rec_ODEME_ACIKLAMA: String = "",
        var Rec_DOVIZ_TIPI: Double = 0.0,
        var Rec_DOVIZ_TUTAR: Double = 0.0,
        var Rec_ISLEM: Char = '-'
)
