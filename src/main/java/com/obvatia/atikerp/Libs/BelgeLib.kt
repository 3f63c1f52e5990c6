/*
 * Reads the company-wide "GENEL" parameter group and per-document "FAT<type>" groups into shared
 * parameter objects, then builds document numbers and chooses the tables for each document type.
 * Each reader loads a group through ParamGenelAyar and takes values with ValueByParam; a flag is
 * true only when its value converts to 'E', and any exception is swallowed after the query is
 * closed. EvrakNumarasiOlustur reads the numbering row for the active branch in
 * appInfo.appSube_Kodu, so that branch must be set first. It saves the result as "EVRAK_NUMARASI",
 * overwriting any earlier number.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.ParamGenelAyar
import com.obvatia.bitekmobil.StrToChar
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appInfo

/**
 * These module-level holders are shared by all callers. FATURA_BELGE_TIPI starts at 0, which
 * BelgeTabloInfo maps to the invoice tables.
 */
var genelPrm = TGenelParam()
var FATURA_BELGE_TIPI: Int = 0
var ASFatPrm = TFatParam()

/**
 * Fills the given object from the "GENEL" parameter group; fields are assigned in place, not
 * returned.
 */
fun GenelParamOku(xGenelPrm: com.obvatia.atikerp.Libs.TGenelParam) {
    val co = BtQuery()
    var cGenelParam: BtQuery = co

    try {
        // Values are read from co, while the query returned here is what finally closes; if this
        // call throws, co itself is closed.
        cGenelParam = ParamGenelAyar(co, "GENEL")

        // 'H' is the fallback passed to StrToChar, so a flag is true only when the stored value
        // yields 'E'.
        xGenelPrm.rec_PROJE_UYGULAMASI              = StrToChar(co.ValueByParam("PROJE_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_DOVIZ_UYGULAMASI              = StrToChar(co.ValueByParam("DOVIZ_UYGULAMASI").AsString(), 'H') == 'E'
        // Kept as a raw character rather than a boolean, so callers compare the letter themselves.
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
        // True only when both this flag and TESLIM_BAGLANTI_UYGULAMASI are 'E', so it relies on
        // the assignment made earlier in this function.
        xGenelPrm.rec_TESLIM_BAGLANTI_TUTAR_TAKIP   = (StrToChar(co.ValueByParam("TESLIM_BAGLANTI_TUTAR_TAKIP").AsString(), 'H') == 'E') && xGenelPrm.rec_TESLIM_BAGLANTI_UYGULAMASI
        xGenelPrm.rec_ECZANE_UYGULAMASI             = StrToChar(co.ValueByParam("ECZANE_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_OPTIK_UYGULAMASI              = StrToChar(co.ValueByParam("OPTIK_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_ECZADEPOSU_UYGULAMASI         = StrToChar(co.ValueByParam("ECZADEPOSU_UYGULAMASI").AsString(), 'H') == 'E'
        xGenelPrm.rec_ITS_ENTEGRE_MI                = StrToChar(co.ValueByParam("ITS_ENTEGRE_MI").AsString(), 'H') == 'E'
        // These three warehouse link flags are set to false no matter what the parameters hold.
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
        // If a read throws, fields assigned before the failure keep their new values, later ones
        // keep their old values, and the error is dropped.
        cGenelParam.Close()
    }
}

// FAT<belgeTipi> parametre grubunu xFatPrm'e okur
fun FatBelgeParamOku(xFatPrm: TFatParam, belgeTipi: Int) {
    // The group name is built from the type, e.g. 21 reads "FAT21"; q is replaced by the query
    // ParamGenelAyar returns.
    var q = BtQuery()
    try {
        q = ParamGenelAyar(q, "FAT$belgeTipi")
        xFatPrm.Rec_BELGE_TIPI = belgeTipi
        xFatPrm.Rec_OTOMATIK_NUMARA = StrToChar(q.ValueByParam("OTOMATIK_NUMARA").AsString(), 'H') == 'E'
        xFatPrm.Rec_NUMARA_BOY = q.ValueByParam("NUMARA_BOY").AsInteger()
        xFatPrm.Rec_ModulSeri = q.ValueByParam("MODUL_SERI").AsString()
        xFatPrm.Rec_FIYAT_YERI = StrToChar(q.ValueByParam("FIYAT_YERI").AsString(), 'S')
        xFatPrm.Rec_FIYAT_KODU = q.ValueByParam("FIYAT_KODU").AsInteger()
        // A price code of 0 or below, e.g. -3, becomes 1.
        if (xFatPrm.Rec_FIYAT_KODU <= 0) xFatPrm.Rec_FIYAT_KODU = 1
        xFatPrm.Rec_MIKTAR_ONDALIK = q.ValueByParam("MIKTAR_ONDALIK").AsInteger()
    } catch (e: Exception) {
    } finally {
        // Closing happens on both the normal path and the exception path; a failed read leaves
        // later fields unchanged.
        q.Close()
    }
}

// Belge tipinin evrak numarasını TBLFATBELGENUMSB'den üretir ve "EVRAK_NUMARASI" olarak saklar; sonraki=false ise son numara
fun EvrakNumarasiOlustur(belgeTipi: Int, sonraki: Boolean, otomatikNumara: Boolean, numaraBoy: Int) {
    // Stays empty when numbering is not automatic or no row matches, and that empty value is still
    // saved.
    var evrakNo = ""
    if (otomatikNumara) {
        val q = BtQuery()
        // One numbering row per document type and branch, taken from the active appSube_Kodu.
        q.SQL.text = "SELECT FATIRS_SERI, FATIRS_SONNO, FATIRSIP_NO FROM TBLFATBELGENUMSB WHERE FATIRSIP = $belgeTipi AND SUBE_KODU = ${appInfo.appSube_Kodu}"
        q.Open()
        if (q.Found()) {
            val seri = q.FieldByName("FATIRS_SERI").AsString()
            // With sonraki false the stored FATIRSIP_NO is returned. Otherwise FATIRS_SONNO plus
            // one is used, a non-numeric value counting as 0: for series "AB", SONNO "41" and
            // numaraBoy 10, "42" goes to BasinaEkle with 8 and '0' and is appended to "AB".
            evrakNo = if (!sonraki) q.FieldByName("FATIRSIP_NO").AsString()
            else seri + BasinaEkle("" + ((q.FieldByName("FATIRS_SONNO").AsString().toIntOrNull() ?: 0) + 1), numaraBoy - seri.length, '0')
        }
        q.Close()
    }
    // Saved on every call, replacing the previous number even with an empty string.
    VeriKaydetString(evrakNo, "EVRAK_NUMARASI")
}

// Belge tipinin üst bilgi / kalem tabloları
fun BelgeTabloInfo(xModul: Int, belgeTipi: Int): TBelgeTablo = when (belgeTipi) {
    // Types 21 and 22 use the order tables and 31 and 32 the offer tables; every other type,
    // including 0, falls to the invoice and stock tables.
    21, 22 -> TBelgeTablo("TBLSIPARSB", "TBLSIPARHR")
    31, 32 -> TBelgeTablo("TBLTEKLIFSB", "TBLTEKLIFHR")
    else -> TBelgeTablo("TBLFATSB", "TBLSTOKHR")
}
