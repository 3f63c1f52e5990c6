package com.obvatia.atikerp.Libs

/**
 * Every flag defaults to false, so a no-argument instance has all flags off.
 */
data class TLisansKayit(
        var Rec_SatisveSatinAlmaYonetimi: Boolean = false,
        var Rec_FinansYonetimi: Boolean = false,
        var Rec_DepoYonetimi: Boolean = false,
        var Rec_CRM: Boolean = false,
        var Rec_PlasiyerAnket: Boolean = false,
        var Rec_Fason: Boolean = false)
