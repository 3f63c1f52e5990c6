/*
 * Loads the customer-account ("CARI") settings, keeps the account movement table TBLCARIHR in step
 * with documents, looks up rows of the account master table TBLCARISB, and sets up an account
 * lookup button. CariHrIsle is the main path. It checks a TCariHR record and reads the account's
 * REC_NO and currency settings from TBLCARISB. It then looks for an existing movement row for the
 * same document, edits or inserts that row, and returns the posted id. The code removes duplicate
 * rows only inside BtMes/Sor listener callbacks, when the user confirms. Text values placed inside
 * SQL literals go through sqlStr, while numeric values are joined into the SQL directly.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.BitekTools.BitekBt
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtUpCase
import com.obvatia.bitekmobil.ExecuteSQL
import com.obvatia.bitekmobil.ParamGenelAyar
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.SorguDuzenle
import com.obvatia.bitekmobil.StrToChar
import com.obvatia.bitekmobil.appInfo

/**
 * A single shared instance. CariParamOku fills whichever TCariParam it is given, so this object
 * holds settings only after it has been passed there.
 */
val cariPrm = TCariParam()

// Doubles single quotes so a value can sit inside an SQL string literal
private fun sqlStr(s: String): String = s.replace("'", "''")

/**
 * Copies each parameter of the "CARI" group into xCariPrm. Flag values go through StrToChar with a
 * default of 'H' ('X' for CARI_FAIZ_CM_TIP). Most flags then become Booleans by comparison with
 * 'E', so any other value, empty included, gives false.
 */
