/*
 * Mutable record of six text fields defaulting to empty and an aday flag defaulting to false;
 * data-class equality compares all seven.
 */
package com.obvatia.atikerp.crm

data class TCRMMusteriAday(
    var crmNo: String = "",
    var musteriAd: String = "",
    var musteriSoyad: String = "",
    var sonZiyaret: String = "",
    var ziyaret: String = "",
    var ziyaretPlAd: String = "",
    var aday: Boolean = false,
)
