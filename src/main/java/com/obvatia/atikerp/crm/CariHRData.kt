/*
 * Holds seven mutable text fields, each defaulting to empty, so an instance can be built with no
 * arguments.
 */
package com.obvatia.atikerp.crm

data class CariHRData(
    var evrakNo:String = "",
    var tarih:String = "",
    var vTarih:String = "",
    var islem:String = "",
    var aciklama:String = "",
    var bakiye:String = "",
    var bakiye2:String = "",
)
