/*
 * Loads the warehouse stock on the calling thread and shows progress on the UI thread. It runs a
 * stored procedure through BtQuery with the branch code and the quoted verenDepoKodu, then copies
 * each row into a local list. On the UI thread it then swaps stokList's contents and runs the done
 * step. Until that swap, stokList stays untouched.
 */
package com.obvatia.atikerp

import com.obvatia.atikerp.adapters.TerminalDepoStokBilgi
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appInfo

internal class StokListSetupRunnable (
    val transfer: TerminalDepoTransfer
) : Runnable {
    override fun run() {
        transfer.runOnUiThread(StokListSetupStartRunnable(this))
        // The list is replaced on the UI thread after the query, so an empty result leaves it empty and
        // the done step shows no stock.
        val loadedList = ArrayList<TerminalDepoStokBilgi>()
        val btQuery = BtQuery().apply {
            setBtUseWebServis(true)
            // Single quotes in the warehouse code are doubled so the value stays one SQL string
            // literal; A'B becomes 'A''B'.
            getSQL().text = "EXEC ZZProc_MOBTERMINALDEPOSTOK ${appInfo.appSube_Kodu}," + "'" +
                    TerminalDepoRehber.TerminalDepoDepoLib.verenDepoKodu.toString().replace("'", "''") + "'"
            Open()
            // Wait until the web service has answered
            while(!serviceCheck) {
                // The loop polls every 50 ms and blocks the thread, so run must not be called on
                // the UI thread.
                Thread.sleep(50)
            }
            if(Found()) {
                if (Found()) {
                    First()
                    val recordCount = RecordCount()
                    for ( i in 0.until(recordCount)) {
                        val stokBilgi = TerminalDepoStokBilgi()
                        stokBilgi.recNo = FieldByName("REC_NO").AsInteger()
                        stokBilgi.barcode = FieldByName("BARKOD").AsString()
                        stokBilgi.code = FieldByName("STOK_KODU").AsString()
                        stokBilgi.name = FieldByName("STOK_ADI").AsString()
                        // BAKIYE arrives as text and is parsed to Float; a non-numeric value
                        // throws here, before the UI step is posted.
                        stokBilgi.quantity = FieldByName("BAKIYE").AsString().toFloat()
                        stokBilgi.addQuantity = 0.toFloat()
                        loadedList.add(stokBilgi)
                        Next()
                    }
                }
            }
        }
        transfer.runOnUiThread {
            transfer.stokList.clear()
            transfer.stokList.addAll(loadedList)
            StokListSetupDoneRunnable(this).run()
        }
    }
}
