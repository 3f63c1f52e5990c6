/*
 * Holds one record's text, amount and code fields in mutable properties with no behaviour of its
 * own, so an instance can be built empty and filled in field by field.
 */
package com.obvatia.atikerp.Libs

/**
 * All fields are constructor vars, so the generated equals, hashCode and copy cover each one;
 * every Int defaults to -1, every String to empty, every Double to 0.0.
 */
data class TKasaHR(
    var recCleared:Boolean=true,

    var kasaKodu:String="",
    var gcKod:String="",
    var belgeNo:String="",
    var ilkBelgeNo:String="",
    var belgeTipi:String="", //BT
    var cmTur:String="",
    var cmKod:String="",
    var cmIsim:String="",

    var tarih:String="",
    var VALOR_TARIHI:String="",

    var kasa_Aciklama:String="",
    var kasaYevmiye_Aciklama:String="",

    var PLASIYERKODU:String="",
    var PROJEKODU:String="",

    var kasaBtString2:String="",
    var kasaFaturaNo:String="",

    var tutar:Double=0.0,
    var doviz_Kur:Double=0.0,
    var doviz_Tutar:Double=0.0,
    var kasa_Miktar:Double=0.0,

    var MODUL_RECNO:Int=-1,
    var MODUL_TBL:String="",
    var MODUL_KOD:String="",

    var odeme_Tipi:Int=-1,
    var raporKontrolKodu:Int=-1, // -1

    var kasahr_RecNo:Int=-1,
    var cariyeIslensin:Boolean=false,

    var evrakNo:String="",
    var KAYIT_BELGE_TURU:Int=-1,
    var KAYIT_ODEME_SEKLI:Int=-1,
    var KAYIT_BELGE_TURU_DIGER:String="",
    var MUHFISNUM:String="",

    var TRANSFER_SUBE_KODU:Int=-1,
    var subeKodu:Int=-1
)