fun CariParamOku(xCariPrm: TCariParam) {
    var Q = BtQuery()
    try{
        // Q is reassigned to the query that ParamGenelAyar returns, so every ValueByParam call
        // reads from it and the finally block closes that same query.
        Q = ParamGenelAyar(Q, "CARI")

        xCariPrm.rec_OTOMATIK_KODLAMA = StrToChar(Q.ValueByParam("OTOMATIK_KODLAMA").AsString(),'H')
        xCariPrm.rec_OTOMATIK_KODLAMA_UZUNLUK = Q.ValueByParam("OTOMATIK_KODLAMA_UZUNLUK").AsInteger()
        xCariPrm.rec_CARI_KARTI_SUBEKOD_KONTROL = StrToChar(Q.ValueByParam("CARI_KARTI_SUBEKOD_KONTROL").AsString(), 'H')
        xCariPrm.rec_REHBER_EK_SAHA = Q.ValueByParam("REHBER_EK_SAHA").AsText()
        xCariPrm.rec_REHBER_KAYNAK = Q.ValueByParam("REHBER_KAYNAK").AsString()
        xCariPrm.rec_KULL_N1 = Q.ValueByParam("KULL_N1").AsString()
        xCariPrm.rec_KULL_N2 = Q.ValueByParam("KULL_N2").AsString()
        xCariPrm.rec_KULL_N3 = Q.ValueByParam("KULL_N3").AsString()
        xCariPrm.rec_KULL_N4 = Q.ValueByParam("KULL_N4").AsString()
        xCariPrm.rec_KULL_N5 = Q.ValueByParam("KULL_N5").AsString()
        xCariPrm.rec_KULL_S1 = Q.ValueByParam("KULL_S1").AsString()
        xCariPrm.rec_KULL_S2 = Q.ValueByParam("KULL_S2").AsString()
        xCariPrm.rec_KULL_S3 = Q.ValueByParam("KULL_S3").AsString()
        xCariPrm.rec_KULL_S4 = Q.ValueByParam("KULL_S4").AsString()
        xCariPrm.rec_KULL_S5 = Q.ValueByParam("KULL_S5").AsString()
        xCariPrm.rec_KULL_N6 = Q.ValueByParam("KULL_N6").AsString()
        xCariPrm.rec_KULL_N7 = Q.ValueByParam("KULL_N7").AsString()
        xCariPrm.rec_KULL_N8 = Q.ValueByParam("KULL_N8").AsString()
        xCariPrm.rec_KULL_N9 = Q.ValueByParam("KULL_N9").AsString()
        xCariPrm.rec_KULL_N10 = Q.ValueByParam("KULL_N10").AsString()
        xCariPrm.rec_KULL_S6 = Q.ValueByParam("KULL_S6").AsString()
        xCariPrm.rec_KULL_S7 = Q.ValueByParam("KULL_S7").AsString()
        xCariPrm.rec_KULL_S8 = Q.ValueByParam("KULL_S8").AsString()
        xCariPrm.rec_KULL_S9 = Q.ValueByParam("KULL_S9").AsString()
        xCariPrm.rec_KULL_S10 = Q.ValueByParam("KULL_S10").AsString()
        xCariPrm.rec_KULL_D1 = Q.ValueByParam("KULL_D1").AsString()
        xCariPrm.rec_HAREKET_SIRALAMA_FIELD = Q.ValueByParam("HAREKET_SIRALAMA").AsString()
        xCariPrm.rec_CARISB_SIRALAMA_SAHASI = Q.ValueByParam("CARISB_SIRALAMA_SAHASI").AsString()
        // An empty ordering setting falls back to the "TARIH" column, so after a full read this
        // field is never empty.
        if (xCariPrm.rec_HAREKET_SIRALAMA_FIELD.length == 0) {
            xCariPrm.rec_HAREKET_SIRALAMA_FIELD = "TARIH"
        }
        // Unlike the flags below, this one stays a Char, so callers compare it to 'E' or 'H'
        // themselves.
        xCariPrm.rec_CARI_KART_BUYUKHARF = StrToChar(Q.ValueByParam("CARI_KART_BUYUKHARF").AsString(), 'H')
        xCariPrm.rec_SECENEKLI_HESAP_KAPATMA = StrToChar(Q.ValueByParam("SECENEKLI_HESAP_KAPATMA").AsString(), 'H') == 'E'
        xCariPrm.rec_VADE_FARKI_UYGULAMASI = StrToChar(Q.ValueByParam("VADE_FARKI_UYGULAMASI").AsString(), 'H') == 'E'
        xCariPrm.rec_CARI_FAIZ_ORANI = Q.ValueByParam("CARI_FAIZ_ORANI").AsFloat()
        xCariPrm.rec_CARI_FAIZ_ALT_LIMIT = Q.ValueByParam("CARI_FAIZ_ALT_LIMIT").AsFloat()
        xCariPrm.rec_CARI_FAIZ_CM_TIP = StrToChar(Q.ValueByParam("CARI_FAIZ_CM_TIP").AsString(), 'X')
        xCariPrm.rec_CARI_FAIZ_CM_KODU = Q.ValueByParam("CARI_FAIZ_CM_KODU").AsString()
        xCariPrm.rec_CARI_FAIZ_DETAY_KODU = Q.ValueByParam("CARI_FAIZ_DETAY_KODU").AsString()
        xCariPrm.rec_CARI_OZEL_EK_SORGU = StrToChar(Q.ValueByParam("CARI_OZEL_EK_SORGU").AsString(), 'H') == 'E'
        xCariPrm.rec_MAX_CARI_GOSTER = Q.ValueByParam("MAX_CARI_GOSTER").AsFloat()
        xCariPrm.rec_SECKAPAT_OZELSORGU_KISIT = StrToChar(Q.ValueByParam("SECKAPAT_OZELSORGU_KISIT").AsString(), 'H') == 'E'
        xCariPrm.rec_SUBE_KARTLARI_ORTAK = StrToChar(Q.ValueByParam("SUBE_KARTLARI_ORTAK").AsString(), 'H') == 'E'
        xCariPrm.rec_KULGRUP_CARI_GIZLE = StrToChar(Q.ValueByParam("KULGRUP_CARI_GIZLE").AsString(), 'H') == 'E'
        xCariPrm.rec_CARI_KARTI_KOD_BOY = Q.ValueByParam("CARI_KARTI_KOD_BOY").AsInteger()
        xCariPrm.rec_CARI_KARTI_KOD_INDEKS = Q.ValueByParam("CARI_KARTI_KOD_INDEKS").AsInteger()
        xCariPrm.rec_CARI_GRUPTAN_MUHPLAN = StrToChar(Q.ValueByParam("CARI_GRUPTAN_MUHPLAN").AsString(), 'H') == 'E'
        xCariPrm.rec_CARI_HARITA_KONUM_SOR = StrToChar(Q.ValueByParam("CARI_HARITA_KONUM_SOR").AsString(), 'H') == 'E'
        xCariPrm.rec_CARI_FAIZE_FAIZ_VARMI = StrToChar(Q.ValueByParam("CARI_FAIZE_FAIZ_VARMI").AsString(), 'H') == 'E'
        xCariPrm.rec_KARTTA_CARI_LISTESI = StrToChar(Q.ValueByParam("KARTTA_CARI_LISTESI").AsString(), 'H') == 'E'
        xCariPrm.rec_KARTTA_CARI_HAREKET = StrToChar(Q.ValueByParam("KARTTA_CARI_HAREKET").AsString(), 'H') == 'E'
        xCariPrm.rec_CARI_YETKILI_GOREVLER = Q.ValueByParam("CARI_YETKILI_GOREVLER").AsText()
        xCariPrm.rec_CARI_POLITIKA_UYGULAMASI = StrToChar(Q.ValueByParam("CARI_POLITIKA_UYGULAMASI").AsString(), 'H') == 'E'
        xCariPrm.rec_REHBERDE_BAKIYE_GELSIN = StrToChar(Q.ValueByParam("REHBERDE_BAKIYE_GELSIN").AsString(), 'H') == 'E'
        xCariPrm.rec_CARI_RUT_KODU_UYGULAMASI = StrToChar(Q.ValueByParam("CARI_RUT_KODU_UYGULAMASI").AsString(), 'H') == 'E'
        xCariPrm.rec_CARI_COKLU_ADRES_TAKIP = StrToChar(Q.ValueByParam("CARI_COKLU_ADRES_TAKIP").AsString(), 'H') == 'E'
        xCariPrm.rec_CARI_COKLU_ADRES_KODLARI = Q.ValueByParam("CARI_COKLU_ADRES_KODLARI").AsText()
        xCariPrm.rec_ALT_CARI_UYGULAMASI = StrToChar(Q.ValueByParam("ALT_CARI_UYGULAMASI").AsString(), 'H') == 'E'
        xCariPrm.rec_ALT_CARI_KARTNO_SOR = StrToChar(Q.ValueByParam("ALT_CARI_KARTNO_SOR").AsString(), 'H') == 'E'
        xCariPrm.rec_PASIF_KILIT_OLAN_KARTGIZLE = StrToChar(Q.ValueByParam("PASIF_KILIT_OLAN_KARTGIZLE").AsString(),'H') == 'E'
        xCariPrm.rec_WEB_SERVISI_ENTEGRE = StrToChar(Q.ValueByParam("WEB_SERVISI_ENTEGRE").AsString(), 'H') == 'E'
        xCariPrm.rec_TARIHLI_CARI_ACIKLAMA = StrToChar(Q.ValueByParam("TARIHLI_CARI_ACIKLAMA").AsString(), 'H') == 'E'
        xCariPrm.rec_ITS_BILDIRIM_CARIKOD = Q.ValueByParam("ITS_BILDIRIM_CARIKOD").AsString()
        xCariPrm.rec_SQL_EKSORGU_BASLIK_1 = Q.ValueByParam("SQL_EKSORGU_BASLIK_1").AsString()
        xCariPrm.rec_SQL_EKSORGU_BASLIK_2 = Q.ValueByParam("SQL_EKSORGU_BASLIK_2").AsString()
        xCariPrm.rec_SQL_EKSORGU_BASLIK_3 = Q.ValueByParam("SQL_EKSORGU_BASLIK_3").AsString()
        xCariPrm.rec_SQL_EKSORGU_BASLIK_4 = Q.ValueByParam("SQL_EKSORGU_BASLIK_4").AsString()
        xCariPrm.rec_SQL_EKSORGU_BASLIK_5 = Q.ValueByParam("SQL_EKSORGU_BASLIK_5").AsString()
        xCariPrm.rec_SQL_EKSORGU_BASLIK_6 = Q.ValueByParam("SQL_EKSORGU_BASLIK_6").AsString()
        xCariPrm.rec_SQL_EKSORGU_BASLIK_7 = Q.ValueByParam("SQL_EKSORGU_BASLIK_7").AsString()
        xCariPrm.rec_SQL_EKSORGU_BASLIK_8 = Q.ValueByParam("SQL_EKSORGU_BASLIK_8").AsString()
        xCariPrm.rec_CARI_HAREKET_BELGEKODLAR = Q.ValueByParam("CARI_HAREKET_BELGEKODLAR").AsString()
        xCariPrm.rec_SQL_EKSORGU_SQL_1 = Q.ValueByParam("SQL_EKSORGU_SQL_1").AsText()
        xCariPrm.rec_SQL_EKSORGU_SQL_2 = Q.ValueByParam("SQL_EKSORGU_SQL_2").AsText()
        xCariPrm.rec_SQL_EKSORGU_SQL_3 = Q.ValueByParam("SQL_EKSORGU_SQL_3").AsText()
        xCariPrm.rec_SQL_EKSORGU_SQL_4 = Q.ValueByParam("SQL_EKSORGU_SQL_4").AsText()
        xCariPrm.rec_SQL_EKSORGU_SQL_5 = Q.ValueByParam("SQL_EKSORGU_SQL_5").AsText()
        xCariPrm.rec_SQL_EKSORGU_SQL_6 = Q.ValueByParam("SQL_EKSORGU_SQL_6").AsText()
        xCariPrm.rec_SQL_EKSORGU_SQL_7 = Q.ValueByParam("SQL_EKSORGU_SQL_7").AsText()
        xCariPrm.rec_SQL_EKSORGU_SQL_8 = Q.ValueByParam("SQL_EKSORGU_SQL_8").AsText()
        xCariPrm.rec_DETAYLI_CARI_RISK_TAKIBI = StrToChar(Q.ValueByParam("DETAYLI_CARI_RISK_TAKIBI").AsString(), 'H') == 'E'
        xCariPrm.rec_TARIHLI_NOT_TIPLERI = Q.ValueByParam("TARIHLI_NOT_TIPLERI").AsText()
    } catch (e: Exception) {
    } finally {
        Q.Close()
    }


}

