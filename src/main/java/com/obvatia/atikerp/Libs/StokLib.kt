/*
 * Loads the stock module's settings into a TStokParam, writes or deletes one stock movement row,
 * looks up single stock card fields by stock code or record number, and prepares a stock lookup
 * button. StokParamOku fills the shared stokParam, or any TStokParam passed in, from the STOK
 * parameter set and from a separate ONLINE_STOK_REHBER row. DoStokRehber later reads
 * stokParam.onlineStokRehber, so the settings have to be loaded before a lookup button is
 * prepared. StokHrIsle finds an existing movement by document number and module link, then edits,
 * inserts or deletes it and reports the outcome as an Int. Stock codes, document numbers and
 * module table names placed inside quoted SQL literals go through sqlMetin, which doubles single
 * quotes.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.BitekTools.BitekBt
import com.obvatia.bitekmobil.*

val stokParam = TStokParam()

/**
 * Fills xStokPrm from the parameter set returned by ParamGenelAyar for "STOK", with one
 * ValueByParam lookup per field. It then applies fallbacks for zero or empty values and reads
 * ONLINE_STOK_REHBER from ATBLPROGPRMS for the current branch. Character settings come through
 * StrToChar, and most yes/no settings become Booleans by comparing that character with 'E'. Any
 * exception ends the reading silently: fields already set keep their new values, and the rest keep
 * whatever xStokPrm held before. The finally block closes the parameter query on every path.
 */
