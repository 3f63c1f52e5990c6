/*
 * Mutable data holder whose fields all default to false, empty or zero, so callers can create it
 * empty and fill it later.
 */
package com.obvatia.atikerp.Libs

public data class KayitAktar(
    var kayitOlustuMu: Boolean = false,
    var belgeNo: String = "",
    var evrakNo: String = "",
    var belgeSBREcNo: Int = 0,
    var masModul: String = "",
    var evrakNoSeri: String = "",
    var belgeTip: String = "",
    var cariRecNo: Int = 0,
    var depoKodu: Int = 0,
    var stokKoduRecIDler: String = ""
)
