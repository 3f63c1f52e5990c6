/*
 * Holds eight text fields, each mutable and defaulting to an empty string, so an instance can be
 * built without arguments.
 */
package com.obvatia.atikerp.adapters

data class fasonStokBilgileri(
    var stokKodu : String="",
    var stokAdi : String="",
    var birimMiktar : String="",
    var gonderilecekMiktar : String="",
    var olcu_Birimi_Kodu : String="",
    var stokTipi : String="",
    var receteKoduRecID : String="",
    var receteHrRecID : String=""
)
