/*
 * Mutable record of six text fields defaulting to empty, two flags defaulting to false, and recNo
 * defaulting to -1.
 */
package com.obvatia.atikerp.crm

data class TCRMAjanda(
    var crmNo: String = "",
    var musteriAd: String = "",
    var musteriSoyad: String = "",
    var surecTipi: String = "",
    var tarihSaat: String = "",
    var aciklama: String = "",
    var aday: Boolean = false,
    var kayitBanaAit:Boolean = false,
    var recNo:Int = -1
)
