/*
 * Refreshes local order and offer line data from the web service in two stages. First it makes
 * sure TBLMOBSIPARISHAREKET exists locally, fetches PRG_VIEW_MOBSIPARISHAREKET rows through
 * PrgProc_MobInsertGen with that table's columns, and bulk-inserts them. Then it gathers KAYIT_NO
 * of local rows with BELGE_TIPI 21 or 22 and fetches the matching REC_NO rows of the item table
 * named by BelgeTabloInfo into the local table of that name. Both stages add the downloaded size
 * to totalMB and use the same 100-row INSERT batching, and any exception ends both stages while
 * tableCount is still incremented.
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

suspend fun CoroutineScope.syncSiparisHareket(corList: ArrayList<CoroutineScope>, totalMB:Ref.DoubleRef, tableCount: Ref.IntRef){
    try {
        // Registers this scope in the shared corList before any work, so it is in the list even if
        // a later step throws.
        corList.add(this)
        //Siparis Hareket Table Oluşturuluyor...
        val qyCreateSiparisHareket = BtQuery()
        // Runs locally since btUseWebServis is not set; IF NOT EXISTS keeps an existing table and
        // its rows, and the column list read below comes after this step.
        qyCreateSiparisHareket.SQL.text = "CREATE TABLE IF NOT EXISTS TBLMOBSIPARISHAREKET (\n" +
                "BELGE_NO TEXT,\n" +
                "EVRAK_NO TEXT,\n" +
                "ACIKLAMA TEXT,\n" +
                "TESLIM_TARIHI TEXT,\n" +
                "STOK_KODU TEXT,\n" +
                "STOK_KODU_RECID INTEGER,\n" +
                "STOK_ADI TEXT,\n" +
                "STOK_YAZILAN_ISIM TEXT,\n" +
                "BAGLANTI_MIKTAR REAL,\n" +
                "TESLIM_MIKTAR REAL,\n" +
                "KALAN REAL,\n" +
                "KAYIT_MIKTAR REAL,\n" +
                "STOK_BAKIYE REAL,\n" +
                "DEPO_BAKIYE REAL,\n" +
                "SEVK_EMRI_MIKTAR REAL,\n" +
                "TARIH TEXT,\n" +
                "BAGLANTI_FIYAT REAL,\n" +
                "O_FATISK1 REAL,\n" +
                "O_FATISK2 REAL,\n" +
                "O_FATISK3 REAL,\n" +
                "STOK_UYGULANAN_ISKONTO REAL,\n" +
                "VADE_GUNU INTEGER,\n" +
                "VADE_TARIHI TEXT,\n" +
                "KAYIT_NO INTEGER,\n" +
                "BELGE_LIST_NO INTEGER,\n" +
                "CARI_KODU TEXT,\n" +
                "CARI_ADI TEXT,\n" +
                "SUBE_KODU INTEGER,\n" +
                "DOV_TIP INTEGER,\n" +
                "BELGE_TIPI INTEGER\n" +
                ")\n"
        qyCreateSiparisHareket.ExecSQL()

        val tbl = "TBLMOBSIPARISHAREKET"

        //bun sadece Belge siparis ve teklifleri getirir
        val colsHedef = getTableColumnsStr(tbl, ';')
        // The procedure takes ';'-separated names while the INSERT column list needs commas, so
        // "A;B" becomes "A,B".
        val httpIns = colsHedef.replace(";", ",")

        val qySiparisHareketSelect = BtQuery()
        qySiparisHareketSelect.btUseWebServis = true
        // NULL as the third argument passes no row filter to the procedure.
        qySiparisHareketSelect.SQL.text = "EXEC [PrgProc_MobInsertGen] 'PRG_VIEW_MOBSIPARISHAREKET', '$colsHedef', NULL"

        while(!qySiparisHareketSelect.serviceCheck){delay(50)}
        totalMB.element += qySiparisHareketSelect.totalMB

        if(qySiparisHareketSelect.Found()) {
            var ins = "INSERT INTO $tbl($httpIns) VALUES"
            val bndSiparisHareketDataInsert = ins

            for (i in 0 until qySiparisHareketSelect.RecordCount()) {
                // Each KOLON value holds one row's values separated by '|'; swapping '|' for ','
                // and adding a trailing comma lets rows be chained after VALUES.
                ins += qySiparisHareketSelect.FieldByName("KOLON").AsString().replace("|", ",") + ","

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    if(i % 100 == 0 && i != 0){
                        // Drops the last comma and turns quoted 'NULL' text into SQL NULL before
                        // running the batch; ins then restarts from the bare INSERT prefix.
                        val mins = GetString(ins, 0, ins.length-1).replace("'NULL'", "NULL")

                        val qyInsert = BtQuery()
                        qyInsert.SQL.text = mins
                        qyInsert.ExecSQL()
                        qyInsert.Close()

                        ins = bndSiparisHareketDataInsert
                    }
                }
                qySiparisHareketSelect.Next()
            }

            // Equal to the prefix means nothing is left over, as when exactly 101 rows end with
            // the flush at i = 100; otherwise the remainder is written here.
            if(ins != bndSiparisHareketDataInsert) {
                ins = GetString(ins, 0, ins.length-1).replace("'NULL'", "NULL")

                val qyInsert = BtQuery()
                qyInsert.SQL.text = ins
                qyInsert.ExecSQL()
                qyInsert.Close()
            }

            val qySiparisTeklifHareketVeri = BtQuery()
            // Reads the local table, which now also holds the rows inserted above.
            qySiparisTeklifHareketVeri.SQL.text = "SELECT BELGE_TIPI, KAYIT_NO FROM TBLMOBSIPARISHAREKET WHERE BELGE_TIPI IN (21, 22)"
            qySiparisTeklifHareketVeri.Open()
            if(qySiparisTeklifHareketVeri.Found()) {
                // The item table name for both type 21 and type 22 rows comes from
                // BelgeTabloInfo(0, 21) and serves as remote source and local target alike.
                val kolonBilgi =
                    BelgeTabloInfo(0, 21).rec_KALEMBILGI_TABLO
                var kayitNolar = ""
                val count = qySiparisTeklifHareketVeri.RecordCount()
                for (i in 0 until count) {
                    // Builds a comma list of record numbers; for KAYIT_NO 5 and 9 it becomes
                    // "5,9,", trimmed below into REC_NO IN (5,9).
                    kayitNolar += qySiparisTeklifHareketVeri.FieldByName("KAYIT_NO").AsInteger().toString() + ","
                    qySiparisTeklifHareketVeri.Next()
                }

                val colsHTbl = getTableColumnsStr(kolonBilgi, ';')
                val httpInsTbl = colsHTbl.replace(";", ",")

                // Skips the second fetch when no numbers were gathered, which would otherwise send
                // REC_NO IN ().
                if (kayitNolar.length > 0) {
                    val qySiparisHareketSelectTbl = BtQuery()
                    qySiparisHareketSelectTbl.btUseWebServis = true
                    qySiparisHareketSelectTbl.SQL.text =
                        "EXEC [PrgProc_MobInsertGen] '$kolonBilgi', '${colsHTbl}', 'REC_NO IN (" + GetString(
                            kayitNolar,
                            0,
                            kayitNolar.length - 1
                        ) + ")'"
                    qySiparisHareketSelectTbl.Open()

                    // Same unbounded 50 ms poll as the first fetch, waiting for the item rows to
                    // arrive.
                    while(!qySiparisHareketSelectTbl.serviceCheck){delay(50)}
                    totalMB.element += qySiparisHareketSelectTbl.totalMB

                    if (qySiparisHareketSelectTbl.Found()) {
                        var insTbl = "INSERT INTO $kolonBilgi($httpInsTbl) VALUES"
                        val bindSiparisHareketDataInsertTbl = insTbl

                        val qTBLSIPARISHAREKET_Count =
                            qySiparisHareketSelectTbl.RecordCount()

                        for (i in 0 until qTBLSIPARISHAREKET_Count) {
                            insTbl += qySiparisHareketSelectTbl.FieldByName("KOLON")
                                .AsString().replace("|", ",") + ","

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // Same batching as the first stage: a flush at each nonzero
                                // multiple of 100, only on Android N and later.
                                if (i % 100 == 0 && i != 0) {
                                    val mins = GetString(insTbl, 0, insTbl.length - 1).replace(
                                        "'NULL'",
                                        "NULL"
                                    )

                                    val qyInsert = BtQuery()
                                    qyInsert.SQL.text = mins
                                    qyInsert.ExecSQL()
                                    qyInsert.Close()

                                    insTbl = bindSiparisHareketDataInsertTbl
                                }
                            }
                            qySiparisHareketSelectTbl.Next()
                        }

                        if (insTbl != bindSiparisHareketDataInsertTbl) {
                            insTbl = GetString(insTbl, 0, insTbl.length - 1).replace(
                                "'NULL'",
                                "NULL"
                            )

                            val qyInsert = BtQuery()
                            qyInsert.SQL.text = insTbl
                            qyInsert.ExecSQL()
                            qyInsert.Close()
                        }
                    }
                }
            }
            // Both closes sit inside the first Found() branch, so they run only when the first
            // fetch returned rows.
            qySiparisTeklifHareketVeri.Close()
            qySiparisHareketSelect.Close()
        }
    }catch (ex:Exception){
        // Hata durumunda tablo atlanır
    }finally {
        // Incremented in finally so a failed or empty sync still counts as one finished table.
        tableCount.element++
    }
    // The progress update runs after the try block, only when an app context exists, and casts
    // that context to BtAltForm.
    if(getAppContext() != null){
        val altForm = getAppContext()!! as BtAltForm
        altForm.PercentProgressUpdate()
    }
}