fun StokParamOku(xStokPrm: TStokParam) {
    // Starts as an empty query that ParamGenelAyar replaces. The finally block closes whichever
    // query the variable holds at that moment, so it is closed even if ParamGenelAyar itself
    // throws.
    var sStokPrmQ = BtQuery()

    try {
        // Every ValueByParam call below reads from the query returned here, so this assignment
        // must come before any field is read.
        sStokPrmQ = ParamGenelAyar(sStokPrmQ, "STOK")

        xStokPrm.rec_BARKOD_UYGULAMASI                           = StrToChar(sStokPrmQ.ValueByParam("BARKOD_UYGULAMASI").AsString(), 'H')
        xStokPrm.rec_OTOMATIK_KODLAMA                            = StrToChar(sStokPrmQ.ValueByParam("OTOMATIK_KODLAMA").AsString(), 'H')
        xStokPrm.rec_OTOMATIK_KODLAMA_UZUNLUK                    = sStokPrmQ.ValueByParam("OTOMATIK_KODLAMA_UZUNLUK").AsInteger()
        xStokPrm.rec_PROMOSYON_VARMI                             = StrToChar(sStokPrmQ.ValueByParam("PROMOSYON_VARMI").AsString(), 'H')
        xStokPrm.rec_FATURADA_KALEM_STOK_ADI                     = sStokPrmQ.ValueByParam("FATURADA_KALEM_STOK_ADI").AsString()
        xStokPrm.rec_KART_ACIKLAMA_BASLIK                        = sStokPrmQ.ValueByParam("KART_ACIKLAMA_BASLIK").AsString()
        xStokPrm.rec_TARTILI_UYGULAMASI                          = StrToChar(sStokPrmQ.ValueByParam("TARTILI_UYGULAMASI").AsString(), 'H')

        // The saved Boolean reflects the raw TARTILI_UYGULAMASI value, because it is stored before
        // the length and prefix check further down. That check can later turn the record field to
        // 'H' without updating what was saved. Example: a stored 'E' with TARTILI_KOD_UZUNLUK 0
        // saves true, yet the record ends with 'H'.
        if (xStokPrm.rec_TARTILI_UYGULAMASI == 'E')
            VeriKaydetBool(true, "TARTILI_UYGULAMASI")
        else
            VeriKaydetBool(false, "TARTILI_UYGULAMASI")
        xStokPrm.rec_TARTILI_KOD_UZUNLUK                         = sStokPrmQ.ValueByParam("TARTILI_KOD_UZUNLUK").AsInteger()
        xStokPrm.rec_TARTILI_BASLANGIC                           = sStokPrmQ.ValueByParam("TARTILI_BASLANGIC").AsString()
        xStokPrm.rec_TARTILI_CD                                  = StrToChar(sStokPrmQ.ValueByParam("TARTILI_CD").AsString(), 'H')
        // A divisor that is zero or negative falls back to 1000.0, so rec_TARTILI_BOLEN is always
        // positive after this step. Example: a stored 0 gives 1000.0, and a stored 100 stays
        // 100.0.
        if (sStokPrmQ.ValueByParam("TARTILI_BOLEN").AsFloat() > 0)
            xStokPrm.rec_TARTILI_BOLEN                               = sStokPrmQ.ValueByParam("TARTILI_BOLEN").AsFloat()
        else
            xStokPrm.rec_TARTILI_BOLEN = 1000.0

        // TARTILI handling stays on only when both a code length and a starting prefix are
        // configured. If either is missing, the field is forced to 'H' whatever the stored setting
        // said. The order matters because it needs the two values read just above.
        if ((xStokPrm.rec_TARTILI_KOD_UZUNLUK == 0) or (xStokPrm.rec_TARTILI_BASLANGIC.length == 0))
            xStokPrm.rec_TARTILI_UYGULAMASI = 'H'
        
        // ADETLI settings are read the same way as the TARTILI ones, but they get no length or
        // prefix check and no saved Boolean.
        xStokPrm.rec_ADETLI_UYGULAMASI                           = StrToChar(sStokPrmQ.ValueByParam("ADETLI_UYGULAMASI").AsString(), 'H')
        xStokPrm.rec_ADETLI_KOD_UZUNLUK                          = sStokPrmQ.ValueByParam("ADETLI_KOD_UZUNLUK").AsInteger()
        xStokPrm.rec_ADETLI_BASLANGIC                            = sStokPrmQ.ValueByParam("ADETLI_BASLANGIC").AsString()
        xStokPrm.rec_ADETLI_CD                                   = StrToChar(sStokPrmQ.ValueByParam("ADETLI_CD").AsString(), 'H')
        xStokPrm.rec_KULL_N1                                     = sStokPrmQ.ValueByParam("KULL_N1").AsString()
        xStokPrm.rec_KULL_N2                                     = sStokPrmQ.ValueByParam("KULL_N2").AsString()
        xStokPrm.rec_KULL_N3                                     = sStokPrmQ.ValueByParam("KULL_N3").AsString()
        xStokPrm.rec_KULL_N4                                     = sStokPrmQ.ValueByParam("KULL_N4").AsString()
        xStokPrm.rec_KULL_N5                                     = sStokPrmQ.ValueByParam("KULL_N5").AsString()
        xStokPrm.rec_KULL_S1                                     = sStokPrmQ.ValueByParam("KULL_S1").AsString()
        xStokPrm.rec_KULL_S2                                     = sStokPrmQ.ValueByParam("KULL_S2").AsString()
        xStokPrm.rec_KULL_S3                                     = sStokPrmQ.ValueByParam("KULL_S3").AsString()
        xStokPrm.rec_KULL_S4                                     = sStokPrmQ.ValueByParam("KULL_S4").AsString()
        xStokPrm.rec_KULL_S5                                     = sStokPrmQ.ValueByParam("KULL_S5").AsString()
        xStokPrm.rec_KULL_N6                                     = sStokPrmQ.ValueByParam("KULL_N6").AsString()
        xStokPrm.rec_KULL_N7                                     = sStokPrmQ.ValueByParam("KULL_N7").AsString()
        xStokPrm.rec_KULL_N8                                     = sStokPrmQ.ValueByParam("KULL_N8").AsString()
        xStokPrm.rec_KULL_N9                                     = sStokPrmQ.ValueByParam("KULL_N9").AsString()
        xStokPrm.rec_KULL_N10                                    = sStokPrmQ.ValueByParam("KULL_N10").AsString()
        xStokPrm.rec_KULL_S6                                     = sStokPrmQ.ValueByParam("KULL_S6").AsString()
        xStokPrm.rec_KULL_S7                                     = sStokPrmQ.ValueByParam("KULL_S7").AsString()
        xStokPrm.rec_KULL_S8                                     = sStokPrmQ.ValueByParam("KULL_S8").AsString()
        xStokPrm.rec_KULL_S9                                     = sStokPrmQ.ValueByParam("KULL_S9").AsString()
        xStokPrm.rec_KULL_S10                                    = sStokPrmQ.ValueByParam("KULL_S10").AsString()
        xStokPrm.rec_KULL_D1                                     = sStokPrmQ.ValueByParam("KULL_D1").AsString()
        xStokPrm.rec_ALIS_FIYAT1                                 = sStokPrmQ.ValueByParam("ALIS_FIYAT1").AsString()
        xStokPrm.rec_ALIS_FIYAT2                                 = sStokPrmQ.ValueByParam("ALIS_FIYAT2").AsString()
        xStokPrm.rec_ALIS_FIYAT3                                 = sStokPrmQ.ValueByParam("ALIS_FIYAT3").AsString()
        xStokPrm.rec_ALIS_FIYAT4                                 = sStokPrmQ.ValueByParam("ALIS_FIYAT4").AsString()
        xStokPrm.rec_ALIS_FIYAT5                                 = sStokPrmQ.ValueByParam("ALIS_FIYAT5").AsString()
        xStokPrm.rec_SATIS_FIYAT1                                = sStokPrmQ.ValueByParam("SATIS_FIYAT1").AsString()
        xStokPrm.rec_SATIS_FIYAT2                                = sStokPrmQ.ValueByParam("SATIS_FIYAT2").AsString()
        xStokPrm.rec_SATIS_FIYAT3                                = sStokPrmQ.ValueByParam("SATIS_FIYAT3").AsString()
        xStokPrm.rec_SATIS_FIYAT4                                = sStokPrmQ.ValueByParam("SATIS_FIYAT4").AsString()
        xStokPrm.rec_SATIS_FIYAT5                                = sStokPrmQ.ValueByParam("SATIS_FIYAT5").AsString()
        xStokPrm.rec_OZELKOD1_ACIKLAMA                           = sStokPrmQ.ValueByParam("OZELKOD1_ACIKLAMA").AsString()
        xStokPrm.rec_OZELKOD2_ACIKLAMA                           = sStokPrmQ.ValueByParam("OZELKOD2_ACIKLAMA").AsString()
        xStokPrm.rec_OZELKOD3_ACIKLAMA                           = sStokPrmQ.ValueByParam("OZELKOD3_ACIKLAMA").AsString()
        xStokPrm.rec_OZELKOD4_ACIKLAMA                           = sStokPrmQ.ValueByParam("OZELKOD4_ACIKLAMA").AsString()
        xStokPrm.rec_OZELKOD5_ACIKLAMA                           = sStokPrmQ.ValueByParam("OZELKOD5_ACIKLAMA").AsString()
        xStokPrm.rec_OZELKOD6_ACIKLAMA                           = sStokPrmQ.ValueByParam("OZELKOD6_ACIKLAMA").AsString()
        xStokPrm.rec_OZELKOD7_ACIKLAMA                           = sStokPrmQ.ValueByParam("OZELKOD7_ACIKLAMA").AsString()
        xStokPrm.rec_OZELKOD8_ACIKLAMA                           = sStokPrmQ.ValueByParam("OZELKOD8_ACIKLAMA").AsString()
        xStokPrm.rec_OZELKOD9_ACIKLAMA                           = sStokPrmQ.ValueByParam("OZELKOD9_ACIKLAMA").AsString()
        // REHBER_EK_SAHA is read as text first. The string form replaces it only when the text is
        // empty and StringPos reports 0 for the marker VALUE_TEXT_CHANGED in the string value, so
        // a string carrying that marker never fills the empty text.
        xStokPrm.rec_REHBER_EK_SAHA                              = sStokPrmQ.ValueByParam("REHBER_EK_SAHA").AsText()
        if ((xStokPrm.rec_REHBER_EK_SAHA.length == 0) and (StringPos("VALUE_TEXT_CHANGED", sStokPrmQ.ValueByParam("REHBER_EK_SAHA").AsString()) == 0))
            xStokPrm.rec_REHBER_EK_SAHA = sStokPrmQ.ValueByParam("REHBER_EK_SAHA").AsString()
        
        // Stored exactly as read, with no fallback for zero, unlike TARTILI_BOLEN above.
        xStokPrm.rec_HACIM_HESAP_BOLENI                          = sStokPrmQ.ValueByParam("HACIM_HESAP_BOLENI").AsFloat()
        xStokPrm.rec_HACIM_ONDALIK                               = sStokPrmQ.ValueByParam("HACIM_ONDALIK").AsInteger()
        xStokPrm.rec_AGIRLIK_ONDALIK                             = sStokPrmQ.ValueByParam("AGIRLIK_ONDALIK").AsInteger()
        xStokPrm.rec_REHBER_KAYNAK                               = sStokPrmQ.ValueByParam("REHBER_KAYNAK").AsString()
        // These five calls give StrToChar no second argument, unlike the surrounding calls that
        // pass 'H'.
        xStokPrm.rec_YAYIN_EVI_SORULSUN_MU                       = StrToChar(sStokPrmQ.ValueByParam("YAYIN_EVI_SORULSUN_MU").AsString())
        xStokPrm.rec_YAZAR_ADI_SORULSUN_MU                       = StrToChar(sStokPrmQ.ValueByParam("YAZAR_ADI_SORULSUN_MU").AsString())
        xStokPrm.rec_BASIM_YILI_SORULSUN_MU                      = StrToChar(sStokPrmQ.ValueByParam("BASIM_YILI_SORULSUN_MU").AsString())
        xStokPrm.rec_KACINCI_BASKI_SORULSUN_MU                   = StrToChar(sStokPrmQ.ValueByParam("KACINCI_BASKI_SORULSUN_MU").AsString())
        xStokPrm.rec_KITAP_OZETI_SORULSUN_MU                     = StrToChar(sStokPrmQ.ValueByParam("KITAP_OZETI_SORULSUN_MU").AsString())
        // From here on, most yes/no settings are stored as Booleans. Each is true only when
        // StrToChar returns 'E'; any other character gives false.
        xStokPrm.rec_HER_SUBEDE_BAKIYE_GOSTER                    = StrToChar(sStokPrmQ.ValueByParam("HER_SUBEDE_BAKIYE_GOSTER").AsString(), 'H')=='E'
        xStokPrm.rec_STOKSB_SIRALAMA_SAHASI                      = sStokPrmQ.ValueByParam("STOKSB_SIRALAMA_SAHASI").AsString()
        // This value is copied from genelPrm rather than from the STOK parameters. genelPrm
        // therefore has to be filled before StokParamOku runs for the copy to carry the configured
        // value.
        xStokPrm.rec_FATURADA_SERI_ACIKMI                        = genelPrm.rec_STOK_SERI_TAKIP_UYGULAMASI
        xStokPrm.rec_MAX_STOK_GOSTER                             = sStokPrmQ.ValueByParam("MAX_STOK_GOSTER").AsFloat()
        // A zero limit becomes 250.0. Any non-zero value, including a negative one, is kept as
        // read.
        if (xStokPrm.rec_MAX_STOK_GOSTER == 0.0) xStokPrm.rec_MAX_STOK_GOSTER = 250.0
        // This is the only Boolean here whose StrToChar call passes 'E' rather than 'H' as the
        // second argument. The result is still true only when the returned character is 'E'.
        xStokPrm.rec_KARTTA_STOK_LISTESI                         = StrToChar(sStokPrmQ.ValueByParam("KARTTA_STOK_LISTESI").AsString(), 'E')=='E'
        xStokPrm.rec_SERI_BAKIYE_REHBER_VIEW                     = sStokPrmQ.ValueByParam("SERI_BAKIYE_REHBER_VIEW").AsString()
        xStokPrm.rec_SERI_BAKIYE_REHBER_SAHALAR                  = sStokPrmQ.ValueByParam("SERI_BAKIYE_REHBER_SAHALAR").AsString()
        xStokPrm.rec_SERI_BAKIYE_REHBER_ACIKMI                   = StrToChar(sStokPrmQ.ValueByParam("SERI_BAKIYE_REHBER_ACIKMI").AsString(), 'H')=='E'
        xStokPrm.rec_SERI_TUMSUBE_STOKTAN_AYIRMA                 = StrToChar(sStokPrmQ.ValueByParam("SERI_TUMSUBE_STOKTAN_AYIRMA").AsString(), 'H') == 'E'
        // The default column list is set before the ACIKLAMA columns may be appended further down.
        // With SERI_TAKIP_ACIKLAMA_SOR on and no stored list, the final value is " SERI_KODU,
        // BAKIYE ,ACIKLAMA_1,ACIKLAMA_2,ACIKLAMA_3".
        if (xStokPrm.rec_SERI_BAKIYE_REHBER_SAHALAR.length == 0)
            xStokPrm.rec_SERI_BAKIYE_REHBER_SAHALAR = " SERI_KODU, BAKIYE "

        xStokPrm.rec_STOK_KAR_TABLOSU_VARMI                      = StrToChar(sStokPrmQ.ValueByParam("STOK_KAR_TABLOSU_VARMI").AsString(), 'H') == 'E'
        xStokPrm.rec_SERVIS_GRUP_ARIZA_TIP_SOR                   = StrToChar(sStokPrmQ.ValueByParam("SERVIS_GRUP_ARIZA_TIP_SOR").AsString(), 'H') == 'E'
        xStokPrm.rec_STOK_KAR_ALIS_FIYATLARI                     = sStokPrmQ.ValueByParam("STOK_KAR_ALIS_FIYATLARI").AsInteger()
        xStokPrm.rec_STOK_KAR_SATIS_FIYATLARI                    = sStokPrmQ.ValueByParam("STOK_KAR_SATIS_FIYATLARI").AsInteger()
        xStokPrm.rec_STOK_KAR_ALIS_FIYATKODU                     = sStokPrmQ.ValueByParam("STOK_KAR_ALIS_FIYATKODU").AsInteger()
        // A price code of 0 is raised to 1, here for the purchase side and on the next pair of
        // lines for the sale side. Other values, including negative ones, pass through unchanged.
        if (xStokPrm.rec_STOK_KAR_ALIS_FIYATKODU == 0) xStokPrm.rec_STOK_KAR_ALIS_FIYATKODU = 1
        xStokPrm.rec_STOK_KAR_SATIS_FIYATKODU                    = sStokPrmQ.ValueByParam("STOK_KAR_SATIS_FIYATKODU").AsInteger()
        if (xStokPrm.rec_STOK_KAR_SATIS_FIYATKODU == 0) xStokPrm.rec_STOK_KAR_SATIS_FIYATKODU = 1
        xStokPrm.rec_SATAL_SIP_HAZIRLAMA                         = StrToChar(sStokPrmQ.ValueByParam("SATAL_SIP_HAZIRLAMA").AsString(), 'H') == 'E'
        xStokPrm.rec_STOK_ADI_OLUSTURMA_FORMUL                   = sStokPrmQ.ValueByParam("STOK_ADI_OLUSTURMA_FORMUL").AsString()
        xStokPrm.rec_STOK_KISAADI_OLUSTURMA_FORMUL               = sStokPrmQ.ValueByParam("STOK_KISAADI_OLUSTURMA_FORMUL").AsString()
        xStokPrm.rec_SERI_BARKOD_BAGLI                           = StrToChar(sStokPrmQ.ValueByParam("SERI_BARKOD_BAGLI").AsString(), 'H') == 'E'
        xStokPrm.rec_KODONCESI_SIFIRI_SAYMA                      = StrToChar(sStokPrmQ.ValueByParam("KODONCESI_SIFIRI_SAYMA").AsString(), 'H') == 'E'
        xStokPrm.rec_BARKOD_OTOMATIK                             = StrToChar(sStokPrmQ.ValueByParam("BARKOD_OTOMATIK").AsString(), 'H') == 'E'
        xStokPrm.rec_BARKOD_OTOMATIK_CD_HESAPLA                  = StrToChar(sStokPrmQ.ValueByParam("BARKOD_OTOMATIK_CD_HESAPLA").AsString(), 'H') == 'E'
        xStokPrm.rec_BARKOD_OTOMATIK_BOY                         = sStokPrmQ.ValueByParam("BARKOD_OTOMATIK_BOY").AsInteger()
        xStokPrm.rec_SF_VG_1                                     = sStokPrmQ.ValueByParam("SF_VG_1").AsFloat()
        xStokPrm.rec_SF_VG_2                                     = sStokPrmQ.ValueByParam("SF_VG_2").AsFloat()
        xStokPrm.rec_SF_VG_3                                     = sStokPrmQ.ValueByParam("SF_VG_3").AsFloat()
        xStokPrm.rec_SF_VG_4                                     = sStokPrmQ.ValueByParam("SF_VG_4").AsFloat()
        xStokPrm.rec_SF_VG_5                                     = sStokPrmQ.ValueByParam("SF_VG_5").AsFloat()
        xStokPrm.rec_PLANLAMA_BILGI_SOR                          = StrToChar(sStokPrmQ.ValueByParam("PLANLAMA_BILGI_SOR").AsString(), 'H') == 'E'
        xStokPrm.rec_PLANLAMA_YEDEK_SAHALAR                      = StrToChar(sStokPrmQ.ValueByParam("PLANLAMA_YEDEK_SAHALAR").AsString(), 'H') == 'E'
        xStokPrm.rec_KATEGORI_UYGULAMASI                         = StrToChar(sStokPrmQ.ValueByParam("KATEGORI_UYGULAMASI").AsString(), 'H') == 'E'
        xStokPrm.rec_SUBELI_FIYAT_PLANLAMA                       = StrToChar(sStokPrmQ.ValueByParam("SUBELI_FIYAT_PLANLAMA").AsString(), 'H') == 'E'
        xStokPrm.rec_GRUP_ALT_GRUP_BAGLI                         = StrToChar(sStokPrmQ.ValueByParam("GRUP_ALT_GRUP_BAGLI").AsString(), 'H') == 'E'
        xStokPrm.rec_KART_ACILIS_FIYAT_KONTROL                   = StrToChar(sStokPrmQ.ValueByParam("KART_ACILIS_FIYAT_KONTROL").AsString(), 'H') == 'E'
        xStokPrm.rec_KART_ACILIS_BOZUK_BAKIYE_KONTROL            = StrToChar(sStokPrmQ.ValueByParam("KART_ACILIS_BOZUK_BAKIYE_KONTROL").AsString(), 'H') == 'E'
        xStokPrm.rec_SATINALMA_ANALIZI_ACILSIN                   = StrToChar(sStokPrmQ.ValueByParam("SATINALMA_ANALIZI_ACILSIN").AsString(), 'H') == 'E'
        xStokPrm.rec_STOK_DIGER_AKTARIM_AKTIF                    = StrToChar(sStokPrmQ.ValueByParam("STOK_DIGER_AKTARIM_AKTIF").AsString(), 'H') == 'E'
        xStokPrm.rec_KARTTA_STOK_HAREKET                         = StrToChar(sStokPrmQ.ValueByParam("KARTTA_STOK_HAREKET").AsString(), 'H') == 'E'
        xStokPrm.rec_FIYAT_LISTE_UYGULAMASI                      = StrToChar(sStokPrmQ.ValueByParam("FIYAT_LISTE_UYGULAMASI").AsString(), 'H') == 'E'
        xStokPrm.rec_COKLU_SATICI_TAKIP                          = StrToChar(sStokPrmQ.ValueByParam("COKLU_SATICI_TAKIP").AsString(), 'H') == 'E'
        xStokPrm.rec_STOK_EBAT_VE_AGIRLIK_SOR                    = StrToChar(sStokPrmQ.ValueByParam("STOK_EBAT_VE_AGIRLIK_SOR").AsString(), 'H') == 'E'
        xStokPrm.rec_OLCU_BIRIMI_POSA_GIDER                      = StrToChar(sStokPrmQ.ValueByParam("OLCU_BIRIMI_POSA_GIDER").AsString(), 'H') == 'E'
        xStokPrm.rec_FIYAT_LISTE_KADEMESI                        = sStokPrmQ.ValueByParam("FIYAT_LISTE_KADEMESI").AsInteger()
        xStokPrm.rec_KULGRUP_STOK_GIZLE                          = StrToChar(sStokPrmQ.ValueByParam("KULGRUP_STOK_GIZLE").AsString(), 'H') == 'E'
        xStokPrm.rec_WINCORPOS_ESKI_VERSIYON                     = StrToChar(sStokPrmQ.ValueByParam("WINCORPOS_ESKI_VERSIYON").AsString(), 'H') == 'E'
        xStokPrm.rec_REHBERDE_BAKIYE_GELSIN                      = StrToChar(sStokPrmQ.ValueByParam("REHBERDE_BAKIYE_GELSIN").AsString(), 'H') == 'E'
        xStokPrm.rec_STOK_ILAVE_OZEL_KODLAR                      = StrToChar(sStokPrmQ.ValueByParam("STOK_ILAVE_OZEL_KODLAR").AsString(), 'H') == 'E'
        xStokPrm.rec_CARI_OZEL_STOK_UYGULAMASI                   = StrToChar(sStokPrmQ.ValueByParam("CARI_OZEL_STOK_UYGULAMASI").AsString(), 'H') == 'E'
        xStokPrm.rec_STOK_SERTIFIKA_UYGULAMASI                   = StrToChar(sStokPrmQ.ValueByParam("STOK_SERTIFIKA_UYGULAMASI").AsString(), 'H') == 'E'
        xStokPrm.rec_SUBE_KARTLARI_ORTAK                         = StrToChar(sStokPrmQ.ValueByParam("SUBE_KARTLARI_ORTAK").AsString(), 'H') == 'E'
        xStokPrm.rec_PASIF_KILIT_OLAN_KARTGIZLE                  = StrToChar(sStokPrmQ.ValueByParam("PASIF_KILIT_OLAN_KARTGIZLE").AsString(), 'H') == 'E'
        xStokPrm.rec_BELGEDE_STOK_HAREKET_TARIH_DEGISMEZ         = StrToChar(sStokPrmQ.ValueByParam("BELGEDE_STOK_HAREKET_TARIH_DEGISMEZ").AsString(), 'H') == 'E'
        xStokPrm.rec_MARKA_LISTEDEN_KULLANIM                     = StrToChar(sStokPrmQ.ValueByParam("MARKA_LISTEDEN_KULLANIM").AsString(), 'H') == 'E'
        xStokPrm.rec_SIRKET_LISTEDEN_KULLANIM                    = StrToChar(sStokPrmQ.ValueByParam("SIRKET_LISTEDEN_KULLANIM").AsString(), 'H') == 'E'
        xStokPrm.rec_STOK_AKSESUAR_UYGULAMASI                    = StrToChar(sStokPrmQ.ValueByParam("STOK_AKSESUAR_UYGULAMASI").AsString(), 'H') == 'E'
        xStokPrm.rec_SERIDENSTOKBUL_UYGULAMASI                   = StrToChar(sStokPrmQ.ValueByParam("SERIDENSTOKBUL_UYGULAMASI").AsString(), 'H') == 'E'
        xStokPrm.rec_FF_STOK_KODU                                = sStokPrmQ.ValueByParam("FF_STOK_KODU").AsString()
        xStokPrm.rec_FF_MUH_HESAP_KODU                           = sStokPrmQ.ValueByParam("FF_MUH_HESAP_KODU").AsString()
        xStokPrm.rec_FF_GELGID_DETAY_KODU                        = sStokPrmQ.ValueByParam("FF_GELGID_DETAY_KODU").AsString()
        xStokPrm.rec_MODULKAYIT_STOK_HAREKET_EKSORGU             = StrToChar(sStokPrmQ.ValueByParam("MODULKAYIT_STOK_HAREKET_EKSORGU").AsString(), 'H') == 'E'
        xStokPrm.rec_HAREKETGOREN_BARKOD_SILINEBILIR             = StrToChar(sStokPrmQ.ValueByParam("HAREKETGOREN_BARKOD_SILINEBILIR").AsString(), 'H') == 'E'
        xStokPrm.rec_FIYAT_LISTE_UYG_DEPO_BAZLI                  = StrToChar(sStokPrmQ.ValueByParam("FIYAT_LISTE_UYG_DEPO_BAZLI").AsString(), 'H') == 'E'
        xStokPrm.rec_FIYAT_LISTE_UYG_MIKTAR_BAZLI                = StrToChar(sStokPrmQ.ValueByParam("FIYAT_LISTE_UYG_MIKTAR_BAZLI").AsString(), 'H') == 'E'
        xStokPrm.rec_FIYAT_LISTE_UYG_CARIGRUP_BAZLI              = StrToChar(sStokPrmQ.ValueByParam("FIYAT_LISTE_UYG_CARIGRUP_BAZLI").AsString(), 'H') == 'E'
        // Derived from the two flags read just above, so this line has to stay after them.
        // Example: DEPO_BAZLI false and MIKTAR_BAZLI true give true. The CARIGRUP and STDETAYKODU
        // flags play no part in it.
        xStokPrm.rec_DEPO_MIKTAR_BAZLI_FIYAT_LISTESI             = xStokPrm.rec_FIYAT_LISTE_UYG_DEPO_BAZLI or xStokPrm.rec_FIYAT_LISTE_UYG_MIKTAR_BAZLI

        xStokPrm.rec_STOK_DEGISIM_FIELDS                         = sStokPrmQ.ValueByParam("STOK_DEGISIM_FIELDS").AsText()
        xStokPrm.rec_CARI_FIYAT_GRUBU                            = sStokPrmQ.ValueByParam("CARI_FIYAT_GRUBU").AsString()
        xStokPrm.rec_STOK_DETAY_KOD_UYGULAMASI                   = StrToChar(sStokPrmQ.ValueByParam("STOK_DETAY_KOD_UYGULAMASI").AsString(), 'H') == 'E'
        xStokPrm.rec_SERI_TAKIP_ACIKLAMA_SOR                     = StrToChar(sStokPrmQ.ValueByParam("SERI_TAKIP_ACIKLAMA_SOR").AsString(), 'H') == 'E'
        xStokPrm.rec_SERI_TAKIP_ACIKLAMA_BASLIK_1                = sStokPrmQ.ValueByParam("SERI_TAKIP_ACIKLAMA_BASLIK_1").AsString()
        xStokPrm.rec_SERI_TAKIP_ACIKLAMA_BASLIK_2                = sStokPrmQ.ValueByParam("SERI_TAKIP_ACIKLAMA_BASLIK_2").AsString()
        xStokPrm.rec_SERI_TAKIP_ACIKLAMA_BASLIK_3                = sStokPrmQ.ValueByParam("SERI_TAKIP_ACIKLAMA_BASLIK_3").AsString()

        // Extends the rehber column list, whether read or defaulted above, only when
        // SERI_TAKIP_ACIKLAMA_SOR is true. The three BASLIK texts read just before are stored
        // separately and are not added to the list.
        if (xStokPrm.rec_SERI_TAKIP_ACIKLAMA_SOR)
            xStokPrm.rec_SERI_BAKIYE_REHBER_SAHALAR                = xStokPrm.rec_SERI_BAKIYE_REHBER_SAHALAR + ",ACIKLAMA_1,ACIKLAMA_2,ACIKLAMA_3"
        xStokPrm.rec_SQL_EKSORGU_BASLIK_1                        = sStokPrmQ.ValueByParam("SQL_EKSORGU_BASLIK_1").AsString()
        xStokPrm.rec_SQL_EKSORGU_BASLIK_2                        = sStokPrmQ.ValueByParam("SQL_EKSORGU_BASLIK_2").AsString()
        xStokPrm.rec_SQL_EKSORGU_BASLIK_3                        = sStokPrmQ.ValueByParam("SQL_EKSORGU_BASLIK_3").AsString()
        xStokPrm.rec_SQL_EKSORGU_BASLIK_4                        = sStokPrmQ.ValueByParam("SQL_EKSORGU_BASLIK_4").AsString()
        xStokPrm.rec_SQL_EKSORGU_BASLIK_5                        = sStokPrmQ.ValueByParam("SQL_EKSORGU_BASLIK_5").AsString()
        xStokPrm.rec_SQL_EKSORGU_BASLIK_6                        = sStokPrmQ.ValueByParam("SQL_EKSORGU_BASLIK_6").AsString()
        xStokPrm.rec_SQL_EKSORGU_BASLIK_7                        = sStokPrmQ.ValueByParam("SQL_EKSORGU_BASLIK_7").AsString()
        xStokPrm.rec_SQL_EKSORGU_BASLIK_8                        = sStokPrmQ.ValueByParam("SQL_EKSORGU_BASLIK_8").AsString()
        // The SQL bodies are read with AsText while their titles use AsString. Titles 1 to 8 and
        // SQL texts 1 to 8 share the same suffix numbers.
        xStokPrm.rec_SQL_EKSORGU_SQL_1                           = sStokPrmQ.ValueByParam("SQL_EKSORGU_SQL_1").AsText()
        xStokPrm.rec_SQL_EKSORGU_SQL_2                           = sStokPrmQ.ValueByParam("SQL_EKSORGU_SQL_2").AsText()
        xStokPrm.rec_SQL_EKSORGU_SQL_3                           = sStokPrmQ.ValueByParam("SQL_EKSORGU_SQL_3").AsText()
        xStokPrm.rec_SQL_EKSORGU_SQL_4                           = sStokPrmQ.ValueByParam("SQL_EKSORGU_SQL_4").AsText()
        xStokPrm.rec_SQL_EKSORGU_SQL_5                           = sStokPrmQ.ValueByParam("SQL_EKSORGU_SQL_5").AsText()
        xStokPrm.rec_SQL_EKSORGU_SQL_6                           = sStokPrmQ.ValueByParam("SQL_EKSORGU_SQL_6").AsText()
        xStokPrm.rec_SQL_EKSORGU_SQL_7                           = sStokPrmQ.ValueByParam("SQL_EKSORGU_SQL_7").AsText()
        xStokPrm.rec_SQL_EKSORGU_SQL_8                           = sStokPrmQ.ValueByParam("SQL_EKSORGU_SQL_8").AsText()
        xStokPrm.rec_BELGE_TALEP_STOK_FILTRE                     = sStokPrmQ.ValueByParam("BELGE_TALEP_STOK_FILTRE").AsText()
        xStokPrm.rec_BELGE_TALEP_CARI_KODU                       = sStokPrmQ.ValueByParam("BELGE_TALEP_CARI_KODU").AsString()
        xStokPrm.rec_BELGE_TALEP_HAREKET_FILTRE                  = sStokPrmQ.ValueByParam("BELGE_TALEP_HAREKET_FILTRE").AsText()
        xStokPrm.rec_STOKHAREKET_ORDER                           = sStokPrmQ.ValueByParam("STOKHAREKET_ORDER").AsString()
        xStokPrm.rec_FIYAT_LISTE_UYG_STDETAYKODU_BAZLI           = StrToChar(sStokPrmQ.ValueByParam("FIYAT_LISTE_UYG_STDETAYKODU_BAZLI").AsString(), 'H') == 'E'

        xStokPrm.rec_STOK_REFERANS_BAGLI_KOD_SOR                 = StrToChar(sStokPrmQ.ValueByParam("STOK_REFERANS_BAGLI_KOD_SOR").AsString(), 'H') == 'E'
        xStokPrm.rec_STOK_URETIM_YERI_SORULSUN_MU                = StrToChar(sStokPrmQ.ValueByParam("STOK_URETIM_YERI_SORULSUN_MU").AsString(), 'H') == 'E'
        xStokPrm.rec_REFERANS_STOK_UYGULAMASI                    = StrToChar(sStokPrmQ.ValueByParam("REFERANS_STOK_UYGULAMASI").AsString(), 'H') == 'E'

        xStokPrm.rec_KATEGORI_KODLARI_OZEL_SIRA                  = StrToChar(sStokPrmQ.ValueByParam("KATEGORI_KODLARI_OZEL_SIRA").AsString(), 'H') == 'E'
        // Each SIRA value is parsed from its string form by BtStrToInt with -99 as the second
        // argument, while the matching KISIT values below stay plain strings.
        xStokPrm.rec_SEKTOR_KODU_SIRA                            = BtStrToInt(sStokPrmQ.ValueByParam("SEKTOR_KODU_SIRA").AsString(), -99)
        xStokPrm.rec_MARKA_KODU_SIRA                             = BtStrToInt(sStokPrmQ.ValueByParam("MARKA_KODU_SIRA").AsString(), -99)
        xStokPrm.rec_RENK_KODU_SIRA                              = BtStrToInt(sStokPrmQ.ValueByParam("RENK_KODU_SIRA").AsString(), -99)
        xStokPrm.rec_MENSE_KODU_SIRA                             = BtStrToInt(sStokPrmQ.ValueByParam("MENSE_KODU_SIRA").AsString(), -99)
        xStokPrm.rec_MODEL_KODU_SIRA                             = BtStrToInt(sStokPrmQ.ValueByParam("MODEL_KODU_SIRA").AsString(), -99)
        xStokPrm.rec_UST_GRUP_KODU_SIRA                          = BtStrToInt(sStokPrmQ.ValueByParam("UST_GRUP_KODU_SIRA").AsString(), -99)
        xStokPrm.rec_GRUP_KODU_SIRA                              = BtStrToInt(sStokPrmQ.ValueByParam("GRUP_KODU_SIRA").AsString(), -99)
        xStokPrm.rec_ALT_GRUP_KODU_SIRA                          = BtStrToInt(sStokPrmQ.ValueByParam("ALT_GRUP_KODU_SIRA").AsString(), -99)
        xStokPrm.rec_OZEL_KOD1_SIRA                              = BtStrToInt(sStokPrmQ.ValueByParam("OZEL_KOD1_SIRA").AsString(), -99)
        xStokPrm.rec_OZEL_KOD2_SIRA                              = BtStrToInt(sStokPrmQ.ValueByParam("OZEL_KOD2_SIRA").AsString(), -99)
        xStokPrm.rec_OZEL_KOD3_SIRA                              = BtStrToInt(sStokPrmQ.ValueByParam("OZEL_KOD3_SIRA").AsString(), -99)
        xStokPrm.rec_OZEL_KOD4_SIRA                              = BtStrToInt(sStokPrmQ.ValueByParam("OZEL_KOD4_SIRA").AsString(), -99)
        xStokPrm.rec_OZEL_KOD5_SIRA                              = BtStrToInt(sStokPrmQ.ValueByParam("OZEL_KOD5_SIRA").AsString(), -99)
        xStokPrm.rec_SATICI_KODU_SIRA                            = BtStrToInt(sStokPrmQ.ValueByParam("SATICI_KODU_SIRA").AsString(), -99)
        xStokPrm.rec_OZEL_KOD6_SIRA                              = BtStrToInt(sStokPrmQ.ValueByParam("OZEL_KOD6_SIRA").AsString(), -99)
        xStokPrm.rec_OZEL_KOD7_SIRA                              = BtStrToInt(sStokPrmQ.ValueByParam("OZEL_KOD7_SIRA").AsString(), -99)
        xStokPrm.rec_OZEL_KOD8_SIRA                              = BtStrToInt(sStokPrmQ.ValueByParam("OZEL_KOD8_SIRA").AsString(), -99)
        xStokPrm.rec_OZEL_KOD9_SIRA                              = BtStrToInt(sStokPrmQ.ValueByParam("OZEL_KOD9_SIRA").AsString(), -99)
        xStokPrm.rec_GTIP_KODU_SIRA                              = BtStrToInt(sStokPrmQ.ValueByParam("GTIP_KODU_SIRA").AsString(), -99)
        xStokPrm.rec_REYON_KODU_SIRA                             = BtStrToInt(sStokPrmQ.ValueByParam("REYON_KODU_SIRA").AsString(), -99)
        xStokPrm.rec_URETICI_KODU_SIRA                           = BtStrToInt(sStokPrmQ.ValueByParam("URETICI_KODU_SIRA").AsString(), -99)
        xStokPrm.rec_URETIM_YERI_SIRA                            = BtStrToInt(sStokPrmQ.ValueByParam("URETIM_YERI_SIRA").AsString(), -99)
        xStokPrm.rec_KATEGORI_KODLARI_OZEL_KISIT                 = StrToChar(sStokPrmQ.ValueByParam("KATEGORI_KODLARI_OZEL_KISIT").AsString(), 'H') == 'E'
        xStokPrm.rec_SEKTOR_KODU_KISIT                           = sStokPrmQ.ValueByParam("SEKTOR_KODU_KISIT").AsString()
        xStokPrm.rec_MARKA_KODU_KISIT                            = sStokPrmQ.ValueByParam("MARKA_KODU_KISIT").AsString()
        xStokPrm.rec_RENK_KODU_KISIT                             = sStokPrmQ.ValueByParam("RENK_KODU_KISIT").AsString()
        xStokPrm.rec_MENSE_KODU_KISIT                            = sStokPrmQ.ValueByParam("MENSE_KODU_KISIT").AsString()
        xStokPrm.rec_MODEL_KODU_KISIT                            = sStokPrmQ.ValueByParam("MODEL_KODU_KISIT").AsString()
        xStokPrm.rec_UST_GRUP_KODU_KISIT                         = sStokPrmQ.ValueByParam("UST_GRUP_KODU_KISIT").AsString()
        xStokPrm.rec_GRUP_KODU_KISIT                             = sStokPrmQ.ValueByParam("GRUP_KODU_KISIT").AsString()
        xStokPrm.rec_ALT_GRUP_KODU_KISIT                         = sStokPrmQ.ValueByParam("ALT_GRUP_KODU_KISIT").AsString()
        xStokPrm.rec_OZEL_KOD1_KISIT                             = sStokPrmQ.ValueByParam("OZEL_KOD1_KISIT").AsString()
        xStokPrm.rec_OZEL_KOD2_KISIT                             = sStokPrmQ.ValueByParam("OZEL_KOD2_KISIT").AsString()
        xStokPrm.rec_OZEL_KOD3_KISIT                             = sStokPrmQ.ValueByParam("OZEL_KOD3_KISIT").AsString()
        xStokPrm.rec_OZEL_KOD4_KISIT                             = sStokPrmQ.ValueByParam("OZEL_KOD4_KISIT").AsString()
        xStokPrm.rec_OZEL_KOD5_KISIT                             = sStokPrmQ.ValueByParam("OZEL_KOD5_KISIT").AsString()
        xStokPrm.rec_SATICI_KODU_KISIT                           = sStokPrmQ.ValueByParam("SATICI_KODU_KISIT").AsString()
        xStokPrm.rec_OZEL_KOD6_KISIT                             = sStokPrmQ.ValueByParam("OZEL_KOD6_KISIT").AsString()
        xStokPrm.rec_OZEL_KOD7_KISIT                             = sStokPrmQ.ValueByParam("OZEL_KOD7_KISIT").AsString()
        xStokPrm.rec_OZEL_KOD8_KISIT                             = sStokPrmQ.ValueByParam("OZEL_KOD8_KISIT").AsString()
        xStokPrm.rec_OZEL_KOD9_KISIT                             = sStokPrmQ.ValueByParam("OZEL_KOD9_KISIT").AsString()
        xStokPrm.rec_GTIP_KODU_KISIT                             = sStokPrmQ.ValueByParam("GTIP_KODU_KISIT").AsString()
        xStokPrm.rec_REYON_KODU_KISIT                            = sStokPrmQ.ValueByParam("REYON_KODU_KISIT").AsString()
        xStokPrm.rec_URETICI_KODU_KISIT                          = sStokPrmQ.ValueByParam("URETICI_KODU_KISIT").AsString()
        xStokPrm.rec_URETIM_YERI_KISIT                           = sStokPrmQ.ValueByParam("URETIM_YERI_KISIT").AsString()
        xStokPrm.rec_KATEGORI_LISTE_ORDER                        = sStokPrmQ.ValueByParam("KATEGORI_LISTE_ORDER").AsString()
        xStokPrm.rec_KATEGORI_LISTE_ILK_SAHA                     = sStokPrmQ.ValueByParam("KATEGORI_LISTE_ILK_SAHA").AsString()

        // online_stok_rehber kontrolü
        val q = BtQuery()
        // Read with its own query, outside the STOK parameter set. It fetches the row for PARAM
        // ONLINE_STOK_REHBER, MODUL MOBIL.ATIKERP and the app's current branch code, which is
        // placed into the SQL as it is.
        q.SQL.Text = "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'ONLINE_STOK_REHBER' AND SUBE_KODU = ${appInfo.appSube_Kodu} AND MODUL = 'MOBIL.ATIKERP'"
        q.Open()

        // True only when the row exists and VALUE_STR is exactly "E"; a missing row or any other
        // value leaves the flag false. DoStokRehber reads this flag from the shared stokParam when
        // it sets the button's web-service switch.
        if (q.Found())
            xStokPrm.onlineStokRehber = (q.FieldByName("VALUE_STR").AsString()=="E")
        else
            xStokPrm.onlineStokRehber = false

        println("ONLINE_STOK_REHBER ${xStokPrm.onlineStokRehber}")
        q.Close()


    } catch (_: Exception) {}

    finally {
        // Runs after a normal finish and after a swallowed exception alike, so the parameter query
        // is closed in both cases.
        sStokPrmQ.Close()
    }

}

