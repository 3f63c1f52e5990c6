/*
 * Reads cash-desk settings, lists the cash operations the current user may use, and saves or
 * deletes cash movement rows in TBLKASAHR, with small lookups on TBLKASASB and TBLKASAISLEM.
 * KasaParamOku fills a TKasaParam, and KasaIslemOku reads its rec_MIKTAR_SORULSUN flag to filter
 * the operation list. KasaHrIsle turns a short document code plus gcKod into a numeric operation
 * type and hands the record to YeniKasaHrIsle. YeniKasaHrIsle writes the row and can build a
 * matching current-account movement for CariHrIsle. The global appInfo branch/user and genelPrm
 * switches are read throughout, and sqlMetin quotes string values put into SQL text.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.BitekTools.BitekBt
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.ParamGenelAyar
import com.obvatia.bitekmobil.StrToChar
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.AsString
import com.obvatia.bitekmobil.AsInteger
import com.obvatia.bitekmobil.AsFloat

/**
 * Fills the given TKasaParam from the "KASA" group returned by ParamGenelAyar. An exception is
 * caught and ignored, so fields assigned before the failure keep their new values and the rest
 * keep whatever they held.
 */
fun KasaParamOku(xKasaParam: TKasaParam) {
    var query = BtQuery()

    try {

        query = ParamGenelAyar(query, "KASA")
        // Yes/no settings become true only when the first char is 'E'; StrToChar gets 'H' as
        // default, so "E" gives true and an empty value gives false.
        xKasaParam.rec_KDV_UYGULAMASI = StrToChar(query.ValueByParam("KDV_UYGULAMASI").AsString(), 'H') == 'E'
        xKasaParam.rec_MIKTAR_SORULSUN = StrToChar(query.ValueByParam("MIKTAR_SORULSUN").AsString(), 'H') == 'E'
        xKasaParam.rec_REFERANS_SORULSUN = StrToChar(query.ValueByParam("REFERANS_SORULSUN").AsString(), 'H') == 'E'
        xKasaParam.rec_EKSI_BAKIYEDE_ISLEM_DURSUN = StrToChar(query.ValueByParam("EKSI_BAKIYEDE_ISLEM_DURSUN").AsString(), 'H') == 'E'
        xKasaParam.rec_CARI_CIKIS_AYLIK_UST_SINIR = query.ValueByParam("CARI_CIKIS_AYLIK_UST_SINIR").AsFloat()
        xKasaParam.rec_PLASIYER_SORULSUN_MU = StrToChar(query.ValueByParam("PLASIYER_SORULSUN_MU").AsString(), 'H') == 'E'
        // Must run after the line above: when the global salesperson setting is 'H', the
        // salesperson prompt is forced off whatever the KASA setting says.
        if (genelPrm.rec_PLASIYER_UYGULAMASI == 'H') {
            xKasaParam.rec_PLASIYER_SORULSUN_MU = false;
        }
        xKasaParam.rec_ONERILECEK_DOVIZ_TURU = query.ValueByParam("ONERILECEK_DOVIZ_TURU").AsString()
        xKasaParam.rec_BELGEDE_DOVIZKUR_DEGISIRMI = StrToChar(query.ValueByParam("BELGEDE_DOVIZKUR_DEGISIRMI").AsString(), 'H') == 'E'
        xKasaParam.rec_KULGRUP_KASA_GIZLE = StrToChar(query.ValueByParam("KULGRUP_KASA_GIZLE").AsString(), 'H') == 'E'
        xKasaParam.rec_PASIF_KILIT_OLAN_KARTGIZLE = StrToChar(query.ValueByParam("PASIF_KILIT_OLAN_KARTGIZLE").AsString(), 'H') == 'E'

    } catch (e: java.lang.Exception) {
    } finally {
        // Runs in finally, so the query is closed whether reading succeeded or threw.
        query.Close()
    }
}

/**
 * Returns TBLKASAISLEM rows ordered by SIRA, skipping module 'O' and document types 21 and 22.
 * When the user has a permission row, only the listed types are returned. Module 'S' rows appear
 * only when the quantity prompt is on.
 */
