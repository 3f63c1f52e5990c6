/*
 * Shows a per-document production movement report and lets the user post a fire (scrap) record for
 * the last row's quantity. The user picks a document through the BitekBt guide button, and its
 * after-guide event calls raporGetir on a background thread. raporGetir runs a stored procedure
 * through a web-service BtQuery, polls until the service answers, and builds a list of rows. On
 * the UI thread it then swaps in that list, rebuilds the adapter and decides whether the fire
 * button is shown. The fire button sends the last row's amount to another procedure and reloads
 * the report on success.
 */
package com.obvatia.atikerp

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.adapters.BarkodluUretimHareketKayitlari
import com.obvatia.atikerp.adapters.BarkodluUretimRaporAdapter
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import kotlinx.coroutines.runBlocking
import kotlin.concurrent.thread

class BarkodluUretimRapor : BtAltForm() {

    /**
     * raporGetir replaces this list as a whole on the UI thread, and the fire button reads its
     * last row.
     */
    var barkodluUretimRaporHareketList: ArrayList<BarkodluUretimHareketKayitlari> = ArrayList()
    /**
     * A new adapter is created on every reload instead of notifying the existing one.
     */
    var barkodluUretimRaporHareketAdapter: BarkodluUretimRaporAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_barkodlu_uretim_rapor)
        title = "Stok Çıkış Giriş Raporu"

        // Both views stay hidden until a report has loaded, and raporGetir decides their
        // visibility.
        findViewById<TextView>(R.id.tvBarkodluUretimBilgi).visibility = View.GONE
        findViewById<Button>(R.id.btnFireAktar).visibility = View.GONE

        // Columns named here go to baslikInvisibleList, so the guide hides the REC_USERID column.
        val baslik = arrayListOf<String>()
        baslik.add("REC_USERID")

        ProgressStop()

        // The guide lists only the logged-in user's documents, sorted by BELGE_NO descending.
        findViewById<BitekBt>(R.id.BtnBelgeNo).setBtSQL("SELECT * FROM ZZ_MOBURT_VIEWBELGEREHBER WHERE REC_USERID = " + appInfo.appUserID + " ORDER BY BELGE_NO DESC")
        findViewById<BitekBt>(R.id.BtnBelgeNo).baslikInvisibleList = baslik
        findViewById<BitekBt>(R.id.BtnBelgeNo).setBitekBtEventListener(object : BitekBtEventListener {
            // Progress stops only after raporGetir returns, and raporGetir joins its own worker
            // thread before returning.
            override fun BtAfterGuide() {
                (appContext as BtAltForm).ProgressStart("Belge Yükleniyor.")
                thread {
                    runBlocking {
                        raporGetir()
                    }
                    (appContext as BtAltForm).ProgressStop()
                }
            }
        })

        findViewById<Button>(R.id.btnFireAktar).setOnClickListener {
            // The button is visible only when the list is non-empty and the last amount is above
            // zero, so this index is valid; the amount check is repeated before posting.
            val lastPosition = barkodluUretimRaporHareketList.size - 1
            if (barkodluUretimRaporHareketList[lastPosition].miktar.toDouble() > 0.0) {
                (appContext as BtAltForm).ProgressStart("Fire Oluşturuluyor.")
                thread {
                    runBlocking {
                        val fireAkts = BtQuery()

                        fireAkts.btUseWebServis = true
                        // Arguments in order: the quoted document number, user id, quoted user
                        // name, quoted version, branch code, 61, -1, the last row's amount and 1.
                        // Single quotes inside quoted strings are doubled, so a name such as O'Kan
                        // is sent as 'O''Kan'.
                        fireAkts.sql.text =
                            "EXEC ZZ_MOBURT_HAREKET '" +
                                findViewById<BtEdit>(R.id.BELGE_NO).BtDataText().replace("'", "''") + "'," +
                                appInfo.appUserID.toString() + ", '" +
                                appInfo.appUserName.toString().replace("'", "''") + "','" +
                                appInfo.versiyon.toString().replace("'", "''") + "', " +
                                appInfo.appSube_Kodu.toString() + ", " + "61" + ", " +
                                "-1" + ", " + barkodluUretimRaporHareketList[lastPosition].miktar.toDouble() + ",1"

                        fireAkts.Open()

                        // wait for the web service response
                        while (!fireAkts.serviceCheck) {
                            // The sleep blocks only this worker thread, so the UI keeps showing
                            // the progress dialog.
                            Thread.sleep(50)
                        }

                        // On success, reloading the report refreshes the list and recomputes the
                        // button visibility from the new last row.
                        if (fireAkts.Found()) {
                            BtMes("Fire Oluşturuldu")
                            raporGetir()
                        } else {
                            BtMes("Fire Oluşturulamadı")
                        }

                    }
                    (appContext as BtAltForm).ProgressStop()
                }
            }
        }
    }

    /**
     * Builds the rows off the UI thread, applies them through runOnUiThread, and blocks the caller
     * until the worker thread ends.
     */
    fun raporGetir() {
        thread {
            val yeniList = ArrayList<BarkodluUretimHareketKayitlari>()
            runBlocking {
                val barkodluRaporQuery = BtQuery()

                barkodluRaporQuery.btUseWebServis = true

                barkodluRaporQuery.sql.text = "EXEC ZZ_MOBURT_PROC_URETIMRAPOR " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText() + " "

                barkodluRaporQuery.Open()

                // wait for the web service response
                while (barkodluRaporQuery.serviceCheck != true) {
                    Thread.sleep(50)
                }

                if (barkodluRaporQuery.Found() && barkodluRaporQuery.Found()) {
                    // Rows are read by moving to First and calling Next once per RecordCount.
                    barkodluRaporQuery.First()
                    for (i in 0 until barkodluRaporQuery.RecordCount()) {
                        val hareketKayit = BarkodluUretimHareketKayitlari()
                        // An empty BASLIK or STOK_ADI becomes "empty" and an empty MIKTAR becomes
                        // "-1", so a blank last amount parses to -1.0 and keeps the fire button
                        // hidden.
                        hareketKayit.baslik = if (barkodluRaporQuery.FieldByName("BASLIK").AsString().length > 0) barkodluRaporQuery.FieldByName(
                            "BASLIK"
                        ).AsString() else "empty"
                        hareketKayit.miktar =
                            if (barkodluRaporQuery.FieldByName("MIKTAR").AsString().length > 0) barkodluRaporQuery.FieldByName("MIKTAR").AsString() else "-1"
                        println("miktar ${hareketKayit.miktar}")
                        hareketKayit.stokAdi = if (barkodluRaporQuery.FieldByName("STOK_ADI").AsString().length > 0) barkodluRaporQuery.FieldByName(
                            "STOK_ADI"
                        ).AsString() else "empty"
                        yeniList.add(hareketKayit)
                        barkodluRaporQuery.Next()
                    }
                }
            }
            // View changes must run on the UI thread, so the finished list is applied here.
            runOnUiThread {
                barkodluUretimRaporHareketList = yeniList
                // An empty result shows the info text and hides the fire button.
                if (barkodluUretimRaporHareketList.size == 0) {
                    findViewById<TextView>(R.id.tvBarkodluUretimBilgi).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btnFireAktar).visibility = View.GONE
                } else {
                    println("qwe ${barkodluUretimRaporHareketList[barkodluUretimRaporHareketList.size - 1].miktar}")
                    // For example, a last amount of "2.5" shows the button, while "0" or "-1"
                    // hides it.
                    if (barkodluUretimRaporHareketList[barkodluUretimRaporHareketList.size - 1].miktar.toDouble() <= 0.0) {
                        findViewById<Button>(R.id.btnFireAktar).visibility = View.GONE
                    } else {
                        findViewById<Button>(R.id.btnFireAktar).visibility = View.VISIBLE
                    }
                }
                // The adapter is bound to the same list instance that the fire button reads.
                barkodluUretimRaporHareketAdapter = BarkodluUretimRaporAdapter(this, barkodluUretimRaporHareketList)
                findViewById<ListView>(R.id.lvBarkodluUretimRapor).adapter = barkodluUretimRaporHareketAdapter
            }
        }.join()
    }
}
