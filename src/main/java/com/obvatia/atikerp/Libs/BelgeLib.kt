package com.obvatia.atikerp.Libs

import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.ParamGenelAyar
import com.obvatia.bitekmobil.StrToChar

var GenelPrm = TGenelParam()

/**
 * Fills xGenelPrm from the GENEL parameter group. Each flag is true only when StrToChar yields
 * 'E'; any other character, including the 'H' passed as its second argument, gives false.
 */
fun GenelParamOku(xGenelPrm: com.obvatia.atikerp.Libs.TGenelParam) {
    val co = BtQuery()
    // cGenelParam starts as co, so the finally block has a query to close even if ParamGenelAyar
    // throws.
    var cGenelParam: BtQuery = co

    // An exception ends the assignments at that point and is swallowed. Fields already set keep
    // their new values; the rest keep what they held before.
    try {
        cGenelParam = ParamGenelAyar(co, "GENEL")

        // Values are read from co; the return of ParamGenelAyar is used only for Close.
        xGenelPrm.rec_PROJE_UYGULAMASI              = StrToChar(co.ValueByParam("PROJE_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_DOVIZ_UYGULAMASI              = StrToChar(co.ValueByParam("DOVIZ_UYGULAMASI").AsString(), 'H') == 'E'
        // Kept as a Char rather than a Boolean, so a stored character other than 'E' or 'H' is
        // preserved.
        xGenelPrm.rec_PLASIYER_UYGULAMASI           = StrToChar(co.ValueByParam("PLASIYER_UYGULAMASI").AsString(), 'H')
        xGenelPrm.rec_DINAMIK_STOK_VARMI            = StrToChar(co.ValueByParam("DINAMIK_STOK_VARMI").AsString(), 'H') == 'E'
        xGenelPrm.rec_DINAMIK_STOK_ASORTI_VARMI     = StrToChar(co.ValueByParam("DINAMIK_STOK_ASORTI_VARMI").AsString(), 'H') == 'E'
        xGenelPrm.rec_PERAKENDE_UYGULAMASI          = StrToChar(co.ValueByParam("PERAKENDE_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_DEPO_UYGULAMASI               = StrToChar(co.ValueByParam("DEPO_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_DEPO_HUCRE_UYGULAMASI         = StrToChar(co.ValueByParam("DEPO_HUCRE_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_DAT_ONAY_FIYAT_GIZLE          = StrToChar(co.ValueByParam("DAT_ONAY_FIYAT_GIZLE").AsString(), 'H') == 'E'
        xGenelPrm.rec_TESLIM_BAGLANTI_UYGULAMASI    = StrToChar(co.ValueByParam("TESLIM_BAGLANTI_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_TESLIM_BAGLANTI_CARIBAZINDA   = StrToChar(co.ValueByParam("TESLIM_BAGLANTI_CARIBAZINDA").AsString(), 'H') == 'E'
        xGenelPrm.rec_TESLIM_BAGLANTI_YURTDISI_ORTAK= StrToChar(co.ValueByParam("TESLIM_BAGLANTI_YURTDISI_ORTAK").AsString(), 'H') == 'E'
        // This is true only when TESLIM_BAGLANTI_UYGULAMASI is also on, so it must stay after the
        // line that sets that flag.
        xGenelPrm.rec_TESLIM_BAGLANTI_TUTAR_TAKIP   = (StrToChar(co.ValueByParam("TESLIM_BAGLANTI_TUTAR_TAKIP").AsString(), 'H') == 'E') && xGenelPrm.rec_TESLIM_BAGLANTI_UYGULAMASI
        xGenelPrm.rec_ECZANE_UYGULAMASI             = StrToChar(co.ValueByParam("ECZANE_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_OPTIK_UYGULAMASI              = StrToChar(co.ValueByParam("OPTIK_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_ECZADEPOSU_UYGULAMASI         = StrToChar(co.ValueByParam("ECZADEPOSU_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_ITS_ENTEGRE_MI                = StrToChar(co.ValueByParam("ITS_ENTEGRE_MI").AsString(), 'H') == 'E'
        // These three depot flags are always false, whatever the stored parameters say.
        xGenelPrm.rec_DEPO_PROJEYE_BAGLIMI          = false
        xGenelPrm.rec_DEPO_BELGEYE_BAGLIMI          = false
        xGenelPrm.rec_DEPO_KULLANICIYA_BAGLIMI      = false
        xGenelPrm.rec_SITE_YONETIM_UYGULAMASI       = StrToChar(co.ValueByParam("SITE_YONETIM_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_STOK_GARANTI_TAKIP_UYGULAMASI = StrToChar(co.ValueByParam("STOK_GARANTI_TAKIP_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_INDIRILECEK_KDV_UYGULAMASI    = StrToChar(co.ValueByParam("INDIRILECEK_KDV_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_KONTROL_RAPOR_KODU_SORULSUN   = StrToChar(co.ValueByParam("KONTROL_RAPOR_KODU_SORULSUN").AsString(), 'H') == 'E'
        xGenelPrm.rec_TEVKIFAT_UYGULAMASI_VARMI     = StrToChar(co.ValueByParam("TEVKIFAT_UYGULAMASI_VARMI").AsString(), 'H') == 'E'
        xGenelPrm.rec_OTV_UYGULAMASI_VARMI          = StrToChar(co.ValueByParam("OTV_UYGULAMASI_VARMI").AsString(), 'H') == 'E'
        xGenelPrm.rec_OIV_UYGULAMASI_VARMI          = StrToChar(co.ValueByParam("OIV_UYGULAMASI_VARMI").AsString(), 'H') == 'E'
        xGenelPrm.rec_CARI_ODEME_PLANLAMA_SISTEMI   = StrToChar(co.ValueByParam("CARI_ODEME_PLANLAMA_SISTEMI").AsString(), 'H') == 'E'
        xGenelPrm.rec_FIRMA_TATIL_TAKVIM_UYGULAMASI = StrToChar(co.ValueByParam("FIRMA_TATIL_TAKVIM_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_OTOMOTIV_UYGULAMASI           = StrToChar(co.ValueByParam("OTOMOTIV_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_GRUP_SIRKET_UYGULAMASI        = StrToChar(co.ValueByParam("GRUP_SIRKET_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_SURELI_EVRAK_GIRIS_KONTROL    = StrToChar(co.ValueByParam("SURELI_EVRAK_GIRIS_KONTROL").AsString(), 'H') == 'E'
        xGenelPrm.rec_CIZIM_ENTEGRASYONU            = StrToChar(co.ValueByParam("CIZIM_ENTEGRASYONU").AsString(), 'H') == 'E'
        xGenelPrm.rec_TEKNIKSERVIS_UYGULAMASI       = StrToChar(co.ValueByParam("TEKNIKSERVIS_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_SUBE_TEDARIK_ZINCIRI_UYGULAMASI = StrToChar(co.ValueByParam("SUBE_TEDARIK_ZINCIRI_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_MUSTAHSIL_UYGULAMASI          = StrToChar(co.ValueByParam("MUSTAHSIL_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_GV_STOPAJ_UYGULAMASI          = StrToChar(co.ValueByParam("GV_STOPAJ_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_BELGE_FIYAT_FARKI_UYGULAMASI  = StrToChar(co.ValueByParam("BELGE_FIYAT_FARKI_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_BELGE_OZELDURUM_UYGULAMASI    = StrToChar(co.ValueByParam("BELGE_OZELDURUM_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_CARI_HAREKET_SUBELERE_ACIK    = StrToChar(co.ValueByParam("CARI_HAREKET_SUBELERE_ACIK").AsString(), 'H') == 'E'
        xGenelPrm.rec_STOK_SERI_TAKIP_UYGULAMASI    = StrToChar(co.ValueByParam("STOK_SERI_TAKIP_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_CARI_EFATURA_UYGULAMASI       = StrToChar(co.ValueByParam("CARI_EFATURA_UYGULAMASI").AsString(), 'H') == 'E'

    } catch (e: Exception) {
    } finally {
        // Runs on both the normal and the failing path.
        cGenelParam.Close()
    }
}
