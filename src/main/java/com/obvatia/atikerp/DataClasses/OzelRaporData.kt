package com.obvatia.atikerp.DataClasses

/**
 * Every field defaults to an empty string, so a no-argument instance is possible; equals and
 * hashCode cover all fourteen mutable fields.
 */
data class OzelRaporData(
    var raporBaslik :  String = "" , // Rapor adı
    var raporNo : String = "" , // Rapor sıra #
    var grupKodu : String = "", // Rapor Grup Kodu
    var altGrupKodu: String = "" , // Rapor Alt Grup Kodu
    var dataSQL: String = "" , // Rapor Sorgusu
    var groupByText: String = "" , // Gruplama Kulonları
    var sahaBaslik: String = "" ,
    var grafikYapi: String = ""  ,
    var filtreSahalar: String = ""  ,
    var aciklamalar: String = "" ,
    var raporParamKod: String = "" ,
    var raporLinkRaporlar: String = "" ,
    var raporGosterim: String = ""  ,
    var sTable: String = ""
){

}
