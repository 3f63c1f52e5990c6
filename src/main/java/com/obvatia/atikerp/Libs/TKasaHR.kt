package com.obvatia.atikerp.Libs

/**
 * Every field is a mutable var with a default, so an empty instance starts with blank strings, 0.0
 * amounts and -1 in every Int field. Equality and hashCode cover all fields, so changing one
 * alters both.
 */
data class TKasaHR(
    var RecCleared:Boolean=true,

    var KasaKodu:String="",
    var GcKod:String="",
    var BelgeNo:String="",
    var IlkBelgeNo:String="",
    var BelgeTipi:String="", //BT
    var CmTur:String="",
    var CmKod:String="",
    var CmIsim:String="",

    var Tarih:String="",
    var VALOR_TARIHI:String="",

    var Kasa_Aciklama:String="",
    var KasaYevmiye_Aciklama:String="",

    var PLASIYERKODU:String="",
    var PROJEKODU:String="",

    var KasaBtString2:String="",
    var KasaFaturaNo:String="",

    var Tutar:Double=0.0,
    var Doviz_Kur:Double=0.0,
    var Doviz_Tutar:Double=0.0,
    var Kasa_Miktar:Double=0.0,

    var MODUL_RECNO:Int=-1,
    var MODUL_TBL:String="",
    var MODUL_KOD:String="",

    var Odeme_Tipi:Int=-1,
    var RaporKontrolKodu:Int=-1, // -1

    var Kasahr_RecNo:Int=-1,
    var CariyeIslensin:Boolean=false,

    var EvrakNo:String="",
    var KAYIT_BELGE_TURU:Int=-1,
    var KAYIT_ODEME_SEKLI:Int=-1,
    var KAYIT_BELGE_TURU_DIGER:String="",
    var MUHFISNUM:String="",

    var TRANSFER_SUBE_KODU:Int=-1,
    var SubeKodu:Int=-1
)
