/*
 * Reads and writes bank data through BtQuery and SQLQuery. Bank settings are loaded into a
 * TBankaParam. A TBankaHr is checked and then becomes an insert, update or delete of one matching
 * TBLBANKHR row, and the operation types the current user may see are listed from TBLBANKISLEM.
 * Small lookups convert between a bank account code and its record number, name or type. The write
 * path uses two of them, GetBankaRecID and GetBankaIslemAciklama, while it fills the row. Problems
 * with the input are shown to the user through BtMes, and the write returns 0 in those cases.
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

/**
 * Fills xBankaParam from the BANKA parameter group in statement order. If any read throws, the
 * catch stops the filling silently, so later fields keep whatever values they had before the call.
 */
fun BankaParamOku(xBankaParam: TBankaParam) {
    // btQuery is what ParamGenelAyar is handed, and it is also the object every ValueByParam call
    // below reads from.
    val btQuery = BtQuery()
    // the query returned by ParamGenelAyar is the one closed at the end
    var paramQuery = btQuery
    // paramQuery starts as btQuery so that the finally block still has a query to close if
    // ParamGenelAyar itself throws.
    try {
        paramQuery = ParamGenelAyar(btQuery, "BANKA")
        // Each flag becomes true only when StrToChar yields 'E'. 'H' is passed as the second
        // argument, and any other result gives false.
        xBankaParam.rec_KDV_UYGULAMASI = StrToChar(btQuery.ValueByParam("KDV_UYGULAMASI").AsString(), 'H') == 'E'
        xBankaParam.rec_MIKTAR_SORULSUN = StrToChar(btQuery.ValueByParam("MIKTAR_SORULSUN").AsString(), 'H') == 'E'
        xBankaParam.rec_YEVMIYE_ACIKLAMA_SOR = StrToChar(btQuery.ValueByParam("YEVMIYE_ACIKLAMA_SOR").AsString(), 'H') == 'E'
        xBankaParam.rec_REFERANS_SORULSUN = StrToChar(btQuery.ValueByParam("REFERANS_SORULSUN").AsString(), 'H') == 'E'
        xBankaParam.rec_YEVMIYE_ACIKLAMA_SOR = StrToChar(btQuery.ValueByParam("YEVMIYE_ACIKLAMA_SOR").AsString(), 'H') == 'E'
        xBankaParam.rec_EKSI_BAKIYEDE_ISLEM_DURSUN = StrToChar(btQuery.ValueByParam("EKSI_BAKIYEDE_ISLEM_DURSUN").AsString(), 'H') == 'E'
        xBankaParam.rec_KREDI_UYGULAMASI = StrToChar(btQuery.ValueByParam("KREDI_UYGULAMASI").AsString(), 'H') == 'E'
        xBankaParam.rec_PLASIYER_SORULSUN_MU = StrToChar(btQuery.ValueByParam("PLASIYER_SORULSUN_MU").AsString(), 'H') == 'E'
        xBankaParam.rec_PERSONEL_MAAS_ENTEGRE = StrToChar(btQuery.ValueByParam("PERSONEL_MAAS_ENTEGRE").AsString(), 'H') == 'E'
        xBankaParam.rec_VALOR_SORULSUN = StrToChar(btQuery.ValueByParam("VALOR_SORULSUN").AsString(), 'H') == 'E'
        xBankaParam.rec_BANKA_HAREKET_SUBELERE_ACIK = StrToChar(btQuery.ValueByParam("BANKA_HAREKET_SUBELERE_ACIK").AsString(), 'H') == 'E'
        xBankaParam.rec_CARI_HAVEFT_CARIBANKA_SOR = StrToChar(btQuery.ValueByParam("CARI_HAVEFT_CARIBANKA_SOR").AsString(), 'H') == 'E'
        xBankaParam.rec_KULGRUP_BANKA_GIZLE = StrToChar(btQuery.ValueByParam("KULGRUP_BANKA_GIZLE").AsString(), 'H') == 'E'
        xBankaParam.rec_PASIF_KILIT_OLAN_KARTGIZLE = StrToChar(btQuery.ValueByParam("PASIF_KILIT_OLAN_KARTGIZLE").AsString(), 'H') == 'E'

        xBankaParam.rec_FIRMA_KK_UYGULAMASI = StrToChar(btQuery.ValueByParam("FIRMA_KK_UYGULAMASI").AsString(), 'H') == 'E'
        xBankaParam.rec_FIRMA_KK_BANKA_TAKSIT_KADAR = StrToChar(btQuery.ValueByParam("FIRMA_KK_BANKA_TAKSIT_KADAR").AsString(), 'H') == 'E'
        // Some settings are plain text rather than flags, so the stored string is copied without
        // conversion.
        xBankaParam.rec_FIRMA_KK_HAREKET_VADE = btQuery.ValueByParam("FIRMA_KK_HAREKET_VADE").AsString()
        xBankaParam.rec_FIRMA_KK_ODEME_MUH_DESTEGI = StrToChar(btQuery.ValueByParam("FIRMA_KK_ODEME_MUH_DESTEGI").AsString(), 'H') == 'E'
        xBankaParam.rec_FIRMA_KK_BANKA_ISLEM_VARMI = StrToChar(btQuery.ValueByParam("FIRMA_KK_BANKA_ISLEM_VARMI").AsString(), 'H') == 'E'
        xBankaParam.rec_POS_UYGULAMASI = StrToChar(btQuery.ValueByParam("POS_UYGULAMASI").AsString(), 'H') == 'E'
        xBankaParam.rec_BAYI_POS_UYGULAMASI = StrToChar(btQuery.ValueByParam("BAYI_POS_UYGULAMASI").AsString(), 'H') == 'E'
        xBankaParam.rec_POS_CARI_TAKSIT_KADAR = StrToChar(btQuery.ValueByParam("POS_CARI_TAKSIT_KADAR").AsString(), 'H') == 'E'
        xBankaParam.rec_POS_BANKA_TAKSIT_KADAR = StrToChar(btQuery.ValueByParam("POS_BANKA_TAKSIT_KADAR").AsString(), 'H') == 'E'
        xBankaParam.rec_POSATLA = StrToChar(btQuery.ValueByParam("POSATLA").AsString(), 'H') == 'E'
        xBankaParam.rec_MUHASEBE_ISLEME_KART_DEF = btQuery.ValueByParam("MUHASEBE_ISLEME_KART_DEF").AsString()
        xBankaParam.rec_KKART_TAHSILAT_TCMB_ISTENSIN = StrToChar(btQuery.ValueByParam("KKART_TAHSILAT_TCMB_ISTENSIN").AsString(), 'H') == 'E'
        xBankaParam.rec_OTO_KAMBIYO_OLUSTUR = StrToChar(btQuery.ValueByParam("OTO_KAMBIYO_OLUSTUR").AsString(), 'H') == 'E'

        xBankaParam.rec_KKART_KOMISYON_AKTIF = StrToChar(btQuery.ValueByParam("KKART_KOMISYON_AKTIF").AsString(), 'H') == 'E'
        xBankaParam.rec_KOM_PLASIYER_KODU_HAREKETTEN = StrToChar(btQuery.ValueByParam("KOM_PLASIYER_KODU_HAREKETTEN").AsString(), 'H') == 'E'
        xBankaParam.rec_KOM_PLASIYER_KODU = btQuery.ValueByParam("KOM_PLASIYER_KODU").AsString()
        xBankaParam.rec_KKART_ISKONTO_AKTIF = StrToChar(btQuery.ValueByParam("KKART_ISKONTO_AKTIF").AsString(), 'H') == 'E'
        xBankaParam.rec_KKART_HAREKET_ISLE = StrToChar(btQuery.ValueByParam("KKART_HAREKET_ISLE").AsString(), 'H') == 'E'
        xBankaParam.rec_ISK_MUH_KODU = btQuery.ValueByParam("ISK_MUH_KODU").AsString()

        xBankaParam.rec_ISK_PLASIYER_KODU_HAREKETTEN = StrToChar(btQuery.ValueByParam("ISK_PLASIYER_KODU_HAREKETTEN").AsString(), 'H') == 'E'
        xBankaParam.rec_ISK_PLASIYER_KODU = btQuery.ValueByParam("ISK_PLASIYER_KODU").AsString()

    } catch (e: Exception) {
    } finally {
        paramQuery.Close()
    }
}

