/*
 * Carries eight text fields as one mutable value, with equality and copy generated by the data
 * class.
 */
package com.obvatia.atikerp.adapters

/**
 * Every property defaults to an empty string, so a no-argument constructor call works.
 */
data class AnketBilgileri(
    var tarih : String="",
    var anketAdi: String = "",
    var cariAdi: String ="",
    var anketKodu: String="",
    var anketRecNo: String="",
    var cariRecNo: String="",
    var anketDurum: String="",
    var anketAciklama: String=""
)
