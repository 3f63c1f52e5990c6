/*
 * Holds one record's mutable fields with defaults, so an empty instance can be filled later; recNo
 * starts at -1.
 */
package com.obvatia.atikerp.crm

data class TCRMNot (
    var crmNo         : String = "",
    var musteriAd     : String = "",
    var musteriSoyad  : String = "",
    var tarihSaat     : String = "",
    var crmNot        : String = "",
    var aday          : Boolean = false,
    var kayitBanaAit  : Boolean = false,
    var recNo         : Int = -1
)
