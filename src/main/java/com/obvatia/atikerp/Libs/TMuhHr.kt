package com.obvatia.atikerp.Libs

/**
 * Every field has a default, so a blank record needs no arguments; unset Ints hold -1 and
 * BorcAlacak holds '-'. Fields are var, so equals and hashCode change after mutation.
 */
data class TMuhHr (
    var RecCleared:Boolean = true,
    var BelgeTipi:String = "",
    var BelgeNo:String = "",
    var HesapKodu:String ="",
    var Tarih:String = "",
    var EvrakNo:String = "",
    var BorcAlacak:Char = '-',
    var SubeKodu:Int = -1,
    var Tutar:Double = 0.0,
    var GCMIK:Double = 0.0,
    var Dov_Tut:Double = 0.0,
    var Dov_Tip:Int = 0,
    var BELGE_TARIH:String = "",
    var Kayit_Aciklama:String = "",
    var YEVMIYEACIKLAMA:String = "",
    var PLASIYERKODU:String = "",
    var PROJEKODU:String = "",
    var Modul_Kod:String = "",
    var MODUL_RECNO:Int = -1,
    var MODUL_TBL:String = "",
    var FaturaMi:String = "",
    var FATURA_TIPI:Int = -1,
    var MhHrKod:String = "",
    var MhHrIsim:String = "",
    var Rec_KontrolKodu:Int = -1,
    var Rec_GelirGider_DetayKodu:String = "",
    var KAYIT_BELGE_TURU:Int = -1,
    var KAYIT_ODEME_SEKLI:Int = -1,
    var KAYIT_BELGE_TURU_DIGER:String = "",
    var BT_STRING_1:String = "",
    var MUHFISNUM:String = ""
)
