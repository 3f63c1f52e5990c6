/*
 * Holds one account row entirely as strings that default to empty, so amounts such as the balance
 * are kept as text and the adapter displays them unchanged.
 */
package com.obvatia.atikerp.adapters

/**
 * Every field is a var with a default, so an instance can be created empty and filled in field by
 * field.
 */
data class CariBilgileri(
    var cariRec: String = "",
    var cariAdi: String = "",
    var cariKodu: String = "",
    var cariAlacak: String = "",
    var cariBorc: String = "",
    var cariBakiye: String = "",
    var cariKisaAdi: String = "",
    var cariTip: String = "",
    var cariAdres: String = "",
    var cariUlke: String = "",
    var cariIl: String = "",
    var cariIlce: String = "",
    var cariTelefon: String = "",
    var altCariAdi: String = "",
    var altCariKodu: String = "",
    var altCariKartNo: String = "",
    var tv1: String = "",
    var tv2: String = "",
    var tv3: String = ""

)
