/*
 * Lists TBLSTOKHR rows matching bekleyenSart and, when Gönder is pressed, sends them. Sending
 * marks the documents of those rows with AKTAR_KONTROL = 1 in three tables, runs UretimKayitGonder
 * and a UretimKayitGonderRunnable thread, and starts a watcher. The watcher reloads the list once
 * the AnlıkAktarım flag becomes true.
 */
package com.obvatia.atikerp

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtLabel
import com.obvatia.atikerp.Libs.UretimKayitGonder
import com.obvatia.atikerp.Libs.UretimKayitGonderRunnable
import com.obvatia.atikerp.adapters.UretimKayitAdapter
import com.obvatia.atikerp.adapters.UretimKayitBilgileri
import com.obvatia.bitekmobil.BaglantiKontrol2
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.VeriKaydetBool
import kotlin.jvm.internal.Ref

/** Üretim kayıtları: cihazda girilmiş, aktarılmayı bekleyen üretim hareketlerini listeler ve sunucuya gönderir. */
class UretimKayit : BtAltForm() {

    private val uretimList = ArrayList<UretimKayitBilgileri>()
    /**
     * Quoted, comma-separated table names, passed as both arguments to the sender.
     */
    private val uretimTablolari = "'TBLURTFASONSB','TBLURTFASONHR','TBLSTOKHR'"
    /**
     * Shared by the list query and the marking updates, so both select the same pending rows.
     * IFNULL treats missing flags as 0.
     */
    private val bekleyenSart = "IFNULL(MOBIL_FLAG, 0) = 1 AND IFNULL(ATIKSE_KAYIT, 0) = 0 AND IFNULL(AKTARILDI, 0) = 0 AND BELGE_NO IN (SELECT BELGE_NO FROM TBLURTFASONSB)"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_uretim_kayit)
        title = "Üretim Kayıtları"
        findViewById<BtLabel>(R.id.lblBilgi).text = GirisBilgi()
        ListeDoldur()

        findViewById<Button>(R.id.btnGonder).setOnClickListener {
            // Checks run in order, first for an empty list and then for a connection. Nothing is
            // written unless both pass.
            if (uretimList.size == 0) {
                ToastMessage("Aktarılacak Kayıt Bulunamadı!")
            } else if (!BaglantiKontrol2()) {
                ToastMessage("Internet Bağlantısı Bulunamadı! \nBu  Durumda Belgeler Aktarılamaz.\n")
            } else {
                // The flag is set false before sending, so the watcher thread below waits until it
                // is set true again.
                VeriKaydetBool(false, "AnlıkAktarım")
                // the sender takes documents marked for transfer (AKTAR_KONTROL = 1): the listed ones are marked, as Fason's completion marks its document
                for (t in listOf("TBLURTFASONSB", "TBLURTFASONHR", "TBLSTOKHR"))
                    // Marks every BELGE_NO that has at least one pending TBLSTOKHR row, in each of
                    // the three tables.
                    BtQuery().apply { SQL.text = "UPDATE $t SET AKTAR_KONTROL = 1 WHERE BELGE_NO IN (SELECT BELGE_NO FROM TBLSTOKHR WHERE $bekleyenSart)"; ExecSQL() }
                UretimKayitGonder(uretimTablolari, uretimTablolari)
                Thread(UretimKayitGonderRunnable(uretimTablolari, uretimTablolari, Ref.ObjectRef<String>())).start()
                Thread {
                    // Polls every 500 ms with no limit, then reloads the list on the UI thread.
                    while (!KayitliVeriBool("AnlıkAktarım")) Thread.sleep(500)
                    runOnUiThread { ListeDoldur() }
                }.start()
            }
        }
    }

    fun ListeDoldur() {
        // Cleared first, so each call rebuilds the list from the current database rows.
        uretimList.clear()
        val query = BtQuery()
        query.SQL.text = "SELECT TARIH, OKUTULAN_BARKOD, GCMIK, ACIKLAMA, REC_NO FROM TBLSTOKHR WHERE $bekleyenSart ORDER BY TARIH"
        query.Open()
        if (query.Found()) {
            query.First()
            for (i in 0 until query.RecordCount()) {
                // The first column is a 1-based row number, not REC_NO; the third row, for
                // example, gets "3".
                uretimList.add(UretimKayitBilgileri((i + 1).toString(), query.FieldByName("TARIH").AsString(),
                    query.FieldByName("OKUTULAN_BARKOD").AsString(), query.FieldByName("GCMIK").AsFloat().toString(),
                    query.FieldByName("ACIKLAMA").AsString(), query.FieldByName("REC_NO").AsString()))
                query.Next()
            }
        }
        query.Close()
        // The "no records" text shows only when nothing is pending.
        findViewById<TextView>(R.id.tvKayitBulunamadi).visibility = if (uretimList.size > 0) View.GONE else View.VISIBLE
        findViewById<ListView>(R.id.lvUretimKayit).adapter = UretimKayitAdapter(this, uretimList)
    }
}