/**
 * Returns the id of the posted movement row. It returns 0 when a check fails or the account code
 * is not found, and -1 in delete mode whether or not a row existed. The record must have
 * recCleared set, that is, it must have been reset before it was filled.
 */
fun CariHrIsle(xCahar: TCariHR, recDelete : Boolean = false): Int {
    var cariRecNo: Int
    val Q = BtQuery()
    var doviz_Tipi: Int
    var cariCalismaTipi: Int
    var cariDovizTipi: Int
    var l: String = ""
    // Message listener whose OK button does nothing
    val bosListener = object : BtMesEventListener {
        override fun BtMesTamamClick() {}
    }

    if (!xCahar.recCleared) {
        BtMes("Cari Hareketi: Değişken Sıfırlama Yapılmamış.", null, null, bosListener)
        return 0
    }

    // A zero or negative amount is refused unless this is a delete or the upper-cased module code
    // is "FT". For example, tutar 0 with modul_Kod "ft" passes.
    if (xCahar.tutar <= 0 && !recDelete && xCahar.modul_Kod.BtUpCase() != "FT") {
        BtMes("Cari Tutar Sıfır Olamaz: "+ xCahar.tutar +"  Belge No: " + xCahar.belge_No, null, null, bosListener)
        return 0
    }

    if (xCahar.cari_Kod.isEmpty()) {
        BtMes("Cari Kod Boş Olamaz. Sistem Yöneticinize Bilgi Veriniz. Belge No: "+ xCahar.belge_No, null, null, bosListener);
        return 0
    }

    // DOVIZLI_CALISMA_TIPI reads as 0 when it is null. Of these columns only REC_NO,
    // DOVIZLI_CALISMA_TIPI and CRDOVIZ_TIPI are read below.
    Q.SQL.setText("SELECT REC_NO, /*IFNULL(KAPATMA_TIPI,0) AS KAPATMA_TIPI,*/ IFNULL(DOVIZLI_CALISMA_TIPI,0) AS DOVIZLI_CALISMA_TIPI, CRDOVIZ_TIPI, "+
            "(SELECT KISA_ADI FROM BTDOVIZ WHERE DOVIZ_KODU = CRDOVIZ_TIPI) AS DOV_ADI FROM TBLCARISB WHERE CARI_KODU = '"+ sqlStr(xCahar.cari_Kod) +"'")
    Q.Open();

    if (Q.Found()) {
        cariRecNo = Q.FieldByName("REC_NO").AsInteger()
        cariCalismaTipi = Q.FieldByName("DOVIZLI_CALISMA_TIPI").AsInteger()
        cariDovizTipi = Q.FieldByName("CRDOVIZ_TIPI").AsInteger()
    } else {
        BtMes("Cari Hesap Kodu Bulunamadı: " + xCahar.cari_Kod + " \n Sistem Yöneticinize Bilgi Veriniz. Belge No: " + xCahar.belge_No, null, null, bosListener)
        return  0
    }
    Q.Close();
    // Finds the existing movement row by document number, document type and branch. The filters
    // added below narrow the search further.
    Q.SQL.setText("SELECT * FROM TBLCARIHR WHERE BELGE_NO = '"+ sqlStr(xCahar.belge_No) +"' AND BELGE_TIPI = '"+ sqlStr(xCahar.belge_Tipi) +"' AND SUBE_KODU = "+ xCahar.kayitSubeKodu+"")
    // The detail type becomes part of the key only for split (detayParcali) records.
    if (xCahar.detayParcali)
        Q.SQL.Add(" AND DETAY_TIPI = " + xCahar.detay_Tipi);

    // When both the source table and its record number are known, they identify the row, and l
    // keeps that filter text for the duplicate-delete prompt. Otherwise the search uses evrak_No,
    // the account id, the module code and a non-zero amount, and l stays empty.
    if (xCahar.MODUL_TBL.isNotEmpty() && xCahar.MODUL_RECNO > 0) {
        l = " AND IFNULL(MODUL_RECNO, 0) = " + xCahar.MODUL_RECNO
        l += " AND IFNULL(MODUL_TBL, '') = '" + sqlStr(xCahar.MODUL_TBL) + "'"
        Q.SQL.Add(l)
    }
    else {
        Q.SQL.Add(" AND EVRAK_NO = '"+ sqlStr(xCahar.evrak_No) +"'")
        Q.SQL.Add(" AND CARI_KODU_RECID = "+ cariRecNo)
        Q.SQL.Add(" AND MODUL_KOD = '"+ sqlStr(xCahar.modul_Kod) +"'")
        Q.SQL.Add(" AND BORC+ALACAK > 0")
    }
    Q.Open();
    // With more than one match, the user is warned. Only on the module-keyed path (l not empty)
    // does the user get asked to delete the rest. Either way, the steps below go on with the
    // current row.
    if (Q.Found() && Q.RecordCount() > 1) {
        val ilkRecNo = Q.FieldByName("REC_NO").AsInteger()
        BtMes("Düzeltmek için birden fazla cari hareket bulundu. Mükerrer Kayıtlar Kontrol Edilmeli!!!", null, null, object : BtMesEventListener {
            override fun BtMesTamamClick() {
                if (l.isNotEmpty()) {
                    Sor(null, "Diğer Kayıtlar Silinsin Mi?", null, object : BtMesEventListener {
                        override fun BtMesEvetClick() {
                            // The document filters are appended to l when the user confirms. The
                            // DELETE keeps ilkRecNo, the first row read, and skips rows whose
                            // BELGE_TIPI is '0'.
                            l += " AND BELGE_NO = '"+ sqlStr(xCahar.belge_No) +"'"
                            l += " AND BELGE_TIPI = '"+ sqlStr(xCahar.belge_Tipi) +"'"
                            l += " AND SUBE_KODU = "+ xCahar.kayitSubeKodu
                            l += " AND BELGE_TIPI <> '0'";

                            ExecuteSQL("DELETE FROM TBLCARIHR WHERE REC_NO <> "+ ilkRecNo +" "+ l)
                        }
                    })
                }
            }
        })
    }

    // Delete mode removes only the current row and writes nothing else.
    if (recDelete) {
        if (Q.Found()) Q.Delete();
        return -1;
    }

    // A matching row is updated in place; if there is none, a new row is inserted.
    if (Q.Found())
        Q.Edit()
    else
        Q.Insert()

    Q.FieldByName("BELGE_NO").setAsString(xCahar.belge_No)
    Q.FieldByName("BELGE_TIPI").setAsString(xCahar.belge_Tipi)
    Q.FieldByName("SUBE_KODU").setAsInteger(xCahar.kayitSubeKodu)
    Q.FieldByName("CARI_KODU_RECID").setAsInteger(cariRecNo)
    Q.FieldByName("DETAY_TIPI").setAsInteger(xCahar.detay_Tipi)
    Q.FieldByName("TARIH").setAsString(xCahar.takip_Tarihi)
    // The default due date is also written back into xCahar, so the caller sees the value that was
    // stored.
    if (xCahar.odeme_Vade.isEmpty())
        xCahar.odeme_Vade = xCahar.takip_Tarihi;
    Q.FieldByName("VADE_TARIH").setAsString(xCahar.odeme_Vade)
    Q.FieldByName("HAREKET_CMBK_KODU").setAsString(xCahar.CMBKKOD)
    if (xCahar.cariYevmiye_Aciklama.isEmpty())
        // Default journal text, e.g. evrak_No "A12" and belge_Tipi "FS" give "A12 Nl.FS".
        xCahar.cariYevmiye_Aciklama = xCahar.evrak_No + " Nl."+ xCahar.belge_Tipi;
    // A row whose RAPOR_KOD is "AKTARIM" keeps its existing journal description.
    if (Q.FieldByName("RAPOR_KOD").AsString() != "AKTARIM")
      Q.FieldByName("YEVMIYE_ACIKLAMA").setAsString(xCahar.cariYevmiye_Aciklama)
    if (xCahar.kayit_Aciklama.isEmpty())
        xCahar.kayit_Aciklama = xCahar.cariYevmiye_Aciklama;
    Q.FieldByName("KAYIT_ACIKLAMA").setAsString(xCahar.kayit_Aciklama)
    // BT_FLOAT_2 is written only when it is positive, so on an edit a zero keeps the stored value.
    if (xCahar.CARIHR_BT_FLOAT_2 > 0)
        Q.FieldByName("BT_FLOAT_2").setAsFloat(xCahar.CARIHR_BT_FLOAT_2)
    Q.FieldByName("BT_STRING_2").setAsString(xCahar.CARIHR_BT_STRING_2)
    // The default document number is written back into xCahar before it is stored.
    if (xCahar.evrak_No.isEmpty())
        xCahar.evrak_No = xCahar.belge_No;
    Q.FieldByName("EVRAK_NO").setAsString(xCahar.evrak_No)
    Q.FieldByName("MODUL_KOD").setAsString(xCahar.modul_Kod)
    Q.FieldByName("MIKTAR").setAsFloat(xCahar.GCMIK)

    // Currency checks run only for positive amounts when the global currency setting is on. Type 2
    // requires the account's own currency, and type 3 requires currency 0. Both checks only show a
    // message, and the row is still written.
    if (xCahar.tutar > 0 && genelPrm.rec_DOVIZ_UYGULAMASI) {
        if (cariCalismaTipi == 2 && cariDovizTipi != xCahar.doviz_Tipi)
            BtMes("Cari Tek Döviz Çalıştırılıyor. İşlem Kaydı Farklı Dövizden Saklanamaz.", null, null, bosListener);
        if (cariCalismaTipi == 3 && xCahar.doviz_Tipi != 0)
            BtMes("Cari Dövizsiz Çalıştırılıyor. İşlem Kaydı Farklı Dövizli Saklanamaz.", null, null, bosListener);

        if (xCahar.tutar > 0 && genelPrm.rec_DOVIZ_UYGULAMASI && xCahar.modul_Kod.BtUpCase() != "FT" && cariCalismaTipi == 1 && xCahar.doviz_Tipi != cariDovizTipi && Q.FieldByName("REC_NO").AsInteger() > 0) {
            doviz_Tipi = Q.FieldByName("DOVIZ_TIPI").AsInteger()
        }
    }

    Q.FieldByName("DOVIZ_TIPI").setAsInteger(if (xCahar.doviz_Tipi == 0) 0 else xCahar.doviz_Tipi)
    Q.FieldByName("DOVIZ_TUTAR").setAsFloat(xCahar.doviz_Tutar)
    // The document-type fields are written only for values 1 to 8, and only when the column exists
    // in this table.
    if (xCahar.KAYIT_BELGE_TURU > 0 && xCahar.KAYIT_BELGE_TURU < 9 && Q.IfFieldExists("KAYIT_BELGE_TURU")) {
        Q.FieldByName("KAYIT_BELGE_TURU").setAsInteger(xCahar.KAYIT_BELGE_TURU)
        Q.FieldByName("KAYIT_BELGE_TURU_DIGER").setAsString(xCahar.KAYIT_BELGE_TURU_DIGER)
        Q.FieldByName("KAYIT_ODEME_SEKLI").setAsInteger(xCahar.KAYIT_ODEME_SEKLI)
    }
    if (xCahar.MODUL_RECNO > 0)
        Q.FieldByName("MODUL_RECNO").setAsInteger(xCahar.MODUL_RECNO)
    if (xCahar.MODUL_TBL.isNotEmpty())
        Q.FieldByName("MODUL_TBL").setAsString(xCahar.MODUL_TBL)
    // The accounting slip number is always the document number, both in the record and in the row.
    xCahar.MUHFISNUM = xCahar.belge_No
    Q.FieldByName("MUHFISNUM").setAsString(xCahar.MUHFISNUM)
    // These optional columns are filled only when the matching global setting is on.
    if (genelPrm.rec_KONTROL_RAPOR_KODU_SORULSUN && Q.IfFieldExists("KONTROL_KODU"))
        Q.FieldByName("KONTROL_KODU").setAsInteger(xCahar.raporKontrolKodu)
    if (genelPrm.rec_PLASIYER_UYGULAMASI == 'E') // Plasiyer
        Q.FieldByName("PLASIYER_KODU").setAsString(xCahar.PLASIYERKODU)
    if (genelPrm.rec_PROJE_UYGULAMASI)
        Q.FieldByName("PROJE_KODU").setAsString(xCahar.PROJEKODU)

    // 'A' puts the amount in ALACAK and zeroes BORC, and 'B' does the reverse. Any other value
    // only shows a message, and BORC/ALACAK keep their previous or default values when posted.
    when (xCahar.borcAlacak) {
        'A' -> {
            Q.FieldByName("ALACAK").setAsFloat(xCahar.tutar)
            Q.FieldByName("BORC").setAsFloat((0).toDouble())
            Q.FieldByName("BORCALACAK").setAsString("A")
        }
        'B' -> {
            Q.FieldByName("BORC").setAsFloat(xCahar.tutar)
            Q.FieldByName("ALACAK").setAsFloat((0).toDouble())
            Q.FieldByName("BORCALACAK").setAsString("B")
        }
        else -> {
            BtMes("Cari Hareket İçin Borç/Alacak Tanımı Yapılmamış. Belge No:" + xCahar.belge_No)
        }
    }

    Q.Post()
    // btTableIdentity is read after Post and also stored in xCahar.CARIHR_RECNO, so the caller
    // gets it both ways.
    cariRecNo = Q.btTableIdentity
    xCahar.CARIHR_RECNO = cariRecNo
    Q.Close()
    return cariRecNo
}