fun KasaIslemOku(kasaPrm: TKasaParam): ArrayList<TKasaIslem> {
    var A = ""

    // kullanıcı yetkisinde kasa işlemleri
    val qUserAuth = BtQuery()
    // Permission row is per user and per branch; the user id goes in unquoted, the branch code
    // inside quotes.
    qUserAuth.sql.text = "SELECT VALUE_STR FROM TBLMOBKULYETKI WHERE PARAM = 'ACIK_KASA_ISLEMLERI' "+
            " AND KULLANICI_NO = "+ appInfo.appUserID+
            " AND SUBE_KODU = '"+ appInfo.appSube_Kodu +"'"
    qUserAuth.Open()
    // VALUE_STR becomes an IN list by dropping parentheses and turning ';' into ','; e.g.
    // "(1;2;5)" gives " AND ISLEM_BELGE_TIPI IN (1,2,5) ". With no row the filter is empty and
    // every type passes.
    var yetkiSql = if (qUserAuth.Found()) " AND ISLEM_BELGE_TIPI IN ("+
            qUserAuth.FieldByName("VALUE_STR").AsString().replace("(","").replace(")","").replace(";",",") +
            ") " else ""
    qUserAuth.Close()

    var r = arrayListOf<TKasaIslem>()
    val qKasaIslem = BtQuery()
    // The WHERE is already in this text, so the lines added below only append conditions, and
    // ORDER BY must be added last.
    qKasaIslem.sql.text = "SELECT * FROM TBLKASAISLEM WHERE SIRA <> '-1' $yetkiSql AND ISLEM_MODUL_KODU<>'O' AND ISLEM_BELGE_TIPI NOT IN (21, 22)"

    if (!kasaPrm.rec_MIKTAR_SORULSUN)
        qKasaIslem.sql.Add("AND ISLEM_MODUL_KODU<>'S'")
    qKasaIslem.sql.Add("ORDER BY SIRA")

    qKasaIslem.Open()
    if (qKasaIslem.Found()) {
        // The first row is read before any Next call, and Next is called once per row, so
        // RecordCount rows are visited in SIRA order.
        for (i in 0 until qKasaIslem.RecordCount()) {
            r.add(TKasaIslem(qKasaIslem.FieldByName("ISLEM_BELGE_TIPI").AsInteger(),
                    qKasaIslem.FieldByName("SIRA").AsInteger(),
                    qKasaIslem.FieldByName("ISLEM_ADI").AsString(),
                    StrToChar(qKasaIslem.FieldByName("ISLEM_MODUL_KODU").AsString()),
                    StrToChar(qKasaIslem.FieldByName("ISLEM_CALISMA_TIPI").AsString()),
                    qKasaIslem.FieldByName("ISLEM_ACIKLAMA").AsString(),
                    qKasaIslem.FieldByName("YEVMIYE_TANIMI").AsString()))

            A = "arkadanvurdunmu " +qKasaIslem.FieldByName("ISLEM_ADI").AsString()
            println(A)

            qKasaIslem.Next()
        }
    }

    qKasaIslem.Close()
    return r
}


/**
 * Returns YeniKasaHrIsle's result. Codes map as kca C→2 G→1, kde/mdk C→20 G→19, kft C→24 G→23, ksp
 * C→26 G→25. The caller's belgeTipi is overwritten, so after the call it holds the number; a
 * second call with "2" is not remapped. A gcKod other than 'C'/'G' leaves belgeTipi as "".
 */