/**
 * Writes one stock movement into the table named by rec_KAYIT_TABLO, or deletes it when recDelete
 * is true. It returns the btTableIdentity value after a successful post, 1 after a delete, and 0
 * for every refusal, duplicate, missing row or exception. Before touching the table it checks
 * three things: that the TStokHR was cleared, that a table is named, and that tutar is above zero
 * unless BELGE_TIPI is 60, 90, 91, 92 or 93. When a check fails it shows a message and returns 0.
 */
fun StokHrIsle(xStokHR: TStokHR,
               recDelete: Boolean = false): Int {

    // A listener with an empty OK handler, used by the two validation messages below, so closing
    // either message runs no further code.
    val o = object : BtMesEventListener {
        override fun BtMesTamamClick() {

        }
    }

    // A TStokHR whose recCleared is false is rejected with a message. Nothing is written and the
    // function returns 0.
    if (!xStokHR.recCleared)
        BtMes("Stok Hareketi: Değişken Sıfırlama Yapılmamış", null, null, o)

    else {
        if (xStokHR.rec_KAYIT_TABLO.length == 0)
            BtMes("Hareket Kayıt Tablosu Tanımsız", null, null, o)

        else
            if ((xStokHR.belge_Tipi!="60") and (xStokHR.belge_Tipi!="90") and
                      (xStokHR.belge_Tipi!="91") and (xStokHR.belge_Tipi!="92") and
                      (xStokHR.belge_Tipi!="93") and (xStokHR.tutar <=0))
                // The amount check covers every BELGE_TIPI except 60, 90, 91, 92 and 93, which
                // accept a tutar of 0 or below. Example: type "10" with tutar 0 shows this message
                // and returns 0, while type "90" with tutar 0 goes on to the write.
                BtMes("Stok Hareketinde Tutar 0 Olamaz: ${xStokHR.tutar}\n Kayıtlar Yapılmadı")
            else
                try {

                    val query = BtQuery()

                    try {
                        val c = if (xStokHR.subeKodu > -1) xStokHR.subeKodu else appInfo.appSube_Kodu

                        // The row is matched by BELGE_NO together with MODUL_RECNO and MODUL_TBL.
                        // The IFNULL calls let a stored NULL match a movement whose modul_RecNo is
                        // 0 or whose modul_TBL is empty.
                        query.SQL.Text = "SELECT * FROM ${xStokHR.rec_KAYIT_TABLO}"
                        query.SQL.Add("WHERE BELGE_NO = '${sqlMetin(xStokHR.belge_No)}'")
                        query.SQL.Add(" AND IFNULL(MODUL_RECNO, 0)= ${xStokHR.modul_RecNo}")
                        query.SQL.Add(" AND IFNULL(MODUL_TBL, '')= '${sqlMetin(xStokHR.modul_TBL)}'")

                        query.Open()
                        // More than one match makes the target row ambiguous, so nothing is
                        // changed and 0 is returned after the message. Exactly one match, or none,
                        // falls through to the branches below.
                        if (query.Found() and (query.RecordCount() > 1)) {
                            BtMes("Düzeltmek için birden fazla Stok hareketi bulundu. Mükerrer Kayıtlar Kontrol Edilmeli!!!")
                            query.Close()
                            return 0
                        } else if (recDelete) {
                            if (query.Found()) {
                                query.Delete()
                                query.Close()
                                return 1
                            } else {
                                query.Close()
                                return 0
                            }
                        } else {
                            // In write mode an existing row is edited in place and a missing one
                            // is inserted. Calling again with the same BELGE_NO, MODUL_RECNO and
                            // MODUL_TBL therefore updates the row instead of adding a second one.
                            if (query.Found())
                                query.Edit()
                            else
                                query.Insert()
                        }
                        // The direction is stored as a sign: gCKOD 'G' stores 1, and any other
                        // character stores -1.
                        query.FieldByName("GC_ISLEM").AsInteger = if (xStokHR.gCKOD == 'G') 1 else -1
                        query.FieldByName("STOK_KODU_RECID").AsInteger = GetStokRecID(xStokHR.stok_Kodu)

                        // An empty cari_Kod stores -1 without calling GetCariRecID.
                        query.FieldByName("CARI_KODU_RECID").AsInteger = if (xStokHR.cari_Kod.length > 0) GetCariRecID(xStokHR.cari_Kod) else -1

                        // The optional ids and record numbers below are written only when
                        // positive. On an edited row a skipped field keeps its stored value; on an
                        // inserted row this code leaves it unset.
                        if (xStokHR.rec_AnaStokKoduRECID > 0)
                            query.FieldByName("ANA_STOK_KODU_RECID").AsInteger = xStokHR.rec_AnaStokKoduRECID

                        if (xStokHR.rec_IlkRecNo > 0)
                            query.FieldByName("ILK_REC_NO").AsInteger = xStokHR.rec_IlkRecNo

                        if (xStokHR.rec_SonRecNo > 0)
                            query.FieldByName("SON_REC_NO").AsInteger = xStokHR.rec_SonRecNo

                        query.FieldByName("BELGE_NO").AsString = xStokHR.belge_No
                        // evrak_No is kept in the BT_STRING_5 column, alongside BELGE_NO.
                        query.FieldByName("BT_STRING_5").AsString = xStokHR.evrak_No
                        query.FieldByName("BELGE_TIPI").AsString = xStokHR.belge_Tipi
                        query.FieldByName("TARIH").AsString = xStokHR.tarih
                        query.FieldByName("GCMIK").AsFloat = xStokHR.miktar
                        query.FieldByName("OLCU_BR").AsString = xStokHR.olcu_Br
                        // Depot columns are written only for codes above zero, so a depot of 0
                        // leaves the column as it was.
                        if (xStokHR.depo_Kodu > 0) query.FieldByName("DEPO_KODU").AsInteger = xStokHR.depo_Kodu

                        if (xStokHR.rec_Alan_Depo > 0) query.FieldByName("ALAN_DEPO").AsInteger = xStokHR.rec_Alan_Depo
                        if (xStokHR.rec_Veren_Depo > 0) query.FieldByName("VEREN_DEPO").AsInteger = xStokHR.rec_Veren_Depo
                        // STOK_YAZILAN_ISIM is set only when a name is given and the target table
                        // has that column. This is checked because rec_KAYIT_TABLO can name a
                        // table without it.
                        if (xStokHR.stok_Adi.length > 0 && query.IfFieldExists("STOK_YAZILAN_ISIM"))
                            query.FieldByName("STOK_YAZILAN_ISIM").AsString = xStokHR.stok_Adi

                        // Worked example with rec_STOK_NF 0, tutar 118, kDV_Tutar 18 and miktar 2.
                        // This line sets STOK_NF to 118. The KDV step lowers it to 100 and STOK_BF
                        // becomes 118. Because miktar > 0, both are then replaced by per-unit
                        // values: STOK_NF 50 and STOK_BF 59.
                        query.FieldByName("STOK_NF").AsFloat = if (xStokHR.rec_STOK_NF != 0.0)
                            xStokHR.rec_STOK_NF else xStokHR.tutar

                        if (xStokHR.kDV_Tutar > 0)
                            // A non-zero rec_STOK_NF takes the place of tutar as the figure that
                            // kDV_Tutar is subtracted from. STOK_BF on the following lines always
                            // comes from tutar alone.
                            query.FieldByName("STOK_NF").AsFloat = (if (xStokHR.rec_STOK_NF != 0.0)
                                xStokHR.rec_STOK_NF else xStokHR.tutar) - xStokHR.kDV_Tutar

                        query.FieldByName("STOK_BF").AsFloat = xStokHR.tutar
                        // A zero quantity marks the row with BELGE_TURU "M" and keeps STOK_NF and
                        // STOK_BF as totals. A negative quantity also keeps totals, but gets no
                        // "M", because the per-unit division below runs only for miktar above
                        // zero.
                        if (xStokHR.miktar == 0.0) query.FieldByName("BELGE_TURU").AsString = "M"

                        if (xStokHR.miktar > 0) {
                            query.FieldByName("STOK_NF").AsFloat = ((if (xStokHR.rec_STOK_NF != 0.0)
                                xStokHR.rec_STOK_NF else xStokHR.tutar) - (if (xStokHR.kDV_Tutar > 0) xStokHR.kDV_Tutar else 0.0)) / xStokHR.miktar
                            query.FieldByName("STOK_BF").AsFloat = xStokHR.tutar / xStokHR.miktar
                        }

                        query.FieldByName("KAYIT_ACIKLAMA").AsString = xStokHR.satir_Aciklama

                        // A subeKodu of -1 or below, or one equal to the app's branch, stores
                        // appInfo.appSube_Kodu. Example: subeKodu 3 with app branch 1 stores 3,
                        // and subeKodu -1 stores 1.
                        if ((xStokHR.subeKodu > -1) && (xStokHR.subeKodu != appInfo.appSube_Kodu))
                            query.FieldByName("SUBE_KODU").AsInteger = xStokHR.subeKodu
                        else
                            query.FieldByName("SUBE_KODU").AsInteger = appInfo.appSube_Kodu

                        query.FieldByName("MODUL_RECNO").AsFloat = xStokHR.modul_RecNo
                        query.FieldByName("MODUL_TBL").AsString = xStokHR.modul_TBL
                        query.FieldByName("BELGESB_RECNO").AsInteger = xStokHR.rec_BELGESB_RECNO
                        // Reset to 0 on every write, edits included.
                        query.FieldByName("BELGE_LIST_NO").AsInteger = 0
                        // A doviz_Tipi of 0.0 writes only DOV_TIP 0 and leaves the DOV price
                        // columns alone. Otherwise DOV_STOK_NF first holds doviz_Tutar, and for
                        // miktar above zero both DOV columns get the per-unit value with no KDV
                        // deducted. Example: doviz_Tutar 30 and miktar 3 give 10 in each.
                        // DOV_STOK_BF is not set when miktar is 0 or below.
                        if (xStokHR.doviz_Tipi == 0.0)
                            query.FieldByName("DOV_TIP").AsInteger = 0
                        else {
                            query.FieldByName("DOV_TIP").AsFloat = xStokHR.doviz_Tipi
                            query.FieldByName("DOV_STOK_NF").AsFloat = xStokHR.doviz_Tutar
                            if (xStokHR.miktar > 0) {
                                query.FieldByName("DOV_STOK_NF").AsFloat = xStokHR.doviz_Tutar / xStokHR.miktar
                                query.FieldByName("DOV_STOK_BF").AsFloat = xStokHR.doviz_Tutar / xStokHR.miktar
                            }
                        }

                        // PLASIYER_KODU is written only when the genelPrm character setting is
                        // 'E', and PROJE_KODU only when the genelPrm Boolean flag is true. Both
                        // settings are read from genelPrm at the time of the call.
                        if (genelPrm.rec_PLASIYER_UYGULAMASI == 'E')
                            query.FieldByName("PLASIYER_KODU").AsString = xStokHR.plasiyer_Kodu

                        if (genelPrm.rec_PROJE_UYGULAMASI)
                            query.FieldByName("PROJE_KODU").AsString = xStokHR.proje_Kodu

                        if (xStokHR.rec_IS_EMRI_NO.length > 0)
                            query.FieldByName("IS_EMRI_NO").AsString = xStokHR.rec_IS_EMRI_NO

                        // Runs after KAYIT_ACIKLAMA was set from satir_Aciklama above. An empty
                        // line description is replaced by rec_KAYIT_ACIKLAMA, while a non-empty
                        // one keeps its value.
                        if (xStokHR.satir_Aciklama.length == 0)
                            query.FieldByName("KAYIT_ACIKLAMA").AsString = xStokHR.rec_KAYIT_ACIKLAMA

                        query.FieldByName("TESLIM_MIKTAR").AsFloat = xStokHR.rec_TESLIM_MIKTAR
                        query.FieldByName("TESLIM_ADET").AsFloat = xStokHR.rec_TESLIM_MIKTAR

                        // Each of these links is written only when it carries a value: a positive
                        // number, a non-empty text, or a DETAY_TIP other than zero, which may be
                        // negative.
                        if (xStokHR.rec_ILK_KALEMNO > 0) query.FieldByName("ILK_KALEMNO").AsInteger = xStokHR.rec_ILK_KALEMNO
                        if (xStokHR.rec_ILK_BELGE_NO.length > 0) query.FieldByName("ILK_BELGE_NO").AsString = xStokHR.rec_ILK_BELGE_NO

                        if (xStokHR.rec_DETAY_TIP != 0) query.FieldByName("DETAY_TIP").AsInteger = xStokHR.rec_DETAY_TIP
                        if (xStokHR.rec_STOK_DETAY_KODU.length > 0) query.FieldByName("STOK_DETAY_KODU").AsString = xStokHR.rec_STOK_DETAY_KODU
                        if (xStokHR.rec_DEPO_HUCRE_NO > 0) query.FieldByName("DEPO_HUCRE_NO").AsInteger = xStokHR.rec_DEPO_HUCRE_NO

                        // After Post, btTableIdentity is copied into stokHR_RECNO, which becomes
                        // the return value on success.
                        query.Post()

                        xStokHR.stokHR_RECNO = query.btTableIdentity
                    } catch (_: Exception) {
                        // Any failure while opening, matching, filling or posting returns 0 at
                        // once, without reaching the close below.
                        return 0
                    }
                    // A failure while closing is ignored, so a row that was already posted still
                    // returns its record number.
                    try {
                        query.Close()
                    } catch (_: Exception) {}
                    return xStokHR.stokHR_RECNO
                } catch (_: Exception) {}

    }
    // Reached after any validation message, or after an exception thrown outside the inner try.
    // Callers see the same 0 here as for a duplicate or a failed write.
    return 0
}