/**
 * Deletes one row by REC_NO when crRecNo is positive. Otherwise it runs hrSQL, which must return a
 * REC_NO column, and collects every id before it issues any DELETE. When crRecNo is 0 or less and
 * hrSQL is empty, nothing is deleted.
 */
fun CariHRSil(crRecNo: Int, hrSQL: String){
    val Q = BtQuery()
    val s: MutableList<String?> = mutableListOf()

    if (crRecNo > 0) {
        ExecuteSQL("DELETE FROM TBLCARIHR WHERE REC_NO = $crRecNo")
    } else if (hrSQL.isNotEmpty()) {
        Q.SQL.setText(hrSQL);
        Q.Open();
        if (Q.Found()) {
            for (i in 0..Q.RecordCount() - 1) {
                s.add(Q.FieldByName("REC_NO").AsInteger().toString())
                Q.Next();
            }
            for (item in s) {
                ExecuteSQL("DELETE FROM TBLCARIHR WHERE REC_NO = $item")
            }
        }
    }
    Q.Close();
}

/**
 * Returns the REC_NO of the account with this code, as read by SQLQuery.
 */
fun GetCariRecID(cariKodu: String): Int {
    val Q = SQLQuery("SELECT REC_NO FROM TBLCARISB WHERE CARI_KODU = '${sqlStr(cariKodu)}'")
    return Q.FieldByName("REC_NO").AsInteger();
}

