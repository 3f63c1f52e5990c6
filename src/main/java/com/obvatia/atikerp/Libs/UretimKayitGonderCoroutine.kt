/*
 * Sends production records to the server in a fixed sequence of phases: table checks driven by a
 * server parameter query, a server time fetch, per-table date checks, per-table record transfer,
 * then two movement syncs. Each phase launches one GlobalScope job per table and waits on the
 * shared list of scopes those jobs register: first until it holds the expected count, then until
 * none is active, then clears it before the next phase. Two Ref holders, total transferred data
 * and web service time, are shared by all jobs and keep adding up across phases. When no DB sync
 * error is flagged at the end, rows marked as transferred are deleted locally and the elapsed time
 * is shown.
 */
package com.obvatia.atikerp.Libs

import android.app.Activity
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.toArrayList
import com.obvatia.bitekmobil.toList
import java.math.BigDecimal
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Wraps the runnable so it can be handed to each transfer job in the fourth phase.
 */
internal class UretimKayitGonderParent(val outer: UretimKayitGonderRunnable)

/**
 * Starts the sequence with the runnable's column and table lists; start is the epoch-millisecond
 * time used for the final elapsed time.
 */
internal suspend fun uretimKayitGonderBlok(outer: UretimKayitGonderRunnable, start: Long) =
    uretimKayitGonderCoroutine(outer.kolonlar, outer.tablolar, start, UretimKayitGonderParent(outer))


/**
 * kolonlar and tablolar are pasted as-is into SQL IN clauses, so they must already be quoted,
 * comma-separated lists.
 */
