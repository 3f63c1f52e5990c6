/*
 * Holds the four company details filled by firmaBilgiQuery, each defaulting to an empty string.
 */
package com.obvatia.atikerp.Libs

data class FirmaBilgileri(
    var unvan:String = "",
    var telefon:String = "",
    var webSite:String = "",
    var adres:String = ""
)