fun KasaHrIsle(xKasaHR: TKasaHR, recDelete: Boolean = false): Int {

    val btMesEvent: BtMesEventListener = object: BtMesEventListener{
        override fun BtMesTamamClick() {

        }
    }

    // belge tipi, giriş/çıkış koduna göre kasa işlem koduna çevrilir
    when (xKasaHR.belgeTipi) {
        "kca" -> {
            var belgeTipi = ""

            when (StrToChar(xKasaHR.gcKod)) {
                'C' -> belgeTipi = "2"

                'G' -> belgeTipi = "1"
            }

            xKasaHR.belgeTipi = belgeTipi

            return YeniKasaHrIsle(xKasaHR, recDelete)
        }
        "kde", "mdk" -> {
            var belgeTipi = ""

            when (StrToChar(xKasaHR.gcKod)) {
                'C' -> belgeTipi = "20"

                'G' -> belgeTipi = "19"
            }

            xKasaHR.belgeTipi = belgeTipi

            return YeniKasaHrIsle(xKasaHR, recDelete)
        }
        "kft" -> {
            var belgeTipi = ""

            when (StrToChar(xKasaHR.gcKod)) {
                'C' -> belgeTipi = "24"

                'G' -> belgeTipi = "23"
            }

            xKasaHR.belgeTipi = belgeTipi

            return YeniKasaHrIsle(xKasaHR, recDelete)
        }
        "ksp" -> {
            var belgeTipi = ""

            when (StrToChar(xKasaHR.gcKod)) {
                'C' -> belgeTipi = "26"

                'G' -> belgeTipi = "25"
            }

            xKasaHR.belgeTipi = belgeTipi

            return YeniKasaHrIsle(xKasaHR, recDelete)
        }

    }

    // Codes not matched above reach here with belgeTipi unchanged.
    return YeniKasaHrIsle(xKasaHR, recDelete)
}

/**
 * Saves or deletes the one cash movement that belongs to the given source record. It can also pass
 * the matching current-account movement to CariHrIsle. Returns 1 only after the delete path. The
 * save path and every rejected check return 0; a database error is shown like a rejected check
 * and returns 0 too, a failed delete included.
 */
