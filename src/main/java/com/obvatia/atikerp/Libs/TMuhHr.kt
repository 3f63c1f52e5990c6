package com.obvatia.atikerp.Libs

/**
 * Every field has a default, so a blank record needs no arguments; unset Ints hold -1 and
 * borcAlacak holds '-'. Fields are var, so equals and hashCode change after mutation.
 */
data class TMuhHr (
    var recCleared:Boolean = true,
    var belgeTipi:String = "",
    var belgeNo:String = "",
    var hesapKodu:String ="",
    var tarih:String = "",
    var evrakNo:String = "",
    var borcAlacak:Char = '-',
    var subeKodu:Int = -1,
    var tutar:Double = 0.0,
    var GCMIK:Double = 0.0,
    var dov_Tut:Double = 0.0,
    var dov_Tip:Int = 0,
    var BELGE_TARIH:String = "",
    var kayit_Aciklama:String = "",
    var YEVMIYEACIKLAMA:String = "",
    var PLASIYERKODU:String = "",
    var PROJEKODU:String = "",
    var modul_Kod:String = "",
    var MODUL_RECNO:Int = -1,
    var MODUL_TBL:String = "",
    var faturaMi:String = "",
    var FATURA_TIPI:Int = -1,
    var mhHrKod:String = "",
    var mhHrIsim:String = "",
    var rec_KontrolKodu:Int = -1,
    var rec_GelirGider_DetayKodu:String = "",
    var KAYIT_BELGE_TURU:Int = -1,
    var KAYIT_ODEME_SEKLI:Int = -1,
    var KAYIT_BELGE_TURU_DIGER:String = "",
    var BT_STRING_1:String = "",
    var MUHFISNUM:String = ""
)
