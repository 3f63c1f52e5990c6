package com.obvatia.atikerp.Libs

/**
 * Every field defaults to false, 0.0 or an empty string, so a no-argument instance has every
 * option off; equals and copy cover all fields.
 */
data class TKasaParam(
        var Rec_KDV_UYGULAMASI: Boolean = false,
        var Rec_MIKTAR_SORULSUN: Boolean = false,
        var Rec_REFERANS_SORULSUN: Boolean = false,
        var Rec_EKSI_BAKIYEDE_ISLEM_DURSUN: Boolean = false,
        var Rec_CARI_CIKIS_AYLIK_UST_SINIR: Double = 0.0,
        var Rec_PLASIYER_SORULSUN_MU: Boolean = false,
        var Rec_ONERILECEK_DOVIZ_TURU: String = "",
        var Rec_BELGEDE_DOVIZKUR_DEGISIRMI: Boolean = false,
        var Rec_KULGRUP_KASA_GIZLE: Boolean = false,
        var Rec_PASIF_KILIT_OLAN_KARTGIZLE: Boolean = false)