/**
 * Returns 0 when a check fails or an exception is caught, 1 after a delete request, and otherwise
 * the record number of the row it wrote. It changes xBankaHr along the way: gcKod, valor_Tarihi,
 * bankaYEVMIYE_ACIKLAMA and bankahr_RecNo may all be filled in.
 */
fun BankaHrIsle(xBankaHr: TBankaHr, recDelete: Boolean = false): Int {
    var xResult = 0
    // This listener is passed to every BtMes call in this function. Three handlers only call
    // super, and the Tamam handler does nothing.
    val l: BtMesEventListener = object : BtMesEventListener {

        override fun BtMesEvetClick() {
            super.BtMesEvetClick()
        }

        override fun BtMesHayirClick() {
            super.BtMesHayirClick()
        }

        override fun BtMesIptalClick() {
            super.BtMesIptalClick()
        }

        override fun BtMesTamamClick() {}
    }
    // This check runs even for deletes. The other three checks are skipped when recDelete is true.
    if (!xBankaHr.recCleared) {
        BtMes("Banka Hareketi: Değişken Sıfırlama Yapılmamış.", null, null, l)
        return xResult
    }
    // A zero or negative amount is rejected. For example, a tutar of 0 on a save request returns 0
    // and writes nothing.
    if (xBankaHr.tutar <= 0 && recDelete == false) {
        BtMes(
            "Banka Hareketinde Tutar Sıfır Olamaz: " + xBankaHr.tutar + " Belge No: " + xBankaHr.belgeNo + " \n Kayıtlar Yapılmadı",
            null, null, l
        )
        return xResult
    }
    if (xBankaHr.bankaHesapKodu.length == 0 && recDelete == false) {
        BtMes(
            "Banka Kodu Boş Olamaz. Belge No: " + xBankaHr.belgeNo + " \n Kayıtlar Yapılmadı",
            null, null, l
        )
        return xResult
    }
    // At least one key must exist to find the row: either a document number or a positive
    // MODUL_RECNO.
    if (xBankaHr.belgeNo.length == 0 && xBankaHr.MODUL_RECNO <= 0 && recDelete == false) {
        BtMes(
            "Banka Hareketinde Modül ve Belge Kayıt Numarası Sıfır Olamaz: " + xBankaHr.MODUL_RECNO + " \n Kayıtlar Yapılmadı",
            null, null, l
        )
        return xResult
    }
    try {
        // An empty gcKod is derived from borcAlacak: 'A' gives "C" and 'B' gives "G". The amount
        // switch below uses this value to choose the column that receives tutar.
        if (xBankaHr.gcKod.length === 0) {
            when (xBankaHr.borcAlacak) {
                'A' -> xBankaHr.gcKod = "C"
                'B' -> xBankaHr.gcKod = "G"
                else -> xBankaHr.gcKod = ""
            }
        }
        val btQuery = BtQuery()
        var sSubeWhere = ""
        // With a branch given, the lookup covers that branch plus the app's own branch. For
        // example, subeKodu 3 with app branch 1 gives "IN ( 1,3)", and subeKodu 1 gives "IN ( 1)".
        // A value of -1 adds no branch filter.
        if (xBankaHr.subeKodu > -1) sSubeWhere =
            if (xBankaHr.subeKodu == appInfo.getAppSube_Kodu()) " AND IFNULL(SUBE_KODU, -1) IN ( " + xBankaHr.subeKodu + ")" else " AND IFNULL(SUBE_KODU, -1) IN ( " + appInfo.getAppSube_Kodu() + "," + xBankaHr.subeKodu + ")"
        btQuery.SQL.setText("SELECT * FROM TBLBANKHR")
        btQuery.SQL.Add("WHERE 1=1")
        // The row is matched on MODUL_RECNO and MODUL_TBL. BELGE_NO is added to the match only
        // when MODUL_RECNO is 0.
        btQuery.SQL.Add(" AND IFNULL(MODUL_RECNO, 0) = " + xBankaHr.MODUL_RECNO)
        btQuery.SQL.Add(" AND IFNULL(MODUL_TBL, '') = '" + sqlStr(xBankaHr.MODUL_TBL) + "'")
        if (xBankaHr.MODUL_RECNO == 0) btQuery.SQL.Add(" AND IFNULL(BELGE_NO, '') = '" + sqlStr(xBankaHr.belgeNo) + "'")
        btQuery.SQL.Add(sSubeWhere)
        btQuery.Open()
        // More than one match means the row to change is ambiguous, so nothing is written and 0 is
        // returned.
        if (btQuery.Found() && btQuery.RecordCount() > 1) {
            BtMes(
                "Düzeltmek için birden fazla BANKA hareketi bulundu. Mükerrer Kayıtlar Kontrol Edilmeli! Belge No: '" + xBankaHr.belgeNo + "' ",
                null,
                null,
                l
            )
            return xResult
        }
        if (recDelete) {
            if (btQuery.Found()) {
                btQuery.Delete()
            }
            // A delete returns 1 whether or not a row was found.
            return 1
        }
        // Editing the found row or inserting a new one makes repeated calls for the same document
        // update a single row.
        if (btQuery.Found()) btQuery.Edit() else btQuery.Insert()
        btQuery.FieldByName("MODUL_KOD").setAsString(xBankaHr.modul_Kod)
        // The account code is stored as its TBLBANKASB record number, looked up by code.
        btQuery.FieldByName("BANKA_HESAP_KODU_RECID")
            .setAsInteger(GetBankaRecID(xBankaHr.bankaHesapKodu))
        btQuery.FieldByName("BELGE_NO").setAsString(xBankaHr.belgeNo)
        btQuery.FieldByName("BELGE_TIPI").setAsString(xBankaHr.bankaBelgeTipi)
        btQuery.FieldByName("CMBK_KODU").setAsString(xBankaHr.cmbk_Kodu)
        btQuery.FieldByName("TARIH").setAsString(xBankaHr.tarih)
        // An empty value date defaults to the transaction date and is also written back into
        // xBankaHr.
        if (xBankaHr.valor_Tarihi.length === 0) xBankaHr.valor_Tarihi = xBankaHr.tarih
        btQuery.FieldByName("VALOR_TARIHI").setAsString(xBankaHr.valor_Tarihi)
        btQuery.FieldByName("DOVIZ_TUTAR").setAsFloat(xBankaHr.doviz_Tutar)
        btQuery.FieldByName("DOVIZ_KUR").setAsFloat(xBankaHr.doviz_Kur)
        btQuery.FieldByName("BANKA_ACIKLAMA").setAsString(xBankaHr.KAYIT_ACIKLAMA)
        btQuery.FieldByName("EVRAK_NO").setAsString(xBankaHr.evrakNo)

        // SUBE_KODU takes the requested branch only when it differs from the app branch. Otherwise
        // the app branch is stored.
        if (xBankaHr.subeKodu > -1 && xBankaHr.subeKodu != appInfo.getAppSube_Kodu()) {
            btQuery.FieldByName("SUBE_KODU").setAsInteger(xBankaHr.subeKodu)
        } else {
            btQuery.FieldByName("SUBE_KODU").setAsInteger(appInfo.getAppSube_Kodu())
        }

        btQuery.FieldByName("MIKTAR").setAsFloat(xBankaHr.banka_Miktar)
        // When no journal text is given, one is built in the form evrakNo + " Nl." + operation
        // description + " " + cmbk_Isim, using the TBLBANKISLEM description for bankaBelgeTipi.
        if (xBankaHr.bankaYEVMIYE_ACIKLAMA.length == 0) xBankaHr.bankaYEVMIYE_ACIKLAMA =
            xBankaHr.evrakNo + " Nl." + GetBankaIslemAciklama(xBankaHr.bankaBelgeTipi) + " " + xBankaHr.cmbk_Isim
        // This reads the row's current RAPOR_KODU. An edited row whose value is "AKTARIM" keeps
        // its existing journal text.
        if (btQuery.FieldByName("RAPOR_KODU").AsString() != "AKTARIM") {
            btQuery.FieldByName("YEVMIYE_ACIKLAMA").setAsString(xBankaHr.bankaYEVMIYE_ACIKLAMA)
        }
        // BANKA_ACIKLAMA was just set from KAYIT_ACIKLAMA. If that was empty, the journal text
        // fills it instead.
        if (btQuery.FieldByName("BANKA_ACIKLAMA").AsString().length == 0) {
            btQuery.FieldByName("BANKA_ACIKLAMA").setAsString(xBankaHr.bankaYEVMIYE_ACIKLAMA)
        }
        // The three document-type fields are written only when KAYIT_BELGE_TURU is positive.
        // Otherwise an edited row keeps its stored values.
        if (xBankaHr.KAYIT_BELGE_TURU > 0) {
            btQuery.FieldByName("KAYIT_BELGE_TURU").setAsInteger(xBankaHr.KAYIT_BELGE_TURU)
            btQuery.FieldByName("KAYIT_BELGE_TURU_DIGER")
                .setAsString(xBankaHr.KAYIT_BELGE_TURU_DIGER)
            btQuery.FieldByName("KAYIT_ODEME_SEKLI").setAsInteger(xBankaHr.KAYIT_ODEME_SEKLI)
        }
        btQuery.FieldByName("MODUL_RECNO").setAsInteger(xBankaHr.MODUL_RECNO)
        btQuery.FieldByName("MODUL_TBL").setAsString(xBankaHr.MODUL_TBL)
        // An empty MUHFISNUM falls back to the document number.
        btQuery.FieldByName("MUHFISNUM")
            .setAsString(if (xBankaHr.MUHFISNUM.length === 0) xBankaHr.belgeNo else xBankaHr.MUHFISNUM)
        // The control, salesperson and project codes are written only when the matching setting in
        // genelPrm is enabled.
        if (genelPrm.rec_KONTROL_RAPOR_KODU_SORULSUN) btQuery.FieldByName("KONTROL_KODU")
            .setAsInteger(xBankaHr.raporKontrolKodu)
        if (genelPrm.rec_PLASIYER_UYGULAMASI === 'E') btQuery.FieldByName("PLASIYER_KODU")
            .setAsString(xBankaHr.PLASIYERKODU)
        if (genelPrm.rec_PROJE_UYGULAMASI) btQuery.FieldByName("PROJE_KODU")
            .setAsString(xBankaHr.PROJEKODU)
        // 'G' and 'B' put the amount into GIREN_TUTAR, while 'C' and 'A' put it into CIKAN_TUTAR.
        // For example, borcAlacak 'A' with tutar 250.0 gives gcKod "C", so GIREN_TUTAR is 0.0 and
        // CIKAN_TUTAR is 250.0. Any other code leaves both amount columns untouched.
        when (StrToChar(xBankaHr.gcKod, 'X')) {
            'G' -> {
                btQuery.FieldByName("GIREN_TUTAR").setAsFloat(xBankaHr.tutar)
                btQuery.FieldByName("CIKAN_TUTAR").setAsFloat(0.0)
            }
            'B' -> {
                btQuery.FieldByName("GIREN_TUTAR").setAsFloat(xBankaHr.tutar)
                btQuery.FieldByName("CIKAN_TUTAR").setAsFloat(0.0)
            }
            'C', 'A' -> {
                btQuery.FieldByName("GIREN_TUTAR").setAsFloat(0.0)
                btQuery.FieldByName("CIKAN_TUTAR").setAsFloat(xBankaHr.tutar)
            }
            else -> {
            }
        }
        // Every row saved here gets MOBIL_FLAG 1.
        btQuery.FieldByName("MOBIL_FLAG").setAsInteger(1)
        btQuery.Post()
        // The identity value read back after Post is stored on xBankaHr and becomes the return
        // value.
        xBankaHr.bankahr_RecNo = btQuery.getBtTableIdentity()
        xResult = xBankaHr.bankahr_RecNo
        // A failure while closing is ignored, so it cannot turn a saved row into a 0 result.
        try {
            btQuery.Close()
        } catch (e: Exception) {
        }
    } catch (e: Exception) {
    }
    return xResult
}