/**
 * Doubles every single quote so a value can sit inside a quoted SQL literal. Example: AB'C becomes
 * AB''C.
 */
private fun sqlMetin(deger: String): String = deger.replace("'", "''")

/**
 * Returns REC_NO of the TBLSTOKSB row whose STOK_KODU equals stokKodu, read through SQLQuery.
 * StokHrIsle stores this value as STOK_KODU_RECID. No Found check is made before the field is
 * read.
 */
fun GetStokRecID(stokKodu: String) : Int {
    val q = SQLQuery("SELECT REC_NO FROM TBLSTOKSB WHERE STOK_KODU = '${sqlMetin(stokKodu)}'")
    return q.FieldByName("REC_NO").AsInteger()
}

/**
 * Returns STOK_ADI for the stock code, reading the field without a Found check.
 */
fun GetStokIsim(stokKodu: String): String {
    val stok = SQLQuery("SELECT STOK_ADI FROM TBLSTOKSB WHERE STOK_KODU = '${sqlMetin(stokKodu)}'")
    return stok.FieldByName("STOK_ADI").AsString()
}

/**
 * Returns OLCU_BIRIMI_KODU for the stock code, and like GetStokIsim it reads the field without a
 * Found check.
 */
fun GetStokOlcuBirim(stokKodu: String): String {
    val stok = SQLQuery("SELECT OLCU_BIRIMI_KODU FROM TBLSTOKSB WHERE STOK_KODU = '${sqlMetin(stokKodu)}'")
    return stok.FieldByName("OLCU_BIRIMI_KODU").AsString()
}

