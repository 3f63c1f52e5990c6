/*
 * Copies locally flagged rows of one table to the server through the web service, as a coroutine
 * block run once per table. A first pass takes rows with MOBIL_FLAG set and ATIKSE_KAYIT and
 * AKTARILDI unset, and builds INSERT … SELECT … UNION ALL batches. For EVRAK_NO and BELGE_NO it
 * asks the server for fresh numbers before writing each row. A second pass sends rows with
 * ATIKSE_KAYIT set as UPDATE statements keyed by primaryList. After a successful send, rows are
 * marked AKTARILDI = 1 in the local database and in the appSirket + "_BAK" one, and sizes, times,
 * errors and a processed-table count go into Ref holders shared with the caller.
 */
package com.obvatia.atikerp.Libs

import android.app.Activity
import android.util.Log
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.inList
import com.obvatia.bitekmobil.notInList
import com.obvatia.bitekmobil.toStr
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * fieldList is shared with the caller and filled here with this table's transferable columns;
 * fields decides which REC_ audit columns are written; the Ref parameters are accumulators that
 * every invocation adds to rather than overwrites.
 */
internal class UretimKayitGonderAktarim(private val tableName: String,
                                        private val fieldList: ArrayList<String>,
                                        private val fields: ArrayList<String>,
                                        private val primaryList: ArrayList<String>,
                                        private val parent: UretimKayitGonderParent,
                                        private val tableListQ: BtQuery,
                                        private val aktarKontrolList: ArrayList<String>,
                                        private val totalMB: Ref.DoubleRef,
                                        private val webServiceSure: Ref.LongRef,
                                        private val errorMsg: Ref.ObjectRef<String>,
                                        private val aktarIndex: Ref.IntRef,
                                        private val corList: ArrayList<CoroutineScope>
) : suspend (CoroutineScope) -> Unit {

    /**
     * Runs the INSERT pass and then the UPDATE pass. Failures in either pass are recorded in
     * errorMsg and do not stop the other pass or the bookkeeping at the end.
     */
    override suspend fun invoke(scope: CoroutineScope) {

        // One query object serves both passes. It is closed after the first pass and reopened with
        // new SQL for the second.
        val cmis: BtQuery = BtQuery()

        // IFNULL makes a NULL flag count as 0, so rows never flagged still match the "= 0"
        // conditions.
        cmis.SQL.text = "SELECT * FROM $tableName WHERE IFNULL(MOBIL_FLAG, 0) = 1 AND IFNULL(ATIKSE_KAYIT, 0) = 0 AND IFNULL(AKTARILDI, 0) = 0"
        // For TBLSTOKHR, only rows whose BELGE_NO belongs to a TBLURTFASONSB document with
        // AKTAR_KONTROL = 1 are sent. Other tables named in aktarKontrolList filter on their own
        // AKTAR_KONTROL column.
        if (tableName.inList(arrayOf("TBLSTOKHR"))) {
            cmis.SQL.Add(" AND BELGE_NO IN (SELECT BELGE_NO FROM ${if (tableName == "TBLSTOKHR") "TBLURTFASONSB" else ""} WHERE IFNULL(AKTAR_KONTROL, 0) = 1)")
        } else if (aktarKontrolList.contains(tableName)) {
            cmis.SQL.Add(" AND IFNULL(AKTAR_KONTROL, 0) = 1")
        }

        try {
            cmis.Open()

            // These audit columns are removed from the copied columns because the INSERT fills
            // them with server-side values (GETDATE(), the current user, the app version) and not
            // with the local ones.
            val genelFieldList = arrayListOf<String>("REC_NO", "REC_DATE", "REC_USERNAME", "REC_USERID", "REC_UPDATE", "REC_UPUSERNAME", "REC_UPUSERID", "REC_CHANGED", "REC_VERSION")
            // The four status flags are local bookkeeping, so they are never copied to the server.
            val filteredFieldList = cmis.Fields().filter { field ->
                return@filter field.notInList(arrayOf("MOBIL_FLAG", "ATIKSE_KAYIT", "AKTAR_KONTROL", "AKTARILDI")) && !genelFieldList.contains(field)
            }

            // fieldList gets these columns in result-set order. The UPDATE pass reuses the same
            // list, so it must be filled here first.
            filteredFieldList.forEach {
                fieldList.add(it)
            }

            if (cmis.Found()) {
                // Column order here must match the value order built in the row loop: first
                // fieldList, then the optional REC_ columns in this fixed sequence.
                var sql = "INSERT INTO $tableName (${fieldList.toStr(',')}"

                if (fields.contains("REC_DATE")) {
                    sql += ",REC_DATE"
                }
                if (fields.contains("REC_USERNAME")) {
                    sql += ",REC_USERNAME"
                }
                if (fields.contains("REC_USERID")) {
                    sql += ",REC_USERID"
                }
                if (fields.contains("REC_UPDATE")) {
                    sql += ",REC_UPDATE"
                }
                if (fields.contains("REC_UPUSERNAME")) {
                    sql += ",REC_UPUSERNAME"
                }
                if (fields.contains("REC_UPUSERID")) {
                    sql += ",REC_UPUSERID"
                }
                if (fields.contains("REC_CHANGED")) {
                    sql += ",REC_CHANGED"
                }
                if (fields.contains("REC_VERSION")) {
                    sql += ",REC_VERSION"
                }
                sql += ") \n"


                var fatKod = ""
                var seri = ""
                // Keeps the bare INSERT header so the batch can be reset to it after each flush.
                // It also lets later code detect whether any rows are still pending.
                val orjSQL = sql

                for (i in 0 until cmis.RecordCount()) {
                    var valueSQL = ""
                    // Decides whether this SELECT is joined to the previous one. For i = 0 there
                    // is no UNION ALL. For i = 1 through 100 there is. For i = 101 the check 101 %
                    // 100 == 1 with i ≠ 1 drops it, because the flush at i = 100 reset sql and row
                    // 101 starts a new statement. The same applies at 201, 301 and so on.
                    if (i != 0 && (i % 100 != 1 || i == 1)) {
                        valueSQL += "UNION ALL\n"
                    }

                    valueSQL += "SELECT "

                    // fatKod and seri are reset for every row and set only in the BELGE_NO branch.
                    // The EVRAK_NO branch sees them only if BELGE_NO comes before EVRAK_NO in
                    // fieldList.
                    fatKod = "0"
                    seri = ""

                    fieldList.forEach {

                        // EVRAK_NO is not copied as is. A server function builds a new number from
                        // seri, the local EVRAK_NO, the branch code and fatKod, and that number is
                        // inserted instead.
                        if (it == "EVRAK_NO") {

                            val pFat7: BtQuery = BtQuery()
                            pFat7.btUseWebServis = true
                            pFat7.SQL.text = "SELECT dbo.PrgFn_MobEvrakNoOlustur2('" + seri.replace("'", "''") + "','" + cmis.FieldByName("EVRAK_NO").AsString().replace("'", "''") + "','" + appInfo.appSube_Kodu.toString().replace("'", "''") + "','" + fatKod.replace("'", "''") + "') as E"
                            pFat7.Open()

                            // Polls serviceCheck every 50 ms with Thread.sleep until the
                            // web-service reply arrives. Found() is read only after that.
                            while (!pFat7.serviceCheck) {
                                Thread.sleep(50)
                            }

                            if (pFat7.Found()) {
                                valueSQL += "'" + pFat7.FieldByName("E").AsString().replace("'", "''") + "', "

                                val qCrm28 = BtQuery()
                                // The local numbering table stores the new number in full as
                                // FATIRSIP_NO and from its fourth character on as FATIRS_SONNO,
                                // for the row matching seri and the branch code.
                                qCrm28.SQL.text = "UPDATE TBLFATBELGENUMSB  SET FATIRS_SONNO = '" + pFat7.FieldByName("E").AsString().substring(3, pFat7.FieldByName("E").AsString().length).replace("'", "''") + "'," +
                                        " FATIRSIP_NO = '" + pFat7.FieldByName("E").AsString().replace("'", "''") + "'" +
                                        " WHERE FATIRS_SERI = '" + seri.replace("'", "''") + "' AND SUBE_KODU = '" + appInfo.appSube_Kodu.toString().replace("'", "''") + "'"
                                qCrm28.Open()

                                val qURU50: BtQuery = BtQuery()
                                qURU50.btUseWebServis = true
                                // The same new number is also reported to the server procedure
                                // with seri, so server-side and local counters move together.
                                qURU50.SQL.text = "EXEC PrgProc_MobSonEvrakNoGuncelle '" + pFat7.FieldByName("E").AsString().replace("'", "''") + "','" + seri.replace("'", "''") + "'"
                                qURU50.Open()

                                while (!qURU50.serviceCheck) {
                                    Thread.sleep(50)
                                }
                            }

                        } else if (it == "BELGE_NO") {

                            // Only tables other than TBLSTOKHR and TBLURTFASONHR get a
                            // server-issued BELGE_NO. Those two keep their local value.
                            if (tableName != "TBLSTOKHR" && tableName != "TBLURTFASONHR") {

                                // Characters 3–5 of the local BELGE_NO are checked. If they are
                                // "FSG" or "FSC", those three characters are the module code.
                                // Otherwise only characters 3–4 are used. For example, "ABCFSG123"
                                // gives "FSG" and "ABCXY9123" gives "XY". The local BELGE_NO must
                                // be at least 6 characters long.
                                var belgeNeden = if (cmis.getFieldByName("BELGE_NO").substring(3, 6) == "FSG" || cmis.getFieldByName("BELGE_NO").substring(3, 6) == "FSC") {
                                    cmis.getFieldByName("BELGE_NO").substring(3, 6)
                                } else {
                                    cmis.getFieldByName("BELGE_NO").substring(3, 5)
                                }

                                // These two prefixes also set the fatKod and seri that a later
                                // EVRAK_NO field in the same row will use.
                                if (cmis.getFieldByName("BELGE_NO").substring(3, 6) == "FSG") {
                                    fatKod = "64"
                                    seri = "MFG"
                                }
                                if (cmis.getFieldByName("BELGE_NO").substring(3, 6) == "FSC") {
                                    fatKod = "62"
                                    seri = "MFC"
                                }

                                val qTS10 = BtQuery()
                                qTS10.btUseWebServis = true
                                // The procedure returns the new number through the @BELGE_NO
                                // output parameter, and the trailing SELECT exposes it as the
                                // BELGE_NO column read below.
                                qTS10.SQL.text = "DECLARE @BELGE_NO AYODBKOD='' EXEC PrgProcBtMasBelgeNo '" + belgeNeden.replace("'", "''") + "','','','" + "E" + "','MOB','" + appInfo.appUserID.toString().BasinaEkle(3, '0').replace("'", "''") + "',@BELGE_NO OUTPUT SELECT @BELGE_NO AS BELGE_NO"
                                qTS10.Open()
                                while (!qTS10.serviceCheck) {
                                    Thread.sleep(50)
                                }
                                if (qTS10.Found()) {
                                    valueSQL += "'" + qTS10.FieldByName("BELGE_NO").AsString().replace("'", "''") + "', "

                                    // The original local BELGE_NO is saved on the shared parent so
                                    // that a later TBLURTFASONSB transfer can write it into
                                    // MOB_BELGENO. It holds the most recent value set by any
                                    // table.
                                    parent.outer.fatBelge.element = cmis.getFieldByName("BELGE_NO")

                                    val q23 = BtQuery()
                                    // Moves the local TBLNUMMAS counter to the returned number.
                                    // The series key is the first 12 characters of that number, so
                                    // the number must be at least 12 characters long.
                                    q23.SQL.text = "UPDATE TBLNUMMAS SET MAS_SONNO = '" + qTS10.FieldByName("BELGE_NO").AsString().replace("'", "''") + "' " +
                                            " WHERE MAS_MODUL = '" + belgeNeden.replace("'", "''") + "' AND MAS_SERI = '" + qTS10.FieldByName("BELGE_NO").AsString().substring(0, 12).replace("'", "''") + "'"
                                    q23.Open()

                                }
                            } else {
                                valueSQL += "'" + cmis.FieldByName("BELGE_NO").AsString().replace("'", "''") + "', "
                            }



                        } else if (it == "MOB_BELGENO" && tableName == "TBLURTFASONSB") {
                            // Uses whatever fatBelge held when this row is built, so it depends on
                            // a BELGE_NO-renumbering table having run earlier.
                            valueSQL += "'" + parent.outer.fatBelge.element?.replace("'", "''") + "', "

                        } else {
                            // Type codes 0–4 map to NULL, integer, float and quoted string
                            // literals. Single quotes are doubled so the text stays inside the
                            // literal. A type code outside 0–4 adds nothing for that column.
                            when (cmis.GetFieldType(it)) {
                                0 -> valueSQL += "NULL, "
                                1 -> valueSQL += cmis.FieldByName(it).AsInteger().toString() + ", "
                                2 -> valueSQL += cmis.FieldByName(it).AsFloat().toString() + ", "
                                3, 4 -> valueSQL += "'" + cmis.FieldByName(it).AsString().replace("'", "''") + "', "
                            }
                        }
                    }

                    // Each field value ends with ", ", so cutting two characters removes the
                    // trailing separator after the last field before the audit values are
                    // appended.
                    sql += valueSQL.GetString(0, valueSQL.length - 2)

                    // Audit values are appended in the same order and under the same conditions as
                    // the audit column names in the header.
                    if (fields.contains("REC_DATE")) {
                        sql += ", GETDATE()"
                    }
                    if (fields.contains("REC_USERNAME")) {
                        sql += ", '" + (appInfo.appUserID.toString() + "_AtikERP_" + appInfo.appUserName.toString()).replace("'", "''") + "'"
                    }
                    if (fields.contains("REC_USERID")) {
                        sql += ", " + appInfo.appUserID
                    }
                    if (fields.contains("REC_UPDATE")) {
                        sql += ", GETDATE()"
                    }
                    if (fields.contains("REC_UPUSERNAME")) {
                        sql += ", '" + (appInfo.appUserID.toString() + "_AtikERP_" + appInfo.appUserName.toString()).replace("'", "''") + "'"
                    }
                    if (fields.contains("REC_UPUSERID")) {
                        sql += ", " + appInfo.appUserID
                    }
                    if (fields.contains("REC_CHANGED")) {
                        // New rows are marked 'R' in REC_CHANGED. The UPDATE pass writes 'C'
                        // instead.
                        sql += ", 'R'"
                    }
                    if (fields.contains("REC_VERSION")) {
                        sql += ", '" + appInfo.versiyon.toString().replace("'", "''") + "'"
                    }
                    sql += "\n"

                    // Every 100 rows the INSERT built so far is pushed to the web service
                    if (i != 0 && i % 100 == 0) {
                        // The first flush happens at i = 100 and covers rows 0–100, which is 101
                        // rows. Later flushes cover 100 rows each (101–200 and so on).
                        val qUretimGonderInsert = BtQuery()
                        qUretimGonderInsert.btUseWebServis = true
                        qUretimGonderInsert.Insert()
                        qUretimGonderInsert.SQL.text = sql
                        qUretimGonderInsert.Open()

                        while (!qUretimGonderInsert.serviceCheck) {
                            // Waits with delay rather than Thread.sleep, so the coroutine suspends
                            // while the reply is outstanding.
                            delay(50)
                        }

                        // Transfer size and service time are added to the caller's totals whether
                        // or not the batch failed.
                        totalMB.element += qUretimGonderInsert.totalMB
                        webServiceSure.element += qUretimGonderInsert.webServiceTime

                        // A failed intermediate batch is only recorded. The loop goes on with the
                        // next batch, and AKTARILDI is set only by the final-batch branch below.
                        if (qUretimGonderInsert.errorCode != "0") {
                            errorMsg.element += "$tableName Yeni Kayıtları Aktarılamadı...\n"
                            dbEsitleErrorKontrol = true
                            println("hata 2")
                        }

                        val qUretimGonderInsertSifirla = BtQuery()
                        qUretimGonderInsertSifirla.btUseWebServis = true
                        qUretimGonderInsertSifirla.Insert()

                        sql = orjSQL
                    }

                    cmis.Next()
                }

                // True when rows were added since the last flush. For example, with 250 rows the
                // flushes at 100 and 200 leave rows 201–249 for this send. If the row count ends
                // exactly on a flush, this block and its AKTARILDI update do not run.
                if (sql != orjSQL) {
                    val qWSDBSaatKontrol: BtQuery = BtQuery()
                    qWSDBSaatKontrol.btUseWebServis = true
                    qWSDBSaatKontrol.Insert()
                    qWSDBSaatKontrol.SQL.text = sql
                    qWSDBSaatKontrol.Open()

                    while (!qWSDBSaatKontrol.serviceCheck) {
                        delay(50)
                    }

                    totalMB.element += qWSDBSaatKontrol.totalMB
                    webServiceSure.element += qWSDBSaatKontrol.webServiceTime

                    // The marking UPDATE repeats the selection filters except AKTARILDI = 0, and
                    // the same statement is then run against the appSirket + "_BAK" database
                    // through ExecSQL2.
                    if (qWSDBSaatKontrol.errorCode == "0") {
                        val cmisC06 = BtQuery()
                        println("580")
                        cmisC06.SQL.text = "UPDATE $tableName SET AKTARILDI = 1 WHERE IFNULL(MOBIL_FLAG, 0) = 1 AND IFNULL(ATIKSE_KAYIT, 0) = 0"

                        if (tableName.inList(arrayOf("TBLSTOKHR"))) {
                            cmisC06.SQL.Add(" AND BELGE_NO IN (SELECT BELGE_NO FROM ${if (tableName == "TBLSTOKHR") "TBLURTFASONSB" else ""} WHERE IFNULL(AKTAR_KONTROL, 0) = 1)")
                        } else if (aktarKontrolList.contains(tableName)) {
                            cmisC06.SQL.Add(" AND IFNULL(AKTAR_KONTROL, 0) = 1")
                        }

                        cmisC06.ExecSQL()

                        val cmisC07 = BtQuery(appInfo.appSirket + "_BAK")
                        cmisC07.SQL.text = cmisC06.SQL.text
                        cmisC07.ExecSQL2()
                    } else {
                        errorMsg.element += "$tableName Yeni Kayıtları Aktarılamadı...\n"

                        // Sends the failed batch again inside TRY/CATCH so that the server returns
                        // ERROR_MESSAGE() as SONUC, which is stored in hataEx.
                        val cmis2: BtQuery = BtQuery()
                        cmis2.btUseWebServis = true
                        cmis2.SQL.text = "BEGIN TRY\n" +
                                "${qWSDBSaatKontrol.SQL.text}\n" +
                                "END TRY\n" +
                                "BEGIN CATCH\n" +
                                "\tSELECT ERROR_MESSAGE() AS SONUC\n" +
                                "END CATCH"
                        cmis2.Open()

                        println("Hata Mesajı --- > " + cmis2.SQL.text)
                        while (!cmis2.serviceCheck) {
                            delay(50)
                        }

                        if (cmis2.Found()) {
                            hataEx = cmis2.FieldByName("SONUC").AsString()
                            println("hataEx--->$hataEx")
                        }

                        dbEsitleErrorKontrol = true
                    }

                    val qWSDBSaatKontrolS: BtQuery = BtQuery()
                    qWSDBSaatKontrolS.btUseWebServis = true
                    qWSDBSaatKontrolS.Insert()
                }
            }
        } catch (ex: Exception) {
            // Errors are recorded without rethrowing, so the UPDATE pass below still runs for this table.
            Log.d("DBAktar", "Kayıt Aktarma Insert Hata -> $tableName")
            errorMsg.element += "$tableName Yeni Kayıtları Aktarılamadı...\n"
            dbEsitleErrorKontrol = true
        } finally {
            // Closing here lets the same object be reopened for the UPDATE pass whether or not the
            // INSERT pass threw.
            cmis.Close()
        }

        try {
            var sqlUpdate = ""
            // This selects rows that already exist on the server (ATIKSE_KAYIT = 1) and have local
            // changes not yet sent, using the same TBLSTOKHR and AKTAR_KONTROL filters as the
            // first pass.
            cmis.SQL.text = "SELECT * FROM $tableName WHERE IFNULL(MOBIL_FLAG, 0) = 1 AND IFNULL(ATIKSE_KAYIT, 0) = 1 AND IFNULL(AKTARILDI, 0) = 0"
            if (tableName.inList(arrayOf("TBLSTOKHR"))) {
                cmis.SQL.Add(" AND BELGE_NO IN (SELECT BELGE_NO FROM ${if (tableName == "TBLSTOKHR") "TBLURTFASONSB" else ""} WHERE IFNULL(AKTAR_KONTROL, 0) = 1)")
            } else if (aktarKontrolList.contains(tableName)) {
                cmis.SQL.Add(" AND IFNULL(AKTAR_KONTROL, 0) = 1")
            }
            cmis.Open()

            if (cmis.Found()) {
                for (i in 0 until cmis.RecordCount()) {
                    // Every column in fieldList is overwritten with the local value, using the
                    // same type-code mapping as the INSERT values.
                    var sql = "UPDATE $tableName SET "

                    fieldList.forEach {
                        when (cmis.GetFieldType(it)) {
                            0 -> sql += "$it = NULL, "
                            1 -> sql += "$it = " + cmis.FieldByName(it).AsInteger() + ", "
                            2 -> sql += "$it = " + cmis.FieldByName(it).AsFloat() + ", "
                            3, 4 -> sql += "$it = '" + cmis.FieldByName(it).AsString().replace("'", "''") + "', "
                        }
                    }

                    if (fields.contains("REC_UPDATE")) {
                        sql += "REC_UPDATE = GETDATE(), "
                    }
                    if (fields.contains("REC_UPUSERNAME")) {
                        sql += "REC_UPUSERNAME = '" + (appInfo.appUserID.toString() + "_AtikERP_" + appInfo.appUserName.toString()).replace("'", "''") + "', "
                    }
                    if (fields.contains("REC_UPUSERID")) {
                        sql += "REC_UPUSERID = " + appInfo.appUserID + ", "
                    }
                    if (fields.contains("REC_CHANGED")) {
                        sql += "REC_CHANGED = 'C', "
                    }
                    if (fields.contains("REC_VERSION")) {
                        sql += "REC_VERSION = '" + appInfo.versiyon.toString().replace("'", "''") + "', "
                    }

                    var pwhere: String = ""

                    // With an empty primaryList, pwhere stays empty and the statement has no WHERE
                    // clause.
                    if (primaryList.size > 0) {
                        pwhere = "WHERE "
                        primaryList.forEach {
                            when (cmis.GetFieldType(it)) {
                                0 -> pwhere += "$it = NULL AND "
                                1 -> pwhere += "$it = " + cmis.FieldByName(it).AsInteger() + " AND "
                                2 -> pwhere += "$it = " + cmis.FieldByName(it).AsFloat() + " AND "
                                3, 4 -> pwhere += "$it = '" + cmis.FieldByName(it).AsString().replace("'", "''") + "' AND "
                            }
                        }
                    }

                    // Length − 2 drops the final ", " of the SET list, and length − 5 drops the
                    // final " AND " of the WHERE list. All rows' UPDATEs are joined by newlines
                    // into one script.
                    sqlUpdate += sql.GetString(0, sql.length - 2) + " " + if (pwhere.isNotEmpty()) pwhere.GetString(0, pwhere.length - 5) else ""
                    sqlUpdate += "\n"

                    cmis.Next()
                }

                val cmis2 = BtQuery()
                // TBLLOGINMAS is sent with sirket set to "BITEK". TBLCRM_KAYIT is sent with the
                // decrypted and soapMethod flags set.
                if(tableName =="TBLLOGINMAS")
                    cmis2.sirket = "BITEK"

                cmis2.btUseWebServis = true
                cmis2.Edit()
                if(tableName =="TBLCRM_KAYIT")
                {
                    cmis2.decrypted = true
                    cmis2.soapMethod = true
                }

                cmis2.SQL.text = sqlUpdate
                cmis2.Open()

                while (cmis2.serviceCheck == false) {
                    delay(50)
                }

                totalMB.element += cmis2.totalMB
                webServiceSure.element += cmis2.webServiceTime

                // All UPDATEs go in one request, so a single error code decides whether every
                // selected row is marked as sent.
                if (cmis2.errorCode != "0") {
                    errorMsg.element += "$tableName Kayıt Düzenlemeleri Aktarılamadı...\n"
                    dbEsitleErrorKontrol = true
                } else {
                    val cmisC06 = BtQuery()
                    println("673")
                    // This marks the ATIKSE_KAYIT = 1 rows with the same filters, then mirrors the
                    // statement to the appSirket + "_BAK" database.
                    cmisC06.SQL.text = "UPDATE $tableName SET AKTARILDI = 1 WHERE IFNULL(MOBIL_FLAG, 0) = 1 AND IFNULL(ATIKSE_KAYIT, 0) = 1"

                    if (tableName.inList(arrayOf("TBLSTOKHR"))) {
                        cmisC06.SQL.Add(" AND BELGE_NO IN (SELECT BELGE_NO FROM ${if (tableName == "TBLSTOKHR" || tableName == "TBLURTFASONHR") "TBLURTFASONSB" else ""} WHERE IFNULL(AKTAR_KONTROL, 0) = 1)")
                    } else if (aktarKontrolList.contains(tableName)) {
                        cmisC06.SQL.Add(" AND IFNULL(AKTAR_KONTROL, 0) = 1")
                    }

                    cmisC06.ExecSQL()

                    val cmisC07 = BtQuery(appInfo.appSirket + "_BAK")
                    cmisC07.SQL.text = cmisC06.SQL.text
                    cmisC07.ExecSQL2()
                }

                val cmisSertifikasiz = BtQuery()
                cmisSertifikasiz.btUseWebServis = true
                cmisSertifikasiz.Insert()
            }
        } catch (ex: Exception) {
            Log.d("DBAktar", "Kayıt Aktarma Update Hata -> $tableName")
            errorMsg.element += "$tableName Kayıt Düzenlemeleri Aktarılamadı...\n"
            dbEsitleErrorKontrol = true
        } finally {
            cmis.Close()
            // Counted in finally, so aktarIndex goes up once per table whether the passes
            // succeeded, failed or found no rows.
            aktarIndex.element++
        }

        // When withProgress is set, ProgressEndTask is posted to the UI thread. appContext must
        // then be a non-null Activity.
        if (withProgress) {
            (appContext!! as Activity).runOnUiThread(
                    ProgressEndTask
            )
        }

        // The scope is added to corList only after both passes and the counter update have
        // finished for this table.
        corList.add(scope)
    }

}
