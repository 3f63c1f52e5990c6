/*
 * Records six mutable Boolean flags in one value object, each false until set.
 */
package com.obvatia.atikerp.Libs

/**
 * Defaults allow construction with no arguments.
 */
data class TLisansKayit(
        var rec_SatisveSatinAlmaYonetimi: Boolean = false,
        var rec_FinansYonetimi: Boolean = false,
        var rec_DepoYonetimi: Boolean = false,
        var rec_CRM: Boolean = false,
        var rec_PlasiyerAnket: Boolean = false,
        var rec_Fason: Boolean = false)