private suspend fun uretimKayitGonderCoroutine(kolonlar : String, tablolar : String, corStart: Long, parent: UretimKayitGonderParent){
    DBThreadStop()
    val collecationTableList = ArrayList<String>()
    /**
     * This is a substring test on the raw list. When it matches, the three related tables are
     * collected and passed to every transfer job.
     */
    if (kolonlar.contains("TBLURTFASONSB")) {
        collecationTableList.add("TBLURTFASONSB")
        collecationTableList.add("TBLURTFASONHR")
        collecationTableList.add("TBLSTOKHR")
    }

    if (withProgress)
        (appContext!! as Activity).runOnUiThread(ProgressStartTask(11))


    var progressTableCount = 0
    val toplamAktarilanVeri = Ref.DoubleRef()
    val webAktarımEgSuresi = Ref.LongRef()
    val errorValue = Ref.ObjectRef<String>().apply { element = "" }
    val tabloKontrolIndex = Ref.IntRef()
    var progressIntValue = 0


    // every launched transfer job registers its scope here, from its own thread, so adding is synchronized
    val mainmutableMap = object : ArrayList<CoroutineScope>() { @Synchronized override fun add(element: CoroutineScope) = super.add(element) }
    val tmpQuery = BtQuery()
    tmpQuery.btUseWebServis = true
    /**
     * Each returned row describes one table check; its columns are read into locals before the job
     * starts.
     */
    tmpQuery.sql.text = "SELECT " +
            "VALUE_STR, " +
            "VALUE_TEXT, " +
            "VALUE_FLT, " +
            "PARAM_INPUT_TYPE, " +
            "PARAM_ITEMS " +
            "FROM ATBLPROGPRMS " +
            "WHERE MODUL = 'MOBIL.ATIKERP' AND PARAM IN (${tablolar}) " +
            "ORDER BY VALUE_STR"
    tmpQuery.Open()
    /**
     * Open only starts the web call; this polls every 50 ms until serviceCheck reports a finished
     * response.
     */
    while (!tmpQuery.serviceCheck) delay(50)
    toplamAktarilanVeri.element += tmpQuery.totalMB
    webAktarımEgSuresi.element += tmpQuery.webServiceTime

    if (tmpQuery.Found()) {
        if (tmpQuery.errorCode == "0") {
            // This count is what the first wait loop expects to see registered. It stays 0 if
            // nothing is found or errorCode is not "0".
            progressTableCount = tmpQuery.RecordCount()

            if (withProgress)
                (appContext!! as Activity).runOnUiThread(TabloKontrolProgress(Ref.IntRef().apply { element = progressTableCount }))

            for (k in 0 .. tmpQuery.RecordCount() - 1) {

                // The fields are read before launching because the cursor moves on at Next, and
                // the job only sees these captured values.
                val parameter           = tmpQuery.FieldByName("VALUE_STR").AsString()
                val vtTableArrays       = tmpQuery.FieldByName("VALUE_TEXT").AsString()
                val vtFieldArrays       = tmpQuery.FieldByName("VALUE_FLT").AsFloat()
                val ınputType           = tmpQuery.FieldByName("PARAM_INPUT_TYPE").AsFloat()
                val LocationsCode       = tmpQuery.FieldByName("PARAM_ITEMS").AsString()

                // GlobalScope jobs are not children of this coroutine, so completion is tracked
                // only through mainmutableMap.
                GlobalScope.launch {
                    uretimTabloKontrol(
                        this,
                        parameter,
                        vtTableArrays,
                        vtFieldArrays,
                        ınputType,
                        LocationsCode,
                        toplamAktarilanVeri,
                        webAktarımEgSuresi,
                        errorValue,
                        tabloKontrolIndex,
                        mainmutableMap,
                        ProgressEndTask
                    )

                    progressIntValue = mainmutableMap.size+1

                    if (withProgress)
                        (appContext!! as Activity).runOnUiThread(ProgressEndTask)
                }
                // Staggers job starts by 100 ms each.
                delay(100)

                tmpQuery.Next()
            }

        }
    }

    // drop the last character
    errorValue.element = if (errorValue.element.length > 0) errorValue.element.GetString(0, errorValue.element.length - 1) else ""

    /**
     * This needs each job to add exactly one scope. For example, with 0 rows it passes at once,
     * but with 3 rows and only 2 registrations it never ends.
     */
    while (mainmutableMap.size != progressTableCount) {
        delay(50)
    }

    /**
     * Having all scopes registered does not mean they are done, so this waits for every one to go
     * inactive.
     */
    while (mainmutableMap.any { it.isActive })
        delay(50)
    mainmutableMap.clear()

    if (withProgress)
        (appContext!! as Activity).runOnUiThread(ServerZamaniProgress)

    var startSyncTime = ""
    val timeQuery = BtQuery()
    timeQuery.btUseWebServis = true
    timeQuery.sql.text =  "SELECT GETDATE() AS TIME"
    timeQuery.Open()
    while (!timeQuery.serviceCheck) delay(50)
    if(timeQuery.Found()) {
        if(timeQuery.errorCode == "0"){
            var conTime : String
            // Keeps the first piece BtDelimitter yields for '+' and turns 'T' into a space, giving
            // a space-separated server time without the offset part.
            conTime = timeQuery.FieldByName("TIME").AsString().BtDelimitter('+')[0]
            conTime = conTime.replace("T", " ")
            var i = 0
            startSyncTime = conTime
            // Posts 100 progress updates 10 ms apart, blocking the thread for about one second.
            while (i<100){
                if (withProgress)
                    (appContext!! as Activity).runOnUiThread(ProgressGuncelle)
                Thread.sleep(10)
                i++
            }
        }
    }

    val ınfoErrorValue = Ref.ObjectRef<String>().apply { element = "" }
    
    val infoQuery = BtQuery()
    /**
     * Reads the local TBLINFO rows for the requested tables. FIELD_LIST and PRIMARY_LIST from the
     * same row drive both later phases.
     */
    infoQuery.sql.text = "SELECT " +
            "TABLE_NAME AS NAME, " +
            "IFNULL(INT_3, 0) AS SIL_KONTROL, " +
            "* " +
            "FROM " +
            "TBLINFO " +
            "WHERE TABLE_NAME  IN (${kolonlar}) "
    infoQuery.Open()

    var infoProgressTableCount = 0

    var k = 0
    if (infoQuery.Found()) {
        var infoTableCount = infoQuery.RecordCount()
        val aktarimProgressValue = Ref.IntRef()
        infoQuery.First()


        if (withProgress)
            (appContext!! as Activity).runOnUiThread(RecKontrolProgress(infoTableCount))


        infoQuery.First()
        k = 0
        // First pass: one date-check job per table, with the same register-then-wait handling as
        // the first phase.
        while(k < infoTableCount) {
            val parameter = infoQuery.FieldByName("NAME").AsString()
            val vtfieldList = toList(infoQuery.FieldByName("FIELD_LIST").AsString())

            GlobalScope.launch {
                uretimKayitTarihKontrol(
                    vtfieldList,
                    parameter,
                    toplamAktarilanVeri,
                    webAktarımEgSuresi,
                    mainmutableMap
                )
            }

            delay(100)

            infoQuery.Next()
            k++
        }
        while (mainmutableMap.size != infoTableCount) {
            delay(50)
        }

        while (mainmutableMap.any { it.isActive })
            delay(50)
        mainmutableMap.clear()


        // The cursor is rewound so the transfer pass walks the same rows again.
        infoQuery.First()
        k = 0


        if (withProgress)
            (appContext!! as Activity).runOnUiThread(ProgressResetTask(infoTableCount))
        while(k < infoTableCount) {
            val parameter = infoQuery.FieldByName("NAME").AsString()
            val vtfieldList = arrayListOf<String>()
            val tableFieldList = toList(infoQuery.FieldByName("FIELD_LIST").AsString())
            // Primary key columns are stored as one ';'-separated string.
            val vtprimaryList = infoQuery.FieldByName("PRIMARY_LIST").AsString().toArrayList(';')
            println("table name : $parameter")

            GlobalScope.launch {
                vtfieldList.addAll(tableFieldList)
                // Each transfer job shares ınfoErrorValue and aktarimProgressValue with the others
                // and receives the collected related tables.
                UretimKayitGonderAktarim(
                    parameter,
                    arrayListOf(),
                    vtfieldList,
                    vtprimaryList,
                    parent,
                    infoQuery,
                    collecationTableList,
                    toplamAktarilanVeri,
                    webAktarımEgSuresi,
                    ınfoErrorValue,
                    aktarimProgressValue,
                    mainmutableMap
                ).invoke(this)
            }

            delay(100)

            infoQuery.Next()
            k++
        }

        while (mainmutableMap.size != infoTableCount) {
            delay(50)
        }

        while (mainmutableMap.any { it.isActive })
            delay(50)
        mainmutableMap.clear()



        if (withProgress)
            (appContext!! as Activity).runOnUiThread(HareketResetTask(6))

        // Shared counter that both movement syncs receive and increment when progress is shown.
        val ınfoProgressIntValue = Ref.IntRef()
        // The outer launch only starts the inner one and returns, so the inner job does the sync
        // and the progress update.
        GlobalScope.launch {
            GlobalScope.launch {
                syncSiparisHareket(mainmutableMap, toplamAktarilanVeri, ınfoProgressIntValue)
                if (withProgress) {
                    (appContext!! as Activity).runOnUiThread(ProgressEndTask)
                    ınfoProgressIntValue.element++
                }
            }
        }
        delay(100)
        GlobalScope.launch {
            GlobalScope.launch {
                syncCariHr(mainmutableMap, toplamAktarilanVeri, ınfoProgressIntValue)
                if (withProgress) {
                    (appContext!! as Activity).runOnUiThread(ProgressEndTask)
                    ınfoProgressIntValue.element++
                }

            }
        }
        delay(100)

        // This exits when both hareket jobs are registered, then waits until every registered scope
        // is inactive.
        while (mainmutableMap.size != 2) {
            delay(50)
        }

        while (mainmutableMap.any { it.isActive })
            delay(50)
        mainmutableMap.clear()

        if (withProgress)
            (appContext!! as Activity).runOnUiThread(KayitIsleniyorProgress)

        if (withProgress)
            (appContext!! as Activity).runOnUiThread(UiProgressEndTask)
        // Keeps the final progress state on screen for half a second before the end step.
        Thread.sleep(500)
    }

    /**
     * This is cleared whether or not the info query found any tables.
     */
    baslangictaCalis = false

    /**
     * Cleanup runs only when no DB sync error is flagged. Only rows flagged AKTARILDI = 1 are
     * deleted from the three movement tables.
     */
    if (!dbEsitleErrorKontrol){
        (appContext!! as BtAltForm).ProgressStop()
        VeriKaydetBool(true, "AnlıkAktarım")
        var tmpQuery = BtQuery()
        tmpQuery.sql.text = "DELETE FROM TBLURTFASONSB WHERE AKTARILDI = 1"
        tmpQuery.Open()
        tmpQuery = BtQuery()
        tmpQuery.sql.text = "DELETE FROM TBLSTOKHR WHERE AKTARILDI = 1"
        tmpQuery.Open()
        tmpQuery = BtQuery()
        tmpQuery.sql.text = "DELETE FROM TBLURTFASONHR WHERE AKTARILDI = 1"
        tmpQuery.Open()
        val corEnd = (System.currentTimeMillis() - corStart)
        // The double goes through its string form so the BigDecimal matches the printed value.
        val toplamData = BigDecimal(toplamAktarilanVeri.element.toString())
        toplamData.setScale(4, BigDecimal.ROUND_HALF_UP)
        // Formats as minutes:seconds. For example, 125000 ms gives 2 minutes and 125 − 120 = 5
        // seconds, so "02:05".
        var elapsedTime = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(corEnd),
            TimeUnit.MILLISECONDS.toSeconds(corEnd) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(corEnd)))
        (appContext!! as BtAltForm).ToastMessage("Veri Gönderimi Tamamlandı...\nGeçen Süre: ${elapsedTime}\n")
    }

}