/**
 * Builds one TBankaIslem per TBLBANKISLEM row with SIRA above 0, in SIRA order. Rows whose
 * ISLEM_MODUL_KODU is 'O' are always excluded.
 */
fun BankaIslemOku(isAcilisKayit: Boolean = false, islemModulKodu: Char = '-'): ArrayList<TBankaIslem> {
    var strWhere: String
    val queryKullanici = BtQuery()
    // The user's allowed operation types are read from TBLMOBKULYETKI for the current user and
    // branch.
    queryKullanici.SQL.setText("SELECT VALUE_STR FROM TBLMOBKULYETKI WHERE PARAM = 'ACIK_BANKA_ISLEMLERI' AND KULLANICI_NO = " + appInfo.getAppUserID() + " AND SUBE_KODU = '" + appInfo.getAppSube_Kodu() + "'")
    queryKullanici.Open()
    // The stored list is turned into an IN filter. For example, "(1;4;7)" becomes " AND
    // ISLEM_BELGE_TIPI IN (1,4,7) ". An empty or missing value adds no filter.
    strWhere = if (queryKullanici.Found() && queryKullanici.FieldByName("VALUE_STR").AsString() != ""){
        " AND  ISLEM_BELGE_TIPI IN (" + queryKullanici.FieldByName("VALUE_STR").AsString()
            .replace("(", "", false).replace(")", "", false)
            .replace(";", ",", false) + ") "
    } else {
        ""
    }

    var list : ArrayList<TBankaIslem> = arrayListOf()
    val queryBankaIslem = BtQuery()

    // For opening records, the user filter is replaced by the fixed types 21 and 22. A module code
    // other than '-' further restricts the result to that module.
    queryBankaIslem.SQL.setText(
        "SELECT * \n" +
                "FROM TBLBANKISLEM\n" +
                "WHERE SIRA>0  " + (if (!isAcilisKayit) strWhere else " AND ISLEM_BELGE_TIPI IN (21, 22) ") + " \n" +
                "AND ISLEM_MODUL_KODU<>'O' " + (if (islemModulKodu != '-') " AND ISLEM_MODUL_KODU = '" + sqlStr(islemModulKodu.toString()) + "'" else "") + " \n" +
                "ORDER BY SIRA"
    )
    queryBankaIslem.Open()
    if (queryBankaIslem.Found()) {
        queryBankaIslem.First()
        // The loop runs RecordCount times and calls Next after each row, starting from First.
        for (i in 0 until queryBankaIslem.RecordCount()) {
            list.add(TBankaIslem(
                queryBankaIslem.FieldByName("ISLEM_BELGE_TIPI").AsInteger(),
                queryBankaIslem.FieldByName("SIRA").AsInteger(),
                queryBankaIslem.FieldByName("ISLEM_ADI").AsString(),
                StrToChar(queryBankaIslem.FieldByName("ISLEM_MODUL_KODU").AsString()),
                StrToChar(queryBankaIslem.FieldByName("ISLEM_CALISMA_TIPI").AsString()),
                queryBankaIslem.FieldByName("ISLEM_ACIKLAMA").AsString(),
                queryBankaIslem.FieldByName("YEVMIYE_TANIMI").AsString()
            ))
            queryBankaIslem.Next()
        }
    }

    return list
}

