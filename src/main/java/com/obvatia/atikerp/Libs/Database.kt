/*
 * Builds database tables from schema metadata served through BtQuery's web-service mode, and holds
 * global flags plus start/stop controls for a background database thread. TabloRead fetches the
 * distinct table names and launches KolonRead once per name; each KolonRead fetches that table's
 * columns, builds a CREATE TABLE IF NOT EXISTS statement and executes it with a separate BtQuery.
 * Both methods poll serviceCheck before reading results.
 */
package com.obvatia.atikerp.Libs

import android.util.Log
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.KolonTipKontrol
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

var TAG = "DATABASE Thread"
/**
 * Volatile so that a write from DBThreadStop is seen by other threads without locking.
 */
@Volatile
internal var threadFinish: Boolean = false
var dbThread: Thread? = null
var refreshTime: Long = 60

var baslangictaCalis = false //Başlangıçta çalışsın mı?
var dbServiceCheck = true   //Başlangıç için kullanılacak checkservice değişkeni

var withProgress = false //Progress göstersin mi?

var dbEsitleErrorKontrol = false
var hataEx = ""

fun DBThreadStart() {
    // A Java Thread cannot be started twice, so a new one is built after a stop has set the flag.
    if (threadFinish) {
        DBThreadCreate()
    }
    threadFinish = false
    dbThread?.let {
        dbThread?.start()
    }
    Log.d(TAG, "Start..")
}

fun DBThreadStop() {
    threadFinish = true
    Log.d(TAG, "Stop..")
}

fun DBThreadCreate() {
    dbThread = Thread(DBThreadCreateRunnable)
}

fun DBCreateWithCor() {
    dbServiceCheck = false
    Thread(DBCreateWithCorRunnable).start()
}

/**
 * Not used by KolonRead; each call builds its CREATE TABLE statement in its own local string.
 */
private var createStr = ""

fun VeriTabaniOlustur() {
    TabloRead()
}

fun TabloRead() {
    GlobalScope.launch {
        val curQuery = BtQuery()
        curQuery.btUseWebServis = true
        curQuery.sql.text = "SELECT DISTINCT TABLO_ADI FROM TBLMOBTABLENAME"
        curQuery.Open()

        // wait until the web service has answered
        while (!curQuery.serviceCheck)
            Thread.sleep(50)

        // With no rows, no KolonRead runs and nothing is created.
        if (curQuery.Found() && curQuery.Found()) {
            curQuery.First()
            val fRecCt = curQuery.RecordCount()
            // Each table name launches its own coroutine, so tables are created concurrently and
            // in no fixed order.
            for (i in 0 until fRecCt) {
                val stTabloAdi = curQuery.FieldByName("TABLO_ADI").AsString()

                KolonRead(stTabloAdi)
                curQuery.Next()
            }
        }
    }
}

fun KolonRead(stTblAdi: String) {
    GlobalScope.launch {
        var createStr = "CREATE TABLE IF NOT EXISTS $stTblAdi(\n"
        val curFilter = BtQuery()
        val curQuery = BtQuery()
        curQuery.btUseWebServis = true
        curQuery.sql.text =
            "SELECT KOLON_ADI,KOLON_TIPI FROM TBLMOBTABLECOLUMN WHERE TABLO_ADI = '${stTblAdi.replace("'", "''")}'"
        curQuery.Open()

        // wait until the web service has answered
        while (!curQuery.serviceCheck)
            Thread.sleep(50)


        // If no column rows come back, no statement is executed for that table.
        if (curQuery.Found()) {
            if (curQuery.Found()) {
                curQuery.First()
                val fRecCt = curQuery.RecordCount()
                for (i in 0 until fRecCt) {
                    val stKolonAdi = curQuery.FieldByName("KOLON_ADI").AsString()
                    val stKolonTipi = curQuery.FieldByName("KOLON_TIPI").AsString()
                    // Each column adds "NAME TYPE, \n", with the type taken from KolonTipKontrol.
                    createStr = "$createStr$stKolonAdi ${KolonTipKontrol(stKolonTipi)}, \n"
                    curQuery.Next()
                }
            }
            // These four integer columns are appended to every table after its metadata columns.
            createStr = "${createStr}MOBIL_FLAG INTEGER, \n"
            createStr = "${createStr}ATIKSE_KAYIT INTEGER, \n"
            createStr = "${createStr}AKTAR_KONTROL INTEGER, \n"
            createStr = "${createStr}AKTARILDI INTEGER, \n"
            // drop the trailing ", \n" before closing the column list
            createStr = "${GetString(createStr, 0, createStr.length - 3)})"
            curFilter.sql.text = createStr
            curFilter.ExecSQL()
        }
    }
}
