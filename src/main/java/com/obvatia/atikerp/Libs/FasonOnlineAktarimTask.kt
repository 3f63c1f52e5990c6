/*
 * Sends the rows of TBLURTFASONSB that are flagged for transfer to the web service, together with
 * their TBLURTFASONHR and TBLSTOKHR lines, as INSERT ... SELECT statements, and then marks and
 * deletes the local copies. The column names of the three tables are read once from
 * TBLMOBTABLECOLUMN and turned into INSERT prefixes that each header reuses. For each header the
 * code gets a new BELGE_NO from a stored procedure and builds an EVRAK_NO from the module and
 * series chosen for it. It inserts the header, then inserts all of its lines in one UNION ALL
 * statement per table and points those lines at the new number. Every service call is followed by
 * polling serviceCheck with 50 ms sleeps, so the calling thread is blocked until the whole
 * transfer, the local cleanup and the final progress and toast calls are done.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo

/**
 * A stateless Runnable: every list, string and query lives inside run, so each run starts from
 * empty column lists and fresh INSERT prefixes.
 */
object FasonOnlineAktarimTask : Runnable {

    override fun run() {

        // ── Kolon listeleri bir kez çekilir ──
        val sbKolonlar = ArrayList<String>()
        // These lists keep the order in which TBLMOBTABLECOLUMN returns the names, and that order
        // fixes the column order of every INSERT built below.
        val hrKolonlar = ArrayList<String>()
        val stokKolonlar = ArrayList<String>()

        // Kolon listesini birkez çektiğimiz için bir döngüde burada çekiyoruz
        var sbInsertKolonlar = ""
        // Each prefix stays an empty string when its column query finds no rows, and later string
        // trimming then works on what the loops append.
        var hrInsert         = ""
        var stokInsert       = ""

        // ── SB kolon listesi ──
        val sbKolonSorgu = BtQuery()
        // Queries with btUseWebServis set are not ready when Open returns, so each one is followed
        // by a loop that waits for serviceCheck before Found or FieldByName is read.
        sbKolonSorgu.btUseWebServis = true
        sbKolonSorgu.SQL.setText("SELECT TABLO_ADI,KOLON_ADI FROM TBLMOBTABLECOLUMN WHERE TABLO_ADI = 'TBLURTFASONSB'")
        sbKolonSorgu.Open()
        // Sleeps in 50 ms steps, so a reply that takes 2 seconds costs about 40 checks; the thread
        // stays blocked until serviceCheck turns true.
        while (!sbKolonSorgu.serviceCheck) {
            Thread.sleep(50)
        }
        if (sbKolonSorgu.Found()) {
            if (sbKolonSorgu.Found()) {
                sbKolonSorgu.First()
                // The cursor starts at First and moves with Next once per record, so RecordCount
                // names are collected in result order.
                for (i in 0 until sbKolonSorgu.RecordCount()) {
                    sbKolonlar.add(sbKolonSorgu.FieldByName("KOLON_ADI").AsString())
                    sbKolonSorgu.Next()
                }
            }
            // The prefix is the table name, an opening parenthesis and the recDondur output;
            // column names are appended after it per header.
            sbInsertKolonlar = "INSERT INTO TBLURTFASONSB("
            sbInsertKolonlar += recDondur()
        }

        // ── HR kolon listesi ──
        val hrKolonSorgu = BtQuery()
        hrKolonSorgu.btUseWebServis = true
        hrKolonSorgu.SQL.setText("SELECT TABLO_ADI,KOLON_ADI FROM TBLMOBTABLECOLUMN WHERE TABLO_ADI = 'TBLURTFASONHR'")
        hrKolonSorgu.Open()
        while (!hrKolonSorgu.serviceCheck) {
            Thread.sleep(50)
        }
        if (hrKolonSorgu.Found()) {
            if (hrKolonSorgu.Found()) {
                hrKolonSorgu.First()
                for (i in 0 until hrKolonSorgu.RecordCount()) {
                    hrKolonlar.add(hrKolonSorgu.FieldByName("KOLON_ADI").AsString())
                    hrKolonSorgu.Next()
                }
            }
            hrInsert = "INSERT INTO TBLURTFASONHR("
            hrInsert += recDondur()
        }

        // ── STOK kolon listesi ──
        val stokKolonSorgu = BtQuery()
        stokKolonSorgu.btUseWebServis = true
        stokKolonSorgu.SQL.setText("SELECT TABLO_ADI,KOLON_ADI FROM TBLMOBTABLECOLUMN WHERE TABLO_ADI = 'TBLSTOKHR'")
        stokKolonSorgu.Open()
        while (!stokKolonSorgu.serviceCheck) {
            Thread.sleep(50)
        }
        if (stokKolonSorgu.Found()) {
            if (stokKolonSorgu.Found()) {
                stokKolonSorgu.First()
                for (i in 0 until stokKolonSorgu.RecordCount()) {
                    stokKolonlar.add(stokKolonSorgu.FieldByName("KOLON_ADI").AsString())
                    stokKolonSorgu.Next()
                }
            }
            stokInsert = "INSERT INTO TBLSTOKHR("
            stokInsert += recDondur()
        }

        // Snapshots of the prefixes. Each header appends its own columns to the working strings,
        // so these copies let the header loop reset them.
        val sbInsertBas = sbInsertKolonlar
        val hrInsertBas = hrInsert
        val stokInsertBas = stokInsert

        // ── SB satırlarını çek ──
        val sbSorgu = BtQuery()
        sbSorgu.SQL.setText(
            "SELECT * FROM TBLURTFASONSB " +
                    "WHERE IFNULL(AKTAR_KONTROL, 0) = 1 " +
                    "AND IFNULL(MOBIL_FLAG, 0) = 1 " +
                    "AND IFNULL(ATIKSE_KAYIT, 0) = 0 " +
                    "AND IFNULL(AKTARILDI, 0) = 0 " +
                    "ORDER BY BELGE_NO ASC"
        )
        // This query runs without the service flag. It picks headers with AKTAR_KONTROL and
        // MOBIL_FLAG set and with ATIKSE_KAYIT and AKTARILDI unset or 0, ordered by BELGE_NO.
        sbSorgu.Open()
        if (sbSorgu.Found()) {
            if (sbSorgu.Found()) {
                sbSorgu.First()
                val sbKayit: Int = sbSorgu.RecordCount()
                var sbSelect = ""
                var hrSelect = ""
                var stokSelect = ""
                // yeniBelgeNo, belgeNo, modul and seri are declared outside the loop, so a header
                // that does not set them keeps the values left by the previous header.
                var yeniBelgeNo = ""
                var belgeNo = ""
                var modul = ""
                var seri = ""
                // One pass per header row; the sbSorgu cursor moves with Next at the end of the
                // pass, or before the continue when the service rejects the header.
                for (sbSatirNo in 0 until sbKayit) {
                    sbSelect = ""
                    hrSelect = ""
                    stokSelect = ""
                    // Restoring the prefixes stops the columns of the previous header from piling
                    // up in this header's INSERT.
                    sbInsertKolonlar = sbInsertBas
                    hrInsert = hrInsertBas
                    stokInsert = stokInsertBas

                    // Each header gets its own SELECT, starting with the recDoldur output, that
                    // carries one value per column appended to sbInsertKolonlar.
                    sbSelect += "SELECT "
                    sbSelect += recDoldur()

                    // ── SB ALAN TRANSFER ──
                    for (sbKolonAdi in sbKolonlar) {
                        // Columns for which recKontrOl returns true are left out of both the
                        // column list and the value list.
                        if (!recKontrOl(sbKolonAdi)) {
                            // A header column whose value is empty is skipped in both lists. The
                            // header is a single row, so its column list and value list still
                            // match.
                            if (sbSorgu.FieldByName(sbKolonAdi).AsString().length >= 1) {

                                if (sbKolonAdi == "BELGE_NO") {
                                    sbInsertKolonlar += sbKolonAdi + ","
                                    // belgeNo keeps the local number as a quoted SQL literal with
                                    // inner quotes doubled, and later WHERE clauses paste it in as
                                    // is.
                                    belgeNo = "'${sbSorgu.FieldByName(sbKolonAdi).AsString().replace("'", "''")}'"
                                    println("localbelgeno :" + belgeNo)
                                    var belgeSeri = ""
                                    // ── Modül/Seri tespiti ──
                                    if (belgeNo.substring(4, 7) == "FSG") {
                                        modul = "MFG"; seri = "64"; belgeSeri = "FSG"
                                    } else {
                                        modul = "MFC"; seri = "62"; belgeSeri = "FSC"
                                    }

                                    // The procedure fills @BELGE_NO as an OUTPUT parameter, and
                                    // the trailing SELECT returns it as a one-row result named
                                    // BELGE_NO.
                                    val belgeNoSorgu = BtQuery()
                                    belgeNoSorgu.btUseWebServis = true
                                    belgeNoSorgu.SQL.setText(
                                        "DECLARE @BELGE_NO AYODBKOD=''" +
                                                " EXEC PrgProcBtMasBelgeNo" +
                                                " '${belgeSeri}','','','E'," +
                                                "'MOB'," +
                                                "'${BasinaEkle(appInfo.appUserID.toString(), 3, '0')}'," +
                                                "@BELGE_NO OUTPUT" +
                                                " SELECT @BELGE_NO AS BELGE_NO"
                                    )
                                    belgeNoSorgu.Open()
                                    while (!belgeNoSorgu.serviceCheck) {
                                        Thread.sleep(50)
                                    }

                                    if (belgeNoSorgu.Found()) {
                                        // The new number is quoted for the SELECT list; if the
                                        // procedure returns no row, yeniBelgeNo keeps its earlier
                                        // value.
                                        yeniBelgeNo = "'${belgeNoSorgu.FieldByName("BELGE_NO").AsString().replace("'", "''")}'"

                                        // This local query updates MAS_SONNO of the TBLNUMMAS row
                                        // for the chosen module and series to the new number
                                        // without quotes; when no row matches, nothing is written.
                                        val masSorgu = BtQuery()
                                        masSorgu.SQL.setText(
                                            "SELECT MAS_SONNO FROM TBLNUMMAS " +
                                                    "WHERE MAS_MODUL = '${modul}' " +
                                                    "AND MAS_SERI = '${seri}'"
                                        )
                                        masSorgu.Open()
                                        if (masSorgu.Found()) {
                                            masSorgu.Edit()
                                            masSorgu.FieldByName("MAS_SONNO").setAsString(yeniBelgeNo.replace("'", ""))
                                            masSorgu.Post()
                                        }
                                    }

                                    // SB INSERT SQL'sine yazılacak değer
                                    sbSelect += yeniBelgeNo + ", "
                                    // The quotes are removed after the value has been added to the
                                    // SELECT, so yeniBelgeNo is stored unquoted for the log line
                                    // and for the next header.
                                    yeniBelgeNo = yeniBelgeNo.replace("'", "")
                                    println("onlinebelgeno " + yeniBelgeNo)
                                } else if (sbKolonAdi == "EVRAK_NO") {
                                    // EVRAK_NO is built from the modul and seri set in the
                                    // BELGE_NO branch, so BELGE_NO must come before EVRAK_NO in
                                    // sbKolonlar for this header's values to be used.
                                    val eskiEvrakNo = sbSorgu.FieldByName(sbKolonAdi).AsString()
                                    sbInsertKolonlar += sbKolonAdi + ","

                                    val evrakSorgu = BtQuery()
                                    evrakSorgu.btUseWebServis = true
                                    evrakSorgu.SQL.setText(
                                        "SELECT dbo.PrgFn_MobEvrakNoOlustur(" +
                                                "'${modul}'," +
                                                "'${eskiEvrakNo.replace("'", "''")}'," +
                                                "'${appInfo.appSube_Kodu}'," +
                                                "'${seri}') as E"
                                    )
                                    evrakSorgu.Open()
                                    while (!evrakSorgu.serviceCheck) {
                                        Thread.sleep(50)
                                    }

                                    if (evrakSorgu.Found()) {
                                        // The header gets the number built by the function instead
                                        // of the local EVRAK_NO. If the function returns no row,
                                        // only the column name is added.
                                        sbSelect += "'${evrakSorgu.FieldByName("E").AsString().replace("'", "''")}', "

                                        val tamamSorgu = BtQuery()
                                        // This runs without the service flag. FATIRS_SONNO gets
                                        // the new evrak number minus its first three characters (E
                                        // = ABC0042 stores 0042), and FATIRSIP_NO gets the full
                                        // number for this module and SUBE_KODU.
                                        tamamSorgu.SQL.setText(
                                            "UPDATE TBLFATBELGENUMSB " +
                                                    " SET FATIRS_SONNO = '${evrakSorgu.FieldByName("E").AsString().run{substring(3, evrakSorgu.FieldByName("E").AsString().length)}.replace("'", "''")}'," +
                                                    " FATIRSIP_NO = '${evrakSorgu.FieldByName("E").AsString().replace("'", "''")}'" +
                                                    " WHERE FATIRS_SERI = '${modul}'" +
                                                    " AND SUBE_KODU = '${appInfo.appSube_Kodu}'"
                                        )
                                        tamamSorgu.Open()

                                        val guncelleSorgu = BtQuery()
                                        guncelleSorgu.btUseWebServis = true
                                        // The procedure receives the new evrak number and module,
                                        // and the loop waits for it before the next column is
                                        // read.
                                        guncelleSorgu.SQL.setText(
                                            "EXEC PrgProc_MobSonEvrakNoGuncelle" +
                                                    " '${evrakSorgu.FieldByName("E").AsString().replace("'", "''")}'," +
                                                    "'${modul}'"
                                        )
                                        guncelleSorgu.Open()
                                        while (!guncelleSorgu.serviceCheck) {
                                            Thread.sleep(50)
                                        }
                                    }
                                } else {
                                    // Every other column is added by name, and its value is
                                    // formatted from the field type code below.
                                    sbInsertKolonlar += sbKolonAdi + ","

                                    // Alan tipi: 0 NULL, 1 tam sayı, 2 ondalık, 3 ve 4 metin olarak yazılır
                                    when (sbSorgu.GetFieldType(sbKolonAdi)) {
                                        0 -> {
                                            sbSelect += "NULL, "
                                        }
                                        1 -> {
                                            sbSelect += "${sbSorgu.FieldByName(sbKolonAdi).AsInteger()}, "
                                        }
                                        2 -> {
                                            sbSelect += "${sbSorgu.FieldByName(sbKolonAdi).AsFloat()}, "
                                        }
                                        3 -> {
                                            sbSelect += "'${sbSorgu.FieldByName(sbKolonAdi).AsString().replace("'", "''")}', "
                                        }
                                        4 -> {
                                            sbSelect += "'${sbSorgu.FieldByName(sbKolonAdi).AsString().replace("'", "''")}', "
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // SB INSERT ve UPDATE
                    val sbSelectSon = sbSelect.substring(0, sbSelect.length - 2)
                    // Both lists end with a separator: the values with ", " (two characters) and
                    // the columns with "," (one character), so each is cut to match.
                    sbInsertKolonlar = sbInsertKolonlar.substring(0, sbInsertKolonlar.length - 1)
                    // The statement becomes INSERT INTO TBLURTFASONSB(<recDondur><columns>)SELECT
                    // <recDoldur><values>, with no VALUES keyword, so the SELECT supplies the
                    // single row.
                    sbInsertKolonlar += ")$sbSelectSon"

                    val sbEkleSorgu = BtQuery()
                    sbEkleSorgu.btUseWebServis = true
                    // The header insert goes through the service, and its errorCode decides below
                    // whether the lines are sent.
                    sbEkleSorgu.SQL.setText(sbInsertKolonlar)
                    sbEkleSorgu.Open()
                    while (!sbEkleSorgu.serviceCheck) {
                        Thread.sleep(50)
                    }
                    // A header the service refused is not marked sent and its lines are not sent: all stay for the next transfer
                    if (sbEkleSorgu.errorCode != "0") { sbSorgu.Next(); continue }

                    val sbGuncelleSorgu = BtQuery()
                    // The local header is found by its old quoted number and flagged AKTARILDI =
                    // 1, which lets the cleanup at the end delete it.
                    sbGuncelleSorgu.SQL.setText("SELECT * FROM TBLURTFASONSB WHERE BELGE_NO = ${belgeNo}")
                    sbGuncelleSorgu.Open()
                    if (sbGuncelleSorgu.Found()) {
                        sbGuncelleSorgu.Edit()
                        sbGuncelleSorgu.FieldByName("AKTARILDI").setAsFloat(1.0)
                        sbGuncelleSorgu.Post()
                    }

                    // ── HR SORGUSU ──
                    val hrSorgu = BtQuery()
                    // Only the lines of this header that pass the same four flag checks are
                    // collected, matched on the local BELGE_NO.
                    hrSorgu.SQL.setText(
                        "SELECT * FROM TBLURTFASONHR " +
                                "WHERE IFNULL(AKTAR_KONTROL, 0) = 1 " +
                                "AND IFNULL(MOBIL_FLAG, 0) = 1 " +
                                "AND IFNULL(ATIKSE_KAYIT, 0) = 0 " +
                                "AND IFNULL(AKTARILDI, 0) = 0 " +
                                "AND BELGE_NO = $belgeNo"
                    )
                    hrSorgu.Open()
                    if (hrSorgu.Found()) {
                        if (hrSorgu.Found()) {
                            hrSorgu.First()
                            // sayac counts lines read; zero means the first line, whose non-empty
                            // columns fix the column list for all lines.
                            var sayac = 0
                            val hrSecilenKolonlar = ArrayList<String>()
                            val hrKayit: Int = hrSorgu.RecordCount()
                            var selectChk = true
                            for (hrSatirNo in 0 until hrKayit) {
                                // The first line opens the SELECT; each later line first removes
                                // the trailing ", " of the previous line and then adds UNION ALL
                                // and a new SELECT.
                                if (selectChk) {
                                    hrSelect += "SELECT "
                                    hrSelect += recDoldur()
                                    selectChk = false
                                } else {
                                    // For a text ending in "SELECT x, 5, " this leaves "SELECT x,
                                    // 5" before UNION ALL is appended.
                                    hrSelect = hrSelect.substring(0, hrSelect.length - 2)
                                    hrSelect += "\nUNION ALL \n SELECT "
                                    hrSelect += recDoldur()
                                }

                                // ── HR ALAN TRANSFER ──
                                for (hrKolonAdi in hrKolonlar) {
                                    if (!recKontrOl(hrKolonAdi)) {
                                        val hrDeger = hrSorgu.FieldByName(hrKolonAdi).AsString()
                                        // A column that is empty in the first line is left out for
                                        // every line, even if later lines have a value in it.
                                        if ((sayac == 0 && hrDeger.length >= 1) || (sayac > 0 && hrSecilenKolonlar.contains(hrKolonAdi))) {
                                            // Column names are appended only while the first row
                                            // is read. Every later row yields a value, or NULL when
                                            // empty, for exactly those columns in the same order,
                                            // so its UNION ALL part lines up with the column list.
                                            if (sayac == 0) {
                                                hrInsert += hrKolonAdi + ","
                                                hrSecilenKolonlar.add(hrKolonAdi)
                                            }
                                            // A later line whose value is empty in a chosen column
                                            // writes NULL, which keeps its value count equal to
                                            // the column count.
                                            if (hrDeger.isEmpty()) {
                                                hrSelect += "NULL, "
                                            } else when (hrSorgu.GetFieldType(hrKolonAdi)) {
                                                0 -> {
                                                    hrSelect += "NULL, "
                                                }
                                                1 -> {
                                                    hrSelect += "${hrSorgu.FieldByName(hrKolonAdi).AsInteger()}, "
                                                }
                                                2 -> {
                                                    hrSelect += "${hrSorgu.FieldByName(hrKolonAdi).AsFloat()}, "
                                                }
                                                3 -> {
                                                    hrSelect += "'${hrSorgu.FieldByName(hrKolonAdi).AsString().replace("'", "''")}', "
                                                }
                                                4 -> {
                                                    hrSelect += "'${hrSorgu.FieldByName(hrKolonAdi).AsString().replace("'", "''")}', "
                                                }
                                            }
                                        }
                                    }
                                }
                                sayac++
                                hrSorgu.Next()
                            }
                        }
                    }

                    // HR INSERT ve UPDATE
                    val hrEkleSorgu = BtQuery()
                    // hrSelect stays empty when this header has no matching lines, and then no HR
                    // insert is sent and hrEkleSorgu is never opened.
                    if (hrSelect.isNotEmpty()) {
                        val hrSelectSon = hrSelect.substring(0, hrSelect.length - 2)
                        // As with the header, one trailing comma comes off the columns and two
                        // characters come off the values before the SELECT is appended.
                        hrInsert = hrInsert.substring(0, hrInsert.length - 1)
                        hrInsert += ")$hrSelectSon"
                        hrEkleSorgu.btUseWebServis = true
                        hrEkleSorgu.SQL.setText(hrInsert)
                        hrEkleSorgu.Open()
                        while (!hrEkleSorgu.serviceCheck) {
                            Thread.sleep(50)
                        }
                    }

                    val hrBelgeNoGuncelle = BtQuery()
                    hrBelgeNoGuncelle.btUseWebServis = true
                    // Sent through the service, this sets BELGE_NO of lines still carrying the
                    // local number to the BELGE_NO of the TBLURTFASONSB row whose MOB_BELGENO is
                    // that local number; ORDER BY 1 DESC picks the highest when several match.
                    hrBelgeNoGuncelle.SQL.setText(
                        "UPDATE TBLURTFASONHR " +
                                "SET BELGE_NO = (SELECT TOP 1 BELGE_NO " +
                                "FROM TBLURTFASONSB " +
                                "WHERE MOB_BELGENO = $belgeNo " +
                                "ORDER BY 1 DESC) " +
                                "WHERE BELGE_NO = $belgeNo"
                    )
                    hrBelgeNoGuncelle.Open()
                    while (!hrBelgeNoGuncelle.serviceCheck) {
                        Thread.sleep(50)
                    }

                    val hrAktarildiSorgu = BtQuery()
                    // This local query reads all lines with the old number, with no flag filter,
                    // so a line skipped earlier by the flags is also marked when it is opened.
                    hrAktarildiSorgu.SQL.setText("SELECT * FROM TBLURTFASONHR WHERE BELGE_NO = ${belgeNo}")
                    // Only lines the service took are marked sent; refused ones stay on the device
                    if (hrEkleSorgu.errorCode == "0") hrAktarildiSorgu.Open()
                    // Each record index is passed to Write, then edited and posted with AKTARILDI
                    // = 1, so the cleanup below deletes these lines.
                    for (r in 0 until hrAktarildiSorgu.RecordCount()) { hrAktarildiSorgu.Write(r)
                        hrAktarildiSorgu.Edit()
                        hrAktarildiSorgu.FieldByName("AKTARILDI").setAsFloat(1.0)
                        hrAktarildiSorgu.Post()
                    }

                    // ── STOK SORGUSU ──
                    val stokSorgu = BtQuery()
                    // The stock lines of the header use the same four flag checks and the local
                    // BELGE_NO as the HR lines.
                    stokSorgu.SQL.setText(
                        "SELECT * FROM TBLSTOKHR " +
                                "WHERE IFNULL(AKTAR_KONTROL, 0) = 1 " +
                                "AND IFNULL(MOBIL_FLAG, 0) = 1 " +
                                "AND IFNULL(ATIKSE_KAYIT, 0) = 0 " +
                                "AND IFNULL(AKTARILDI, 0) = 0 " +
                                "AND BELGE_NO = $belgeNo"
                    )
                    stokSorgu.Open()
                    if (stokSorgu.Found()) {
                        if (stokSorgu.Found()) {
                            stokSorgu.First()
                            // As for the HR lines, the first stock line fixes the column list, and
                            // later lines add values or NULL for exactly those columns.
                            var sayac = 0
                            val stokSecilenKolonlar = ArrayList<String>()
                            val stokKayit: Int = stokSorgu.RecordCount()
                            var selectChk = true
                            for (stokSatirNo in 0 until stokKayit) {
                                if (selectChk) {
                                    stokSelect += "SELECT "
                                    stokSelect += recDoldur()
                                    selectChk = false
                                } else {
                                    stokSelect = stokSelect.substring(0, stokSelect.length - 2)
                                    stokSelect += "\nUNION ALL \n SELECT "
                                    stokSelect += recDoldur()
                                }

                                // Prints the full stock column list once per stock line read.
                                println("kolonarray" + stokKolonlar)

                                // ── STOK ALAN TRANSFER ──
                                for (stokKolonAdi in stokKolonlar) {
                                    if (!recKontrOl(stokKolonAdi)) {
                                        val stokDeger = stokSorgu.FieldByName(stokKolonAdi).AsString()
                                        // The same first-line rule as for HR: columns empty in the
                                        // first stock line are dropped for every line of this
                                        // header.
                                        if ((sayac == 0 && stokDeger.length >= 1) || (sayac > 0 && stokSecilenKolonlar.contains(stokKolonAdi))) {
                                            if (sayac == 0) {
                                                stokInsert += stokKolonAdi + ','
                                                stokSecilenKolonlar.add(stokKolonAdi)
                                            }
                                            if (stokDeger.isEmpty()) {
                                                stokSelect += "NULL, "
                                            } else when (stokSorgu.GetFieldType(stokKolonAdi)) {
                                                0 -> {
                                                    stokSelect += "NULL, "
                                                }
                                                1 -> {
                                                    stokSelect += "${stokSorgu.FieldByName(stokKolonAdi).AsInteger()}, "
                                                }
                                                2 -> {
                                                    stokSelect += "${stokSorgu.FieldByName(stokKolonAdi).AsFloat()}, "
                                                }
                                                3 -> {
                                                    stokSelect += "'${stokSorgu.FieldByName(stokKolonAdi).AsString().replace("'", "''")}', "
                                                }
                                                4 -> {
                                                    stokSelect += "'${stokSorgu.FieldByName(stokKolonAdi).AsString().replace("'", "''")}', "
                                                }
                                            }
                                        }
                                    }
                                }
                                sayac++
                                stokSorgu.Next()
                            }
                        }
                    }

                    // STOK INSERT ve UPDATE
                    val stokEkleSorgu = BtQuery()
                    if (stokSelect.isNotEmpty()) {
                        val stokSelectSon = stokSelect.substring(0, stokSelect.length - 2)
                        stokInsert = stokInsert.substring(0, stokInsert.length - 1)
                        // Here a line break sits between the closing parenthesis and the first
                        // SELECT, and the stock values then follow the UNION ALL chain.
                        stokInsert += ")\n$stokSelectSon"
                        stokEkleSorgu.btUseWebServis = true
                        stokEkleSorgu.SQL.setText(stokInsert)
                        stokEkleSorgu.Open()
                        while (!stokEkleSorgu.serviceCheck) {
                            Thread.sleep(50)
                        }
                    }

                    val stokBelgeNoGuncelle = BtQuery()
                    stokBelgeNoGuncelle.btUseWebServis = true
                    // Besides BELGE_NO, BELGESB_RECNO gets the REC_NO of the highest-ordered
                    // TBLURTFASONSB row with that MOB_BELGENO, so the lines point at the header
                    // row the service stored.
                    stokBelgeNoGuncelle.SQL.setText(
                        "UPDATE TBLSTOKHR " +
                                "SET BELGE_NO = (SELECT TOP 1 BELGE_NO " +
                                "FROM TBLURTFASONSB " +
                                "WHERE MOB_BELGENO = $belgeNo " +
                                "ORDER BY 1 DESC) " +
                                ",BELGESB_RECNO  = (SELECT TOP 1 REC_NO " +
                                "FROM TBLURTFASONSB " +
                                "WHERE MOB_BELGENO = $belgeNo " +
                                "ORDER BY 1 DESC) " +
                                "WHERE BELGE_NO = $belgeNo"
                    )
                    stokBelgeNoGuncelle.Open()
                    while (!stokBelgeNoGuncelle.serviceCheck) {
                        Thread.sleep(50)
                    }

                    val stokAktarildiSorgu = BtQuery()
                    stokAktarildiSorgu.SQL.setText("SELECT * FROM TBLSTOKHR WHERE BELGE_NO = ${belgeNo}")
                    // Stock lines are opened and marked only when the stock insert reported error
                    // code "0", in the same way as the HR lines.
                    if (stokEkleSorgu.errorCode == "0") stokAktarildiSorgu.Open()
                    for (r in 0 until stokAktarildiSorgu.RecordCount()) { stokAktarildiSorgu.Write(r)
                        stokAktarildiSorgu.Edit()
                        stokAktarildiSorgu.FieldByName("AKTARILDI").setAsFloat(1.0)
                        stokAktarildiSorgu.Post()
                    }

                    // Moves to the next header; each header's work uses new query objects, so only
                    // sbSorgu keeps a cursor across passes.
                    sbSorgu.Next()
                }
            }
        }

        // ── Temizlik ──
        val silSbSorgu = BtQuery()
        // This runs on every call, even when no header was found, and deletes every local header
        // flagged AKTARILDI = 1.
        silSbSorgu.SQL.setText("DELETE FROM TBLURTFASONSB WHERE AKTARILDI = 1")
        silSbSorgu.Open()

        val silHrSorgu = BtQuery()
        // HR lines are deleted by AKTARILDI alone, with no filter on document type.
        silHrSorgu.SQL.setText("DELETE FROM TBLURTFASONHR WHERE AKTARILDI = 1")
        silHrSorgu.Open()

        val silStokSorgu = BtQuery()
        // This deletes the local TBLSTOKHR rows with these BELGE_TIPI values that were marked
        // AKTARILDI. It runs even when no SB rows were found.
        silStokSorgu.SQL.setText("DELETE FROM TBLSTOKHR WHERE BELGE_TIPI IN (62,63,64,67) AND AKTARILDI = 1")
        silStokSorgu.Open()

        // ── Bitti ──
        (appContext!! as BtAltForm).ProgressStop()
        (appContext!! as BtAltForm).ToastMessage("Belge Aktarımı tamamlandı.")
        // Reached only after the progress stop and the toast, which need appContext to be a
        // non-null BtAltForm; it passes true with the key "AnlıkAktarım".
        VeriKaydetBool(true, "AnlıkAktarım")
    }
}