/**
 * Returns the account name for the given code.
 */
fun GetCariIsim(cariKodu: String): String {
    val Q = SQLQuery("SELECT CARI_ADI FROM TBLCARISB WHERE CARI_KODU = '${sqlStr(cariKodu)}'")
    return Q.FieldByName("CARI_ADI").AsString();
}

/**
 * The reverse of GetCariRecID: it maps a REC_NO back to its account code.
 */
fun GetCariKoduByRecID(recNo: Int): String {
    val Q = SQLQuery("SELECT CARI_KODU FROM TBLCARISB WHERE REC_NO = " + recNo)
    return Q.FieldByName("CARI_KODU").AsString();
}

/**
 * True when at least one account has this code.
 */
fun CariKontol(cariKodu: String): Boolean {
    val Q = SQLQuery("SELECT CARI_KODU FROM TBLCARISB WHERE CARI_KODU = '${sqlStr(cariKodu)}'")
    return Q.Found();
}

/**
 * Sets the button's lookup query, its optional combo filter lists and its key fields. The settings
 * are read from branch-specific "MOB" parameters in ATBLPROGPRMS.
 */
fun DoCariRehber(btn: BitekBt, cariAdi : Boolean = false, btUseWebServis: Boolean = false) {
    var l : String
    val Q = BtQuery()
    var rehberItem = ""
    var rehberEx = ""
    var sql: String

    // The combo flag is reset first, so a reused button shows no combo when no combo parameters
    // are found.
    btn.rehberComboVarMi = false
    Q.SQL.setText("SELECT VALUE_TEXT FROM ATBLPROGPRMS WHERE SUBE_KODU = "+ appInfo.appSube_Kodu +" AND PARAM = 'BELGE_CARI_REHBER_SQL' AND MODUL = 'MOB'");
    Q.Open();
    // A configured query is passed through SorguDuzenle. Without one, the lookup lists every
    // account ordered by name.
    sql = if (Q.Found()) {
        SorguDuzenle(Q.FieldByName("VALUE_TEXT").AsString());
    } else {
        "SELECT CARI_KODU, CARI_ADI FROM TBLCARISB ORDER BY CARI_ADI"
    }

    // Each parameter whose name contains CARI_COMBO_REH adds one combo entry. Ordering by PARAM
    // keeps each label (VALUE_STR) and its value (VALUE_TEXT) at the same position in both lists.
    l = "SELECT VALUE_TEXT,VALUE_STR FROM ATBLPROGPRMS WHERE PARAM LIKE '%CARI_COMBO_REH%' AND MODUL = 'MOB' AND SUBE_KODU = "+ appInfo.appSube_Kodu + " ORDER BY PARAM";
    val Q1 = BtQuery()
    Q1.SQL.setText(l)
    Q1.Open();
    if (Q1.Found()) {
        if (Q1.Found()){
            Q1.First();
            for (i in 0..Q1.RecordCount()-1) {
                rehberItem += "|" + Q1.FieldByName("VALUE_STR").AsString();
                rehberEx += "|" + Q1.FieldByName("VALUE_TEXT").AsString();

                Q1.Next();
            }
        }
        // Drops the leading separator. For example, rows "A" and "B" build "|A|B", which becomes
        // "A|B".
        rehberItem = rehberItem.substring(1, rehberItem.length)
        rehberEx = rehberEx.substring(1, rehberEx.length)

        btn.comboRehberItem = rehberItem;
        btn.comboRehberEx = rehberEx;

        btn.rehberComboVarMi = true;
    }

    btn.BtSQL = sql;
    // Gives "CARI_KODU", or "CARI_KODU;CARI_ADI" when cariAdi is true.
    btn.BtMasterFields = "CARI_KODU" + if (cariAdi) ";CARI_ADI" else "";
}