/**
 * Prefers STOK_KISA_ADI. When that is empty, it falls back to STOK_ADI passed through GetString
 * with 0 and 20, and when no row matches it returns an empty string. It is the only lookup in this
 * file that checks Found before reading.
 */
fun GetStokAdi(stokKodu: String): String {
    val stok = SQLQuery("SELECT STOK_KISA_ADI, STOK_ADI FROM TBLSTOKSB WHERE STOK_KODU = '${sqlMetin(stokKodu)}'")
    if (stok.Found()){
        if (stok.FieldByName("STOK_KISA_ADI").AsString().length > 0) {
            return stok.FieldByName("STOK_KISA_ADI").AsString()
        } else {
            val isim = stok.FieldByName("STOK_ADI").AsString()
            return GetString(isim, 0, 20)
        }
    }
    return ""
}

/**
 * Returns GRUP_KODU for the stock code, with no Found check.
 */
fun GetStokGrupKodu(stokKodu: String): String {
    val q = SQLQuery("SELECT GRUP_KODU FROM TBLSTOKSB WHERE STOK_KODU= '${sqlMetin(stokKodu)}'")
    return q.FieldByName("GRUP_KODU").AsString()
}

/**
 * Works in the opposite direction to GetStokRecID, finding the row by REC_NO. The Int goes into
 * the SQL unquoted.
 */
