/*
 * Brings a local table's schema and its TBLINFO row in line with a column list, using a
 * web-service query on the remote table to choose column types. If TBLINFO already has a row for
 * the table, uretimTabloKontrol adds columns that tabList has but FIELD_LIST lacks. When columns
 * were dropped it rebuilds the table through a temporary backup, then refreshes FIELD_LIST,
 * SIL_TABLE, INT_3 and STR_2. If TBLINFO has no row, it creates the table and inserts a TBLINFO
 * row with the primary keys from SP_PKEYS. The Ref arguments carry transferred megabytes, service
 * time, changed table names and a completion count across calls.
 */
package com.obvatia.atikerp.Libs

import android.app.Activity
import android.util.Log
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.AsString
import com.obvatia.bitekmobil.AsInteger
import com.obvatia.bitekmobil.DetayKelimeKontrol
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.TransactionSQL
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.toList
import com.obvatia.bitekmobil.toStr
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * The Ref parameters are shared out-values: totalMB and webServiceSure only grow, degisTabloStr
 * gets "TABLE;" appended when the table or its registry is changed, and tabloKontrolIndex rises by
 * one per call.
 */
suspend fun uretimTabloKontrol(
    scope: CoroutineScope,
    table: String,
    tabList: String,
    sildir: Double,
    secim: Double,
    secimItems: String,
    totalMB: Ref.DoubleRef,
    webServiceSure: Ref.LongRef,
    degisTabloStr: Ref.ObjectRef<String>,
    tabloKontrolIndex: Ref.IntRef,
    corList: ArrayList<CoroutineScope>,
    progressKapatici: Runnable
) {
    try {
        (appContext!! as BtAltForm).ProgressStart("Belgeler Aktarılıyor...\nLütfen Çıkmayınız..")

        var query = BtQuery()
        query.SQL.text = "SELECT * FROM TBLINFO WHERE TABLE_NAME = '$table'"
        query.Open()

        // A found row means the table was set up on an earlier run, so only differences are
        // applied.
        if(query.Found()) { //AKTARILDIYSA
            if(query.FieldByName("FIELD_LIST").AsString() != tabList) { //YENİ KOLON VAR
                var kolonList = toList(tabList)
                var yeniKolonList = toList(query.FieldByName("FIELD_LIST").AsString())
                var eklenecekler = ArrayList<String>()
                var cikacaklar = ArrayList<String>()

                // eklenecekler holds tabList columns missing from the stored list, and cikacaklar
                // holds stored columns absent from tabList; e.g. stored "A;B;C" against tabList
                // "A;B;D" adds D and removes C.
                kolonList.asSequence().filterNot { yeniKolonList.contains(it) }.forEach{eklenecekler.add(it)}
                yeniKolonList.asSequence().filterNot { kolonList.contains(it) }.forEach{cikacaklar.add(it)}

                if(eklenecekler.isNotEmpty()) {
                    val tipQuery = BtQuery()
                    // Types come from the remote table: TOP 1 fetches a single row through the web
                    // service, and its KolonTipList is matched against each new column name.
                    tipQuery.btUseWebServis = true
                    tipQuery.SQL.text = "SELECT TOP 1 * FROM $table"
                    tipQuery.Open()

                    // The loop polls serviceCheck, and delay suspends the coroutine in 50 ms steps
                    // instead of blocking the thread.
                    while (!tipQuery.serviceCheck)
                        delay(50)

                    totalMB.element += tipQuery.totalMB
                    webServiceSure.element += tipQuery.webServiceTime

                    // New columns are added only when the service reports errorCode "0"; otherwise
                    // they are skipped, yet FIELD_LIST is still rewritten below.
                    if(tipQuery.errorCode == "0") {
                        for (tmp in eklenecekler) {
                            var q = BtQuery()
                            // A nonzero DetayKelimeKontrol result makes the column TEXT and zero
                            // makes it REAL.
                            q.SQL.text = "ALTER TABLE $table ADD $tmp ${
                                if (tmp.DetayKelimeKontrol(tipQuery.KolonTipList()) != 0) "TEXT" else "REAL"
                            }"
                            q.ExecSQL()
                        }
                    }
                }

                //KOLON adında bir değiştirme yok. Sadece çıkartma ve ekleme var.
                if(cikacaklar.isNotEmpty()) {
                    // Columns are removed by copying the kept ones into a temporary backup,
                    // dropping the table and recreating it; the statements are queued in sqlList
                    // and run together by TransactionSQL.
                    var sqlList = ArrayList<String>()
                    var temptable = "CREATE TEMPORARY TABLE ${table}_BACKUP(\n"
                    kolonList.forEach { temptable += "$it TEXT, \n" }

                    //Aktarma Durumu, Telefon Tanımla
                    temptable += "MOBIL_FLAG INTEGER, \n"
                    temptable += "ATIKSE_KAYIT INTEGER, \n"
                    temptable += "AKTAR_KONTROL INTEGER, \n"
                    // Keeps all but the last three characters, cutting the final ", \n" separator
                    // before ")" closes the column list.
                    temptable = temptable.GetString(0, temptable.length - 3) + ")\n"
                    sqlList.add(temptable)

                    // Only tabList columns plus the three flag columns are copied into the backup,
                    // so data in the removed columns is lost.
                    sqlList.add("INSERT INTO ${table}_BACKUP (${tabList.replace(";",",")}, MOBIL_FLAG, ATIKSE_KAYIT, AKTAR_KONTROL) SELECT ${tabList.replace(";",",")}, MOBIL_FLAG, ATIKSE_KAYIT, AKTAR_KONTROL FROM $table")
                    sqlList.add("DROP TABLE $table")

                    val tipQuery = BtQuery()
                    tipQuery.btUseWebServis = true
                    tipQuery.SQL.text = "SELECT TOP 1 * FROM $table"
                    tipQuery.Open()

                    while (!tipQuery.serviceCheck)
                        delay(50)

                    totalMB.element += tipQuery.totalMB
                    webServiceSure.element += tipQuery.webServiceTime

                    // If this type query fails, TransactionSQL is never called and none of the
                    // queued backup statements run.
                    if(tipQuery.errorCode == "0") {
                        temptable = "CREATE TABLE IF NOT EXISTS $table(\n"
                        kolonList.forEach {
                            // Results -1 and 1 both map to TEXT and 0 maps to REAL; any other
                            // result adds no definition for that column.
                            when (it.DetayKelimeKontrol(tipQuery.KolonTipList())) {
                                0 -> temptable += "$it REAL, \n"
                                -1, 1 -> temptable += "$it TEXT, \n"
                            }
                        }

                        //Aktarma Durumu, Telefon Tanımla
                        temptable += "MOBIL_FLAG INTEGER, \n"
                        temptable += "ATIKSE_KAYIT INTEGER, \n"
                        temptable += "AKTAR_KONTROL INTEGER, \n"
                        temptable += "AKTARILDI INTEGER, \n"
                        temptable = temptable.GetString(0, temptable.length - 3) + ")"

                        sqlList.add(temptable)
                        sqlList.add("INSERT INTO $table (${tabList.replace(";",",")}, MOBIL_FLAG, ATIKSE_KAYIT, AKTAR_KONTROL) SELECT ${tabList.replace(";",",")}, MOBIL_FLAG, ATIKSE_KAYIT, AKTAR_KONTROL FROM ${table}_BACKUP")
                        sqlList.add("DROP TABLE ${table}_BACKUP")

                        TransactionSQL(sqlList)
                    }
                }

                // FIELD_LIST is written through the lookup query's own row, so the next call
                // compares against this tabList.
                query.Edit()
                query.FieldByName("FIELD_LIST").AsString = tabList
                query.Post()

                degisTabloStr.element += "$table;"
            }

            // Each setting is compared as a float and, if changed, rewritten through a fresh
            // SQLQuery on the same row; 1.0 stores 1 and any other value stores 0, e.g. stored 0
            // with sildir 1.0 writes 1.
            if(query.FieldByName("SIL_TABLE").AsFloat() != sildir) {
                val guncelQuery = SQLQuery("SELECT * FROM TBLINFO WHERE TABLE_NAME = '$table'")
                guncelQuery.Edit()
                guncelQuery.FieldByName("SIL_TABLE").AsInteger = if (sildir == 1.0) 1 else 0
                guncelQuery.Post()
                guncelQuery.Close()
            }

            if(query.FieldByName("INT_3").AsFloat() != secim) {
                val guncelQuery = SQLQuery("SELECT * FROM TBLINFO WHERE TABLE_NAME = '$table'")
                guncelQuery.Edit()
                guncelQuery.FieldByName("INT_3").AsInteger = if (secim == 1.0) 1 else 0
                guncelQuery.Post()
                guncelQuery.Close()
            }

            if(query.FieldByName("STR_2").AsString() != secimItems) {
                val guncelQuery = SQLQuery("SELECT * FROM TBLINFO WHERE TABLE_NAME = '$table'")
                guncelQuery.Edit()
                guncelQuery.FieldByName("STR_2").AsString = secimItems
                guncelQuery.Post()
                guncelQuery.Close()
            }
        }
        else { //AKTARILMADIYSA
            // No registry row exists: the table is created from scratch using remote types.
            query = BtQuery()
            query.btUseWebServis = true

            // For TBLLOGINMAS the query's sirket is set to a fixed value; the key lookup below
            // does the same.
            if(table == "TBLLOGINMAS")
                query.sirket = "BITEK"

            query.SQL.text = "SELECT TOP 1 * FROM $table"
            query.Open()

            while (!query.serviceCheck)
                delay(50)

            totalMB.element += query.totalMB
            webServiceSure.element += query.webServiceTime

            var temptable = "CREATE TABLE IF NOT EXISTS $table(\n"

            val createQuery = BtQuery()
            // Every tabList column is typed from the remote row, and the four flag columns follow.
            toList(tabList).forEach {
                when (it.DetayKelimeKontrol(query.KolonTipList())) {
                    0 -> temptable += "$it REAL, \n"
                    -1, 1 -> temptable += "$it TEXT, \n"
                }
            }

            //Aktarma Durumu, Telefon Tanımla
            temptable += "MOBIL_FLAG INTEGER, \n"
            temptable += "ATIKSE_KAYIT INTEGER, \n"
            temptable += "AKTAR_KONTROL INTEGER, \n"
            temptable += "AKTARILDI INTEGER, \n"
            temptable = temptable.GetString(0, temptable.length - 3) + ")"

            createQuery.SQL.text = temptable
            createQuery.ExecSQL()

            val tableInfo = ArrayList<String>()
            query = BtQuery()

            if(table == "TBLLOGINMAS")
                query.sirket = "BITEK"

            query.btUseWebServis = true
            // SP_PKEYS returns one row per remote primary-key column; each COLUMN_NAME is
            // collected into tableInfo and saved as PRIMARY_LIST through toStr.
            query.SQL.text = "EXEC SP_PKEYS $table"
            query.Open()

            while (!query.serviceCheck)
                delay(50)

            totalMB.element += query.totalMB
            webServiceSure.element += query.webServiceTime

            // The TBLINFO row and the degisTabloStr entry are written only when the key query
            // succeeds; otherwise the local table exists without a registry row, so the next call
            // takes this branch again.
            if(query.errorCode == "0") {
                if(query.Found()) {
                    while (!query.EOF()) {
                        tableInfo.add(query.FieldByName("COLUMN_NAME").AsString())
                        query.Next()
                    }

                    query = BtQuery()
                    // Single quotes in secimItems are doubled so the value fits inside the SQL
                    // string literal.
                    query.SQL.text = "INSERT INTO TBLINFO(TABLE_NAME, PRIMARY_LIST, SIL_TABLE, INT_3, FIELD_LIST, STR_2) VALUES('${table}', '${tableInfo.toStr()}', ${if(sildir == 1.0) "1" else "0"}, ${if(secim == 1.0) "1" else "0"}, '${tabList}', '${secimItems.replace("'", "''")}')"
                    query.ExecSQL()
                }
                else {
                    // With no key rows, PRIMARY_LIST is left out of the insert.
                    query = BtQuery()
                    query.SQL.text = "INSERT INTO TBLINFO(TABLE_NAME, SIL_TABLE, INT_3, FIELD_LIST, STR_2) VALUES('${table}', ${if(sildir == 1.0) "1" else "0"}, ${if(secim == 1.0) "1" else "0"}, '${tabList}', '${secimItems.replace("'", "''")}')"
                    query.ExecSQL()
                }

                degisTabloStr.element += "$table;"
            }
        }
    } catch (e: Exception) {
        // Any exception ends the work for this table and is only logged, not passed to the caller.
        Log.d("DBAktar", "Tablo Kolon Kontrol Hata -> $table")
    } finally {
        // Runs on success and on failure alike, so tabloKontrolIndex counts every call.
        tabloKontrolIndex.element++
    }

    // progressKapatici is posted to the UI thread through appContext cast to Activity.
    if(withProgress)
        (appContext!! as Activity).runOnUiThread(progressKapatici)

    // scope is added to corList after the work finishes, including after a caught failure.
    corList.add(scope)
}