/**
 * Doubles single quotes so a value can sit inside a quoted SQL literal. For example, a'b becomes
 * a''b.
 */
private fun sqlStr(value: String): String = value.replace("'", "''")

/**
 * Returns REC_NO of the TBLBANKASB row with this account code. BankaHrIsle stores this number in
 * BANKA_HESAP_KODU_RECID.
 */
fun GetBankaRecID(hesapKodu: String): Int {
    return SQLQuery("SELECT REC_NO FROM TBLBANKASB WHERE BANKA_HESAP_KODU = '${sqlStr(hesapKodu)}'").FieldByName("REC_NO").AsInteger()
}

fun GetBankaIsim(hesapKodu: String): String {
    return SQLQuery("SELECT BANKA_HESAP_ISIM FROM TBLBANKASB WHERE BANKA_HESAP_KODU = '${sqlStr(hesapKodu)}'").FieldByName("BANKA_HESAP_ISIM").AsString()
}

/**
 * Performs the reverse of GetBankaRecID, going from REC_NO back to the account code.
 */
fun GetBankaKoduByRecID(recNo: Int): String {
    return SQLQuery("SELECT BANKA_HESAP_KODU FROM TBLBANKASB WHERE REC_NO = $recNo").FieldByName("BANKA_HESAP_KODU").AsString()
}

