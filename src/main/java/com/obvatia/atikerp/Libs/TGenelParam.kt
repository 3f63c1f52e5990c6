package com.obvatia.atikerp.Libs

/**
 * Every field has a default, so TGenelParam() builds with all Boolean flags false and
 * Rec_PLASIYER_UYGULAMASI set to '-'. That field alone is a Char, so it can hold more than two
 * states; compare it by character, not as true/false. Being a data class, equals, hashCode and
 * copy cover every field, and since all are var, changing one alters hashCode.
 */
data class TGenelParam (
    var Rec_PLASIYER_UYGULAMASI : Char = '-' ,
    var Rec_DOVIZ_UYGULAMASI : Boolean = false,

    var Rec_PROJE_UYGULAMASI : Boolean =false,
    var Rec_STOK_GARANTI_TAKIP_UYGULAMASI : Boolean =false,

    var Rec_INDIRILECEK_KDV_UYGULAMASI : Boolean =false,
    var Rec_TESLIM_BAGLANTI_UYGULAMASI : Boolean =false,
    var Rec_TESLIM_BAGLANTI_CARIBAZINDA : Boolean =false,

    var Rec_TESLIM_BAGLANTI_YURTDISI_ORTAK: Boolean =false,
    var Rec_TESLIM_BAGLANTI_TUTAR_TAKIP : Boolean =false,
    var Rec_ECZANE_UYGULAMASI: Boolean =false,

    var Rec_OPTIK_UYGULAMASI: Boolean=false,
    var Rec_PERAKENDE_UYGULAMASI : Boolean=false,
    var Rec_ECZADEPOSU_UYGULAMASI : Boolean=false,

    var Rec_ITS_ENTEGRE_MI : Boolean=false,
    var Rec_DEPO_UYGULAMASI : Boolean=false,
    var Rec_DEPO_PROJEYE_BAGLIMI: Boolean=false,

    var Rec_DINAMIK_STOK_VARMI: Boolean=false,

    var Rec_DINAMIK_STOK_ASORTI_VARMI: Boolean=false,
    var Rec_DAT_ONAY_FIYAT_GIZLE: Boolean=false,
    var Rec_SITE_YONETIM_UYGULAMASI: Boolean=false,


    var Rec_KONTROL_RAPOR_KODU_SORULSUN : Boolean=false,
    var Rec_TEVKIFAT_UYGULAMASI_VARMI: Boolean=false,
    var Rec_DEPO_BELGEYE_BAGLIMI : Boolean=false,

    var Rec_DEPO_KULLANICIYA_BAGLIMI: Boolean=false,
    var Rec_CARI_ODEME_PLANLAMA_SISTEMI: Boolean=false,
    var Rec_FIRMA_TATIL_TAKVIM_UYGULAMASI: Boolean=false,
    var Rec_SURELI_EVRAK_GIRIS_KONTROL: Boolean=false,
    var Rec_OTOMOTIV_UYGULAMASI: Boolean=false,
    var Rec_GRUP_SIRKET_UYGULAMASI: Boolean=false,

    var Rec_CIZIM_ENTEGRASYONU: Boolean=false,
    var Rec_TEKNIKSERVIS_UYGULAMASI: Boolean=false,

    var Rec_OTV_UYGULAMASI_VARMI: Boolean=false,
    var Rec_OIV_UYGULAMASI_VARMI: Boolean=false,
    var Rec_SUBE_TEDARIK_ZINCIRI_UYGULAMASI: Boolean=false,
    var Rec_MUSTAHSIL_UYGULAMASI: Boolean=false,
    var Rec_GV_STOPAJ_UYGULAMASI: Boolean=false,
    var Rec_BELGE_FIYAT_FARKI_UYGULAMASI: Boolean=false,
    var Rec_DEPO_HUCRE_UYGULAMASI: Boolean=false,
    var Rec_BELGE_OZELDURUM_UYGULAMASI: Boolean=false,
    var Rec_CARI_HAREKET_SUBELERE_ACIK: Boolean=false,
    var Rec_STOK_SERI_TAKIP_UYGULAMASI: Boolean=false,
    var Rec_CARI_EFATURA_UYGULAMASI : Boolean=false
)