fun GetStokKoduByRecID(recNo: Int): String {
    val stok = SQLQuery("SELECT STOK_KODU FROM TBLSTOKSB WHERE REC_NO = $recNo")
    return stok.FieldByName("STOK_KODU").AsString()
}

/**
 * Configures btn for a stock lookup. Its SQL comes from the BELGE_STOK_REHBER_SQL parameter after
 * SorguDuzenle, or from a default list. Its combo lists come from every STOK_COMBO_REH parameter
 * of the branch, and its web-service switch follows stokParam.onlineStokRehber and the network
 * check. The switch reads the shared stokParam, so StokParamOku must have filled it for the
 * setting to take effect.
 */
fun DoStokRehber(btn: BitekBt, stokAdi: Boolean = false, btUseWebServis: Boolean = false) {

    System.out.println("gelistirmexXx : DoStokRehber")

    // Reset first, so a combo from an earlier call does not stay active when no STOK_COMBO_REH
    // rows are found now.
    btn.rehberComboVarMi = false
    var text = ""

    var query = BtQuery()

    // Looks up the branch's own lookup SQL under MODUL MOB. Only that text goes through
    // SorguDuzenle. Without such a row, the default query lists STOK_KODU and STOK_ADI ordered by
    // STOK_ADI.
    query.SQL.Text="SELECT VALUE_TEXT FROM ATBLPROGPRMS WHERE SUBE_KODU = ${appInfo.appSube_Kodu} AND PARAM = 'BELGE_STOK_REHBER_SQL' AND MODUL = 'MOB'"
    query.Open()
    if (query.Found())
        text = SorguDuzenle(query.FieldByName("VALUE_TEXT").AsString())
    else
        text = "SELECT STOK_KODU, STOK_ADI  FROM TBLSTOKSB ORDER BY STOK_ADI"
    query.Close()

    // A fresh query replaces the closed one for the combo rows. ORDER BY PARAM fixes the order in
    // which items are joined.
    query = BtQuery()
    query.SQL.Text ="SELECT VALUE_TEXT,VALUE_STR FROM ATBLPROGPRMS WHERE PARAM LIKE '%STOK_COMBO_REH%' AND MODUL = 'MOB' AND SUBE_KODU = ${appInfo.appSube_Kodu} ORDER BY PARAM"
    query.Open()
    if (query.Found()) {


        var itm = ""
        var ex = ""

        if (query.Found()) {
            query.First()
            val rc = query.RecordCount()
            // Walks each row once from First, appending VALUE_STR to itm and VALUE_TEXT to ex,
            // each after a "|". The n-th entry of both lists therefore comes from the same row.
            for (i in 0..<rc) {
                itm = itm+"|"+query.FieldByName("VALUE_STR").AsString()
                ex = ex+"|"+query.FieldByName("VALUE_TEXT").AsString()
                query.Next()
            }
        }
        // Drops the leading separator from both lists. Example: rows with VALUE_STR A and B build
        // "|A|B", which becomes "A|B".
        itm = itm.substring(1,itm.length)
        ex = ex.substring(1,ex.length)

        btn.comboRehberItem = itm
        btn.comboRehberEx = ex
        // The flag is set only after both lists have been stored on the button.
        btn.rehberComboVarMi = true

    }
    query.Close()
    println("gelistirmexXx : DoStokRehber Text ${text}")
    println("gelistirmexXx :onlineStokRehber ${stokParam.onlineStokRehber}")

    // online stok rehber: yalnızca ağ bağlantısı varsa web servis kullanılır
    if (stokParam.onlineStokRehber) {
        if (getDeviceNetworkControl())btn.btUseWebServis = stokParam.onlineStokRehber
        else btn.btUseWebServis = false
    } else btn.btUseWebServis = false

    // Assigned last, after the combo and web-service settings. It holds either the parameter text
    // or the default text chosen by the first query.
    btn.btSQL = text


}
