/*
 * Holds mutable settings for one module's record entry: a set of boolean switches that default to
 * false and several string codes that default to empty.
 */
package com.obvatia.atikerp.Libs

/**
 * As a data class it gets equality, copy and toString from these fields, and since every field is
 * var, any holder can change them in place.
 */
data class TModKayitParam(
    var REC_DOVIZ_UYGULAMASI: Boolean=false,
    var REC_KDV_UYGULAMASI: Boolean=false,
    var REC_DAGITIM_KODU_SORULSUN: Boolean=false,
    var REC_MIKTAR_SORULSUN: Boolean=false,
    var REC_REFERANS_SORULSUN: Boolean=false,
    var REC_VALOR_SORULSUN: Boolean=false,
    var REC_PLASIYER_SORULSUN_MU: Boolean=false,
    var REC_STOK_BORC_BELGE_TIPI: String="",
    var REC_STOK_ALACAK_BELGE_TIPI: String="",
    var REC_MODUL_BELGE_TURU_SOR: Boolean=false,
    var REC_EKSIK_BELGEDEN_CIKISA_IZINVER: Boolean=false,
    var REC_STOK_YARDIMCI_MODUL_HESAP_SOR: Boolean=false,
    var REC_STOK_BORC_HESAP_KODU: String="",
    var REC_STOK_ALACAK_HESAP_KODU: String="",
    var REC_KAYIT_ACIKISLEMLER: String=""
)
