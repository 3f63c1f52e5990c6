package com.obvatia.atikerp.Libs

/**
 * Every property has a default, so TCahar_Keys() builds an empty record with '-' in the Char
 * fields. equals, hashCode and copy cover all fields, and since all are var, changing one changes
 * the hash.
 */
data class TCahar_Keys(   // Record structure declaration
    var Rec_FormBaslik: String="", // Belge Başlığı
    var Rec_CARI_KOD:String="",   // Cari Hesap
    var Rec_Belge_No:String="",  // belge numarası
    var Rec_BELGE_TIPI:String="",  // belge tipi
    var Rec_FAT_BELGETIPI:Int=0,   // Fatura tipi
    var Rec_Sube_Kodu:Int=0,           // sube kodu
    var Rec_Borc_Alacak:Char='-',  // borc/alacak mı alış veriş mi
    var Rec_ACIKLAMA:String="",     // açıklama
    var Rec_Ilk_Taksit_Tarihi:String="",  // belge ilk ödeme planı tarihi
    var Rec_Takip_Tarihi:String="",   // takip tarihi
    var Rec_GENEL_VADE_ODEME_TIPI:Double=0.0,
    var Rec_VADE_SAYISI:Double=0.0,
    var Rec_VADE_ARALIKLARI:Double=0.0,
    var Rec_PesinatTutar:Double=0.0,
    var Rec_ToplamTutar:Double=0.0,
    var Rec_ToplamAlisVeris:Double=0.0,
    var Rec_VADE_DEGISIRMI:Char='-',  // vade değişir mi
    var Rec_VADE_ODEME_TIPI_DEGISIRMI:Char='-', // vadeden ötürü ödeme tipi değişecekmi
    var Rec_ModulTbl:String="",
    var Rec_ModulRecNo:Int=0,
    var Rec_PROJE_KODU:String="",
    var Rec_PLASIYER_KODU:String=""
)
