/*
 * Plain data holder of two strings; both defaults allow construction without arguments.
 */
package com.obvatia.atikerp.Libs

data class SirketSubeBilgi (
    var subeAdi : String = "",
    var subeKodu : String = ""
)