/**
 * BankaHrIsle calls this to build its default journal text.
 */
fun GetBankaIslemAciklama(islemBelgeTipi: String): String {
    return SQLQuery("SELECT ISLEM_ACIKLAMA FROM TBLBANKISLEM WHERE ISLEM_BELGE_TIPI = '${sqlStr(islemBelgeTipi)}'").FieldByName("ISLEM_ACIKLAMA").AsString()
}

fun GetBankaHesapTipi(hesapKodu : String) :Int{
    return SQLQuery("SELECT BANKA_HESAP_TIPI FROM TBLBANKASB WHERE BANKA_HESAP_KODU = '${sqlStr(hesapKodu)}'").FieldByName("BANKA_HESAP_TIPI").AsInteger()
}
/**
 * Configures the lookup button to list bank accounts whose HESAP_DURUM is 0 or null.
 */
fun DoBankaRehber(btn: BitekBt, hesapIsim: Boolean = false) {
    var bankaAdi = ""
    if (hesapIsim)
        bankaAdi  = ";BANKA_HESAP_ISIM"

    btn.setBtSQL("SELECT BANKA_HESAP_KODU, BANKA_HESAP_ISIM FROM TBLBANKASB WHERE 1=1 AND IFNULL(HESAP_DURUM,0) = 0")
    // The master fields are "BANKA_HESAP_KODU", or "BANKA_HESAP_KODU;BANKA_HESAP_ISIM" when
    // hesapIsim is true.
    btn.setBtMasterFields("BANKA_HESAP_KODU$bankaAdi");
}
