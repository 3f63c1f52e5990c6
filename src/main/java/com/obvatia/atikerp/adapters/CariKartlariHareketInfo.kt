/*
 * One movement row held as display-ready strings, each defaulting to empty. bindItems does not
 * show belgeTipi or belgeNo.
 */
package com.obvatia.atikerp.adapters

data class CariKartlariHareketInfo(
    var evrakNo:String="",
    var tarih:String="",
    var islemAdi:String="",
    var kayitAciklama:String="",
    var belgeTutar:String="",
    var hrBakiye:String="",
    var baBaslik:String="",
    var belgeTipi:String="",
    var belgeNo:String="",
)
