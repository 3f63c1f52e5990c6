/*
 * Groups ten mutable settings (eight flags, one Double, one String) into one value object that
 * callers read and overwrite field by field.
 */
package com.obvatia.atikerp.Libs

/**
 * Every parameter has a default, so TKasaParam() builds with no arguments; equals and copy cover
 * all ten fields.
 */
data class TKasaParam(
        var rec_KDV_UYGULAMASI: Boolean = false,
        var rec_MIKTAR_SORULSUN: Boolean = false,
        var rec_REFERANS_SORULSUN: Boolean = false,
        var rec_EKSI_BAKIYEDE_ISLEM_DURSUN: Boolean = false,
        var rec_CARI_CIKIS_AYLIK_UST_SINIR: Double = 0.0,
        var rec_PLASIYER_SORULSUN_MU: Boolean = false,
        var rec_ONERILECEK_DOVIZ_TURU: String = "",
        var rec_BELGEDE_DOVIZKUR_DEGISIRMI: Boolean = false,
        var rec_KULGRUP_KASA_GIZLE: Boolean = false,
        var rec_PASIF_KILIT_OLAN_KARTGIZLE: Boolean = false)
