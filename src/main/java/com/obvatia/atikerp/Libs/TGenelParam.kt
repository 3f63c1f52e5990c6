package com.obvatia.atikerp.Libs

/**
 * Every field has a default, so TGenelParam() builds with all Boolean flags false and
 * rec_PLASIYER_UYGULAMASI set to '-'. That field alone is a Char, so it can hold more than two
 * states; compare it by character, not as true/false. Being a data class, equals, hashCode and
 * copy cover every field, and since all are var, changing one alters hashCode.
 */
data class TGenelParam (
    var rec_PLASIYER_UYGULAMASI : Char = '-' ,
    var rec_DOVIZ_UYGULAMASI : Boolean = false,

    var rec_PROJE_UYGULAMASI : Boolean =false,
    var rec_STOK_GARANTI_TAKIP_UYGULAMASI : Boolean =false,

    var rec_INDIRILECEK_KDV_UYGULAMASI : Boolean =false,
    var rec_TESLIM_BAGLANTI_UYGULAMASI : Boolean =false,
    var rec_TESLIM_BAGLANTI_CARIBAZINDA : Boolean =false,

    var rec_TESLIM_BAGLANTI_YURTDISI_ORTAK: Boolean =false,
    var rec_TESLIM_BAGLANTI_TUTAR_TAKIP : Boolean =false,
    var rec_ECZANE_UYGULAMASI: Boolean =false,

    var rec_OPTIK_UYGULAMASI: Boolean=false,
    var rec_PERAKENDE_UYGULAMASI : Boolean=false,
    var rec_ECZADEPOSU_UYGULAMASI : Boolean=false,

    var rec_ITS_ENTEGRE_MI : Boolean=false,
    var rec_DEPO_UYGULAMASI : Boolean=false,
    var rec_DEPO_PROJEYE_BAGLIMI: Boolean=false,

    var rec_DINAMIK_STOK_VARMI: Boolean=false,

    var rec_DINAMIK_STOK_ASORTI_VARMI: Boolean=false,
    var rec_DAT_ONAY_FIYAT_GIZLE: Boolean=false,
    var rec_SITE_YONETIM_UYGULAMASI: Boolean=false,


    var rec_KONTROL_RAPOR_KODU_SORULSUN : Boolean=false,
    var rec_TEVKIFAT_UYGULAMASI_VARMI: Boolean=false,
    var rec_DEPO_BELGEYE_BAGLIMI : Boolean=false,

    var rec_DEPO_KULLANICIYA_BAGLIMI: Boolean=false,
    var rec_CARI_ODEME_PLANLAMA_SISTEMI: Boolean=false,
    var rec_FIRMA_TATIL_TAKVIM_UYGULAMASI: Boolean=false,
    var rec_SURELI_EVRAK_GIRIS_KONTROL: Boolean=false,
    var rec_OTOMOTIV_UYGULAMASI: Boolean=false,
    var rec_GRUP_SIRKET_UYGULAMASI: Boolean=false,

    var rec_CIZIM_ENTEGRASYONU: Boolean=false,
    var rec_TEKNIKSERVIS_UYGULAMASI: Boolean=false,

    var rec_OTV_UYGULAMASI_VARMI: Boolean=false,
    var rec_OIV_UYGULAMASI_VARMI: Boolean=false,
    var rec_SUBE_TEDARIK_ZINCIRI_UYGULAMASI: Boolean=false,
    var rec_MUSTAHSIL_UYGULAMASI: Boolean=false,
    var rec_GV_STOPAJ_UYGULAMASI: Boolean=false,
    var rec_BELGE_FIYAT_FARKI_UYGULAMASI: Boolean=false,
    var rec_DEPO_HUCRE_UYGULAMASI: Boolean=false,
    var rec_BELGE_OZELDURUM_UYGULAMASI: Boolean=false,
    var rec_CARI_HAREKET_SUBELERE_ACIK: Boolean=false,
    var rec_STOK_SERI_TAKIP_UYGULAMASI: Boolean=false,
    var rec_CARI_EFATURA_UYGULAMASI : Boolean=false
)