fun YeniKasaHrIsle(xKasaHr: TKasaHR, recDelete: Boolean = false): Int {
    // Empty handler passed to every BtMes below, so closing a message triggers nothing further.
    val btMesEvent: BtMesEventListener = object: BtMesEventListener{
        override fun BtMesTamamClick() {

        }
    }

    val qKasaHr = BtQuery()
    // Holds the current-account movement built from the cash row; it is used only when
    // cariyeIslensin is set.
    val kasaCahar = TCariHR()

    // The record must have been reset by the caller (recCleared); otherwise nothing is read or
    // written.
    if (!xKasaHr.recCleared) {
        BtMes("Kasa Hareketi: Değişken Sıfırlama Yapılmamış.", mListener = btMesEvent)
        return 0
    }

    // The amount check is skipped on delete, so a delete with tutar 0 goes ahead.
    if (xKasaHr.tutar <= 0 && !recDelete) {
        BtMes(" Kasa Hareketinde Tutar Sıfır Olamaz: ${xKasaHr.tutar} \n Kayıtlar YAPILMADI", mListener = btMesEvent)
        return 0
    }

    if (xKasaHr.kasaKodu.length == 0) {
        BtMes("Kasa Kodu Boş Olamaz. BelgeNo: " + xKasaHr.belgeNo + " \n Kayıtlar Yapılmadı", mListener = btMesEvent)
        return 0
    }

    // Rejected only when belgeNo is empty, MODUL_RECNO <= 0 and this is not a delete; e.g. belgeNo
    // "" with MODUL_RECNO 5 passes.
    if (xKasaHr.belgeNo.length == 0 && (xKasaHr.MODUL_RECNO <= 0 && !recDelete)) {
        BtMes("Kasa Hareketinde Modül ve Belge Kayıt Numarası Sıfır Olamaz: ${xKasaHr.MODUL_RECNO} Belge No: ${xKasaHr.belgeNo} \n Kayıtlar Yapılmadı", mListener = btMesEvent)
        return 0
    }

    try {
        // recNo is written as KASA_KODU_RECID, dovizTipi goes to the account movement, and the
        // desk's SUBE_KODU is stored in TRANSFER_SUBE_KODU for the branch choice further down.
        qKasaHr.sql.text = "SELECT REC_NO, DOVIZ_TIPI, SUBE_KODU FROM TBLKASASB WHERE KASA_KODU = '${sqlMetin(xKasaHr.kasaKodu)}'"
        qKasaHr.Open()

        val recNo = qKasaHr.FieldByName("REC_NO").AsInteger()
        var dovizTipi = qKasaHr.FieldByName("DOVIZ_TIPI").AsInteger()
        xKasaHr.TRANSFER_SUBE_KODU = qKasaHr.FieldByName("SUBE_KODU").AsInteger()

        if (xKasaHr.TRANSFER_SUBE_KODU == appInfo.appSube_Kodu) {
            if (xKasaHr.subeKodu > -1 && xKasaHr.subeKodu != appInfo.appSube_Kodu) {
            }
        }

        // The same query object is reused to find the existing movement. IFNULL makes NULL columns
        // compare as 0 and '' so rows without module data can still match.
        qKasaHr.sql.text = "SELECT * FROM TBLKASAHR"
        qKasaHr.sql.Add(" WHERE 1=1")
        qKasaHr.sql.Add(" AND IFNULL(MODUL_RECNO, 0) = ${xKasaHr.MODUL_RECNO}")
        qKasaHr.sql.Add(" AND IFNULL(MODUL_TBL, '') = '${sqlMetin(xKasaHr.MODUL_TBL)}'")

        // With MODUL_RECNO 0 the module pair is not specific enough, so the document number is
        // added to the match.
        if (xKasaHr.MODUL_RECNO == 0) {
            qKasaHr.sql.Add(" AND IFNULL(BELGE_NO, '') = '${sqlMetin(xKasaHr.belgeNo)}'")
        }

        qKasaHr.Open()

        // With more than one match it refuses to choose and stops, in both the save and delete
        // paths.
        if (qKasaHr.Found() && qKasaHr.RecordCount() > 1) {
            BtMes("Düzeltmek için birden fazla kasa hareketi bulundu. Mükerrer Kayıtlar Kontrol Edilmeli!!!", mListener = btMesEvent)
            return 0
        }

        // Save path: the found row is edited in place, otherwise a new row is inserted.
        if (!recDelete) {
            if (qKasaHr.Found()) {
                qKasaHr.Edit()
            } else {
                qKasaHr.Insert()
            }

            qKasaHr.FieldByName("MODUL_KOD").AsString = xKasaHr.MODUL_KOD
            qKasaHr.FieldByName("KASA_KODU_RECID").AsInteger = recNo
            qKasaHr.FieldByName("BELGE_NO").AsString = xKasaHr.belgeNo
            qKasaHr.FieldByName("BELGE_TIPI").AsString = xKasaHr.belgeTipi
            qKasaHr.FieldByName("CMBK_KODU").AsString = xKasaHr.cmKod
            qKasaHr.FieldByName("TARIH").AsString = xKasaHr.tarih

            // Value date defaults to the document date, and the caller's object is updated too.
            if (xKasaHr.VALOR_TARIHI.length == 0) {
                xKasaHr.VALOR_TARIHI = xKasaHr.tarih
            }

            qKasaHr.FieldByName("VALOR_TARIHI").AsString = xKasaHr.VALOR_TARIHI
            qKasaHr.FieldByName("DOVIZ_TUTAR").AsFloat = xKasaHr.doviz_Tutar
            qKasaHr.FieldByName("DOVIZ_KUR").AsFloat = xKasaHr.doviz_Kur
            qKasaHr.FieldByName("KASA_ACIKLAMA").AsString = xKasaHr.kasa_Aciklama

            if (xKasaHr.kasaYevmiye_Aciklama.length == 0) {

                // Default journal text is evrakNo + " Nl." + the operation description for
                // belgeTipi + cmIsim; e.g. "A12", "X", "Y" give "A12 Nl.X Y".
                xKasaHr.kasaYevmiye_Aciklama = xKasaHr.evrakNo + " Nl."+ GetKasaIslemAciklama(xKasaHr.belgeTipi) +" "+ xKasaHr.cmIsim
            }

            qKasaHr.FieldByName("YEVMIYE_ACIKLAMA").AsString = xKasaHr.kasaYevmiye_Aciklama

            // Replaces the value set above: an empty kasa_Aciklama falls back to the journal text.
            qKasaHr.FieldByName("KASA_ACIKLAMA").AsString = if (xKasaHr.kasa_Aciklama.length > 0) xKasaHr.kasa_Aciklama else xKasaHr.kasaYevmiye_Aciklama
            qKasaHr.FieldByName("BT_STRING_2").AsString = xKasaHr.kasaBtString2
            qKasaHr.FieldByName("EVRAK_NO").AsString = xKasaHr.evrakNo
            // The desk's branch wins when it differs from the app branch. Otherwise subeKodu is
            // used if it is set (> -1) and different, else the app branch. E.g. app 1, desk 1,
            // subeKodu 3 gives 3; desk 2 gives 2.
            if (xKasaHr.TRANSFER_SUBE_KODU != appInfo.appSube_Kodu) {
                qKasaHr.FieldByName("SUBE_KODU").AsInteger = xKasaHr.TRANSFER_SUBE_KODU
            } else {
                if (xKasaHr.subeKodu > -1 && xKasaHr.subeKodu != appInfo.appSube_Kodu) {
                    qKasaHr.FieldByName("SUBE_KODU").AsInteger = xKasaHr.subeKodu
                } else {
                    qKasaHr.FieldByName("SUBE_KODU").AsInteger = appInfo.appSube_Kodu
                }

            }

            qKasaHr.FieldByName("MIKTAR").AsFloat = xKasaHr.kasa_Miktar

            // Registration columns are written only when KAYIT_BELGE_TURU > 0; otherwise the row's
            // values for them are left alone.
            if (xKasaHr.KAYIT_BELGE_TURU > 0) {
                qKasaHr.FieldByName("KAYIT_BELGE_TURU").AsInteger = xKasaHr.KAYIT_BELGE_TURU
                qKasaHr.FieldByName("KAYIT_BELGE_TURU_DIGER").AsString = xKasaHr.KAYIT_BELGE_TURU_DIGER
                qKasaHr.FieldByName("KAYIT_ODEME_SEKLI").AsInteger = xKasaHr.KAYIT_ODEME_SEKLI
            }

            qKasaHr.FieldByName("MODUL_RECNO").AsInteger = xKasaHr.MODUL_RECNO
            qKasaHr.FieldByName("MODUL_TBL").AsString = xKasaHr.MODUL_TBL
            // An empty MUHFISNUM is stored as belgeNo in the row only; the object keeps its empty
            // value.
            qKasaHr.FieldByName("MUHFISNUM").AsString = if (xKasaHr.MUHFISNUM.length == 0) xKasaHr.belgeNo else xKasaHr.MUHFISNUM

            // These optional columns are written only when the matching global switch is on.
            if (genelPrm.rec_KONTROL_RAPOR_KODU_SORULSUN) {
                qKasaHr.FieldByName("KONTROL_KODU").AsInteger = xKasaHr.raporKontrolKodu
            }

            if (genelPrm.rec_PLASIYER_UYGULAMASI == 'E') {
                qKasaHr.FieldByName("PLASIYER_KODU").AsString = xKasaHr.PLASIYERKODU
            }

            if (genelPrm.rec_PROJE_UYGULAMASI) {
                qKasaHr.FieldByName("PROJE_KODU").AsString = xKasaHr.PROJEKODU
            }

            // 'C' (payment) puts tutar in CIKAN_TUTAR, and 'G' (receipt) puts it in GIREN_TUTAR.
            // Any other gcKod maps to 'X' and writes neither column.
            when (StrToChar(xKasaHr.gcKod, 'X')) {
                //Kasa Ödeme
                'C' -> {
                    qKasaHr.FieldByName("GIREN_TUTAR").AsFloat = 0.0
                    qKasaHr.FieldByName("CIKAN_TUTAR").AsFloat = xKasaHr.tutar

                }
                //Kasa Tahsilât
                'G' -> {
                    qKasaHr.FieldByName("GIREN_TUTAR").AsFloat = xKasaHr.tutar
                    qKasaHr.FieldByName("CIKAN_TUTAR").AsFloat = 0.0

                }
            }

            // Every row saved here gets MOBIL_FLAG 1.
            qKasaHr.FieldByName("MOBIL_FLAG").AsInteger = 1
            qKasaHr.Post()
            // A non-"0" errorCode becomes an exception, which the catch below shows before the
            // function returns 0.
            if (qKasaHr.errorCode != "0") throw Exception(qKasaHr.errorMessage)

            // The new row's identity becomes kasahr_RecNo, which links the account movement
            // through MODUL_RECNO with MODUL_TBL "TBLKASAHR".
            xKasaHr.kasahr_RecNo = qKasaHr.getBtTableIdentity()

            if (xKasaHr.cariyeIslensin) {

                // Account code and document number are read back from the row just posted, not
                // from the input object.
                kasaCahar.cari_Kod = qKasaHr.FieldByName("CMBK_KODU").AsString()
                kasaCahar.belge_No = qKasaHr.FieldByName("BELGE_NO").AsString()
                // The account document type is "ks" plus the operation type, e.g. "2" gives "ks2".
                kasaCahar.belge_Tipi = "ks" + xKasaHr.belgeTipi
                kasaCahar.modul_Kod = "ks"
                kasaCahar.CMBKKOD = xKasaHr.kasaKodu
                kasaCahar.takip_Tarihi = xKasaHr.tarih
                kasaCahar.odeme_Vade = xKasaHr.tarih
                kasaCahar.evrak_No = xKasaHr.evrakNo
                kasaCahar.tutar = xKasaHr.tutar
                kasaCahar.doviz_Tipi = dovizTipi
                kasaCahar.doviz_Tutar = xKasaHr.doviz_Tutar
                kasaCahar.MODUL_RECNO = xKasaHr.kasahr_RecNo
                kasaCahar.MODUL_TBL = "TBLKASAHR"
                kasaCahar.raporKontrolKodu = xKasaHr.raporKontrolKodu
                if (xKasaHr.KAYIT_BELGE_TURU > 0) {
                    kasaCahar.KAYIT_BELGE_TURU = xKasaHr.KAYIT_BELGE_TURU
                    kasaCahar.KAYIT_BELGE_TURU_DIGER = xKasaHr.KAYIT_BELGE_TURU_DIGER
                    kasaCahar.KAYIT_ODEME_SEKLI = xKasaHr.KAYIT_ODEME_SEKLI
                }
                kasaCahar.MUHFISNUM = xKasaHr.MUHFISNUM

                kasaCahar.cariYevmiye_Aciklama = ""

                // This changes only the caller's object after the row was posted; the stored
                // KASA_ACIKLAMA is not affected.
                if (xKasaHr.kasa_Aciklama.length == 0 && xKasaHr.kasaYevmiye_Aciklama.length > 0) {
                    xKasaHr.kasa_Aciklama = xKasaHr.kasaYevmiye_Aciklama
                }

                // Cash out ('C') is debit 'B', cash in ('G') is credit 'A', and anything else is
                // '-'.
                when (StrToChar(xKasaHr.gcKod, 'X')) {
                    //Kasa Ödeme
                    'C' -> kasaCahar.borcAlacak = 'B'
                    //Kasa Tahsilât
                    'G' -> kasaCahar.borcAlacak = 'A'
                    else -> {
                        kasaCahar.borcAlacak = '-'
                    }
                }

                kasaCahar.odeme_Tipi = 0

                // CariHrIsle's result is not checked here.
                CariHrIsle(kasaCahar, recDelete)
            }
        } else {


            if (xKasaHr.cariyeIslensin) {
                // Delete path: the account movement is passed to CariHrIsle with recDelete true
                // first, built from the found row while it still exists.
                xKasaHr.kasahr_RecNo = qKasaHr.FieldByName("REC_NO").AsInteger()
                if (qKasaHr.Found()) {
                    kasaCahar.cari_Kod = qKasaHr.FieldByName("CMBK_KODU").AsString()
                    kasaCahar.belge_No = qKasaHr.FieldByName("BELGE_NO").AsString()
                    kasaCahar.belge_Tipi = "ks" + xKasaHr.belgeTipi
                    kasaCahar.modul_Kod = "ks"
                    kasaCahar.CMBKKOD = xKasaHr.kasaKodu
                    kasaCahar.takip_Tarihi = xKasaHr.tarih
                    kasaCahar.odeme_Vade = xKasaHr.tarih
                    kasaCahar.evrak_No = xKasaHr.evrakNo
                    kasaCahar.tutar = xKasaHr.tutar
                    kasaCahar.doviz_Tipi = dovizTipi
                    kasaCahar.doviz_Tutar = xKasaHr.doviz_Tutar
                    kasaCahar.MODUL_RECNO = xKasaHr.kasahr_RecNo
                    kasaCahar.MODUL_TBL = "TBLKASAHR"
                    kasaCahar.raporKontrolKodu = xKasaHr.raporKontrolKodu
                    if (xKasaHr.KAYIT_BELGE_TURU > 0) {
                        kasaCahar.KAYIT_BELGE_TURU = xKasaHr.KAYIT_BELGE_TURU
                        kasaCahar.KAYIT_BELGE_TURU_DIGER = xKasaHr.KAYIT_BELGE_TURU_DIGER
                        kasaCahar.KAYIT_ODEME_SEKLI = xKasaHr.KAYIT_ODEME_SEKLI
                    }
                    kasaCahar.MUHFISNUM = xKasaHr.MUHFISNUM

                    kasaCahar.cariYevmiye_Aciklama = ""

                    if (xKasaHr.kasa_Aciklama.length == 0 && xKasaHr.kasaYevmiye_Aciklama.length > 0) {
                        xKasaHr.kasa_Aciklama = xKasaHr.kasaYevmiye_Aciklama
                    }

                    when (StrToChar(xKasaHr.gcKod, 'X')) {
                        //Kasa Ödeme
                        'C' -> kasaCahar.borcAlacak = 'B'
                        //Kasa Tahsilât
                        'G' -> kasaCahar.borcAlacak = 'A'
                        else -> {
                            kasaCahar.borcAlacak = '-'
                        }
                    }

                    kasaCahar.odeme_Tipi = 0

                    CariHrIsle(kasaCahar, recDelete)
                }
            }

            // Deletes only when a row was found; with no match the function still returns 1.
            if (qKasaHr.Found()) {
                qKasaHr.Delete()
                if (qKasaHr.errorCode != "0") throw Exception(qKasaHr.errorMessage)
            }

            return 1
        }

    } catch (e: java.lang.Exception) {
        BtMes("Kasa Hareketi İşlenemedi: ${e.message}", mListener = btMesEvent)
    } finally {
        qKasaHr.Close()
    }

    return 0
}

