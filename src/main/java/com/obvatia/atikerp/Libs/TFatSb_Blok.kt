/*
 * A mutable record holds one block of values: money totals, counts, flags, text fields and a
 * nested list of TFatKdv_Blok entries. It has no behaviour of its own, so callers fill and read
 * its properties directly. Nothing here computes or checks them, so any agreement between related
 * totals must be kept by the code that writes them.
 */
package com.obvatia.atikerp.Libs

import java.util.ArrayList

/**
 * Every property is a var with a default, so TFatSb_Blok() builds an instance with empty strings,
 * zeros and false. The KDV_DIZ default makes a new ArrayList on each constructor call, so
 * instances don't share a list unless one is passed in. As a data class, equals, hashCode and
 * toString cover all properties, including the list contents. copy() is shallow, so a copy holds
 * the same KDV_DIZ list object, and adding to it changes both. The vars feed hashCode, so changing
 * an instance held in a HashSet or used as a HashMap key makes it unfindable. Date fields are
 * plain Strings, and their format is never checked.
 */
data class TFatSb_Blok(
    var Rec_Cari_Kodu_RECID: Int = 0,
    var Rec_Fatura_Aciklama: String = "",
    var Rec_Sube_Kodu: Int = 0,
    var Rec_BELGESB_RECNO: Int = 0,
    var Rec_BelgeSinifKodu: Int = 0,
    var Rec_BelgeTipi: Int = 0,
    var Rec_Belge_No: String = "",
    var Rec_Evrak_No: String = "",
    var Rec_Evrak_No_Seri: String = "",
    var Rec_CariyeIsle: Boolean = false,
    var Rec_KalemEkle: Boolean = false,
    var Rec_O_FATISK1: Double = 0.0,
    var Rec_O_FATISK2: Double = 0.0,
    var Rec_O_FATISK3: Double = 0.0,
    var Rec_T_FATISK1: Double = 0.0,
    var Rec_T_FATISK2: Double = 0.0,
    var Rec_T_FATISK3: Double = 0.0,
    var Rec_KDV_DAHILMI: String = "",
    var Rec_DOVIZ_TIPI: Int = 0,
    var Rec_KUR_DEGERI: Double = 0.0,

    var Rec_TARIH: String = "",
    var Rec_VADE_TARIHI: String = "",
    var Rec_VADE_GUNU: Double = 0.0,
    var Rec_KalemAdet: Int = 0,
    var Rec_Stok_Adet: Int = 0,
    var Rec_TeslimCari_Kod: String = "",

    var Rec_SATIRISK_TUTAR: Double = 0.0,
    var Rec_ARA_TOPLAM: Double = 0.0,
    var Rec_MALFISK_TUTAR: Double = 0.0,
    var Rec_MALFISK_MIK: Double = 0.0,
    var Rec_BRUT_TOPLAM: Double = 0.0,
    var Rec_TOPLAM_MIKTAR: Double = 0.0,
    var Rec_BELGE_KDV_TUTARI: Double = 0.0,
    var Rec_BELGE_OIV_TUTARI: Double = 0.0,
    var Rec_BELGE_OTV_TUTARI: Double = 0.0,
    var Rec_GENEL_TOPLAM: Double = 0.0,
    var Rec_DOVIZ_BRUT_TOPLAM: Double = 0.0,
    var Rec_DOVIZ_ARA_TOPLAM: Double = 0.0,
    var Rec_DOVIZ_GENEL_TOPLAM: Double = 0.0,
    var Rec_DOVIZ_BELGE_KDV_TUTARI: Double = 0.0,
    var Rec_ILK_BELGE_NO: String = "",
    var Rec_ILK_BELGE_TIPI: Int = 0,

    var Rec_Kalem_GenelToplam: Double = 0.0,
    var Rec_Kalem_Yuvarlama_Fark: Double = 0.0,

    var Rec_BELGE_TEVKIFATLIMI: Boolean = false,
    var Rec_BELGE_TEVKIF_EDILEN_KDV: Double = 0.0,
    var Rec_BELGE_TAHSIL_EDILEN_KDV: Double = 0.0,
    var Rec_DOVIZ_BELGE_TEVKIF_EDILEN_KDV: Double = 0.0,
    var Rec_DOVIZ_BELGE_TAHSIL_EDILEN_KDV: Double = 0.0,
    var Rec_VEREN_DEPO: Int = 0,
    var Rec_ALAN_DEPO: Int = 0,
    var Rec_BELGE_DURUM: String = "",
    var Rec_KONTROL_KODU: String = "",

    var Rec_PROJE_KODU: String = "",
    var REC_KDVDAHILDE_ISKONTO_MATRAHTAN: Boolean = false,
    var Rec_BELGE_TEVKIFAT_PAY: Double = 0.0,
    var Rec_BELGE_TEVKIFAT_PAYDA: Double = 0.0,
    var KDV_DIZ: ArrayList<TFatKdv_Blok> = ArrayList(),

    var Rec_Iskonto_DovizFiyattan: Boolean = false,
    var Rec_OIV_HESAPLA: Boolean = false,
    var Rec_OTV_HESAPLA: Boolean = false,
    var Rec_CevrimMiktarOlsun: Boolean = false,
    var REC_SATIR_ISK_TOPLAM1: Double = 0.0,
    var REC_SATIR_ISK_TOPLAM2: Double = 0.0,
    var REC_SATIR_ISK_TOPLAM3: Double = 0.0,
    var REC_SATIR_ISK_TOPLAM4: Double = 0.0,

    var REC_MALFISK_SONRADAN: Boolean = false,
    var Rec_MIKTAR_ONDALIK: Int = 0,
    var Rec_FIYAT_ONDALIK: Int = 0,
    var Rec_DOV_KUR_ONDALIK: Int = 0,
    var Rec_DOV_FIYAT_ONDALIK: Int = 0,
    var Rec_ISKONTO_ONDALIK: Int = 0,
    var Rec_ORAN_ONDALIK: Int = 0,
    var Rec_GV_STOPAJ_HESAPLA: Boolean = false,
    var Rec_BELGE_STOPAJ_TUTARI: Double = 0.0,
    var Rec_STOK_DETAY_KODU: String = "",
    var Rec_VEREN_HUCRE: Int = 0,
    var Rec_ALAN_HUCRE: Int = 0,

    var Rec_KDV_ILAVE_UYGULAMASI: Boolean = false,
    var Rec_KDV_ILAVE1: Double = 0.0,
    var Rec_KDV_ILAVE2: Double = 0.0,
    var Rec_KDV_ILAVE3: Double = 0.0,
    var Rec_KDV_ILAVE4: Double = 0.0,
    var Rec_KDV_ILAVE5: Double = 0.0,
    var Rec_TESLIM_TARIHI: String = ""
)
