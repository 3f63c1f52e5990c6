/*
 * Copies remote TBLCARIHR rows into the local table of the same name, limited to rows whose
 * current account's CARI_KODU appears in TBLCRM_KAYIT. The remote procedure gets the local column
 * list and returns each row as one KOLON string, and these are joined into multi-row INSERT
 * statements run locally. Any exception skips the table, but tableCount still rises and the
 * progress form is refreshed afterwards.
 */
package com.obvatia.atikerp.Libs

import android.os.Build
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.getAppContext
import com.obvatia.bitekmobil.getTableColumnsStr
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun CoroutineScope.syncCariHr(corList: ArrayList<CoroutineScope>, totalMB:Ref.DoubleRef, tableCount: Ref.IntRef) {
    try {
        corList.add(this)
        val tblCariHr = "TBLCARIHR"
        //Bun sadece Müşteri bilgilerine ait bakiye kalanını getirir...

        val colsHedef = getTableColumnsStr(tblCariHr, ';')
        val httpIns = colsHedef.replace(";", ",")

        val qyCariHrSelect = BtQuery()
        qyCariHrSelect.btUseWebServis = true
        qyCariHrSelect.SQL.text = "EXEC [PrgProc_MobInsertGen] '$tblCariHr', '${colsHedef}', '(SELECT CARI_KODU FROM TBLCARISB WHERE REC_NO = CARI_KODU_RECID) IN (SELECT CARI_KODU FROM TBLCRM_KAYIT)'"

        // Polls every 50 ms without blocking the thread; there is no timeout, so an answer that
        // never sets serviceCheck keeps this coroutine suspended.
        while(!qyCariHrSelect.serviceCheck){delay(50)}
        totalMB.element += qyCariHrSelect.totalMB

        if(qyCariHrSelect.Found()) {
            var ins = "INSERT INTO $tblCariHr($httpIns) VALUES"
            val bndCariHrDataInsert = ins

            for (i in 0 until qyCariHrSelect.RecordCount()) {
                ins += qyCariHrSelect.FieldByName("KOLON").AsString().replace("|", ",") + ","

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    // Flushes at i = 100, 200 and so on: the first batch holds rows 0..100 (101
                    // rows), later ones 100 rows, and with 250 rows the last 49 go through the
                    // block after the loop. Below Android N nothing is flushed here and every row
                    // goes into one statement.
                    if(i % 100 == 0 && i != 0){
                        val mins = GetString(ins, 0, ins.length-1).replace("'NULL'", "NULL")

                        val qyInsert = BtQuery()
                        qyInsert.SQL.text = mins
                        qyInsert.ExecSQL()
                        qyInsert.Close()

                        ins = bndCariHrDataInsert
                    }
                }
                qyCariHrSelect.Next()
            }

            if(ins != bndCariHrDataInsert) {
                ins = GetString(ins, 0, ins.length-1).replace("'NULL'", "NULL")

                val qyInsert = BtQuery()
                qyInsert.SQL.text = ins
                qyInsert.ExecSQL()
                qyInsert.Close()
            }
        }
    }catch (ex:Exception){
        // Hata durumunda tablo atlanır
    }finally {
        tableCount.element++
    }
    if(getAppContext() != null){
        val altForm = getAppContext()!! as BtAltForm
        altForm.PercentProgressUpdate()
    }
}