/**
 * Each helper runs a one-row lookup through SQLQuery, with string keys quoted by sqlMetin.
 */
fun GetKasaRecID(kasaKodu: String): Int {
    return SQLQuery("SELECT REC_NO FROM TBLKASASB WHERE KASA_KODU = '${sqlMetin(kasaKodu)}'").FieldByName("REC_NO").AsInteger()
}

fun GetKasaIsim(kasaKodu: String): String {
    return SQLQuery("SELECT KASA_TANIMI FROM TBLKASASB WHERE KASA_KODU = '${sqlMetin(kasaKodu)}'").FieldByName("KASA_TANIMI").AsString()
}

/**
 * The record number goes into the SQL as an unquoted number.
 */
fun GetKasaKoduByRecID(recNo: Int): String {
    return SQLQuery("SELECT KASA_KODU FROM TBLKASASB WHERE REC_NO = ${recNo}").FieldByName("KASA_KODU").AsString()
}

/**
 * The operation type is compared as a quoted string; YeniKasaHrIsle uses this result for its
 * default journal text.
 */
fun GetKasaIslemAciklama(islemBelgeTipi: String): String {
    return SQLQuery("SELECT ISLEM_ACIKLAMA FROM TBLKASAISLEM WHERE ISLEM_BELGE_TIPI = '${sqlMetin(islemBelgeTipi)}'").FieldByName("ISLEM_ACIKLAMA").AsString()
}

/**
 * Points the picker button at the cash desks of the app's current branch. KASA_TANIMI is added to
 * the master fields, separated by ';', only when kasaTanimi is true.
 */
fun DoKasaRehber(btn: BitekBt, kasaTanimi: Boolean = false) {

    btn.setBtSQL("SELECT KASA_KODU, KASA_TANIMI, SUBE_KODU FROM TBLKASASB WHERE 1=1 AND SUBE_KODU = " + appInfo.appSube_Kodu + " /*AND IFNULL(PASIF_KART,0)=0*/")
    btn.setBtMasterFields( "KASA_KODU" + if (kasaTanimi) ";KASA_TANIMI" else "")

}

// Tek tırnak içindeki SQL metin değeri için tırnakları çiftler
private fun sqlMetin(value: String): String {
    // E.g. "a'b" becomes "a''b", so the value stays one literal inside '...'.
    return value.replace("'", "''")
}
