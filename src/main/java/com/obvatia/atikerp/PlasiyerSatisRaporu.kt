/*
 * Lists the current user's sales documents for the day and opens one when tapped. Every onResume
 * stops any progress display and calls getBelgeleList. getBelgeleList stores "E" under IptalEtme,
 * sets the title, runs Raporla and attaches the row-click handler. Raporla starts a stored
 * procedure through BtQuery and waits for the reply on a background thread. Then, on the UI
 * thread, it rebuilds satisList and binds a new adapter. A tap saves the chosen row's fields under
 * FatIrs keys with VeriKaydetString and starts FatIrsBelgeIzle.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.adapters.PlasiyerSatisAdapter
import com.obvatia.atikerp.adapters.PlasiyerSatisBilgileri
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo

class PlasiyerSatisRaporu : BtAltForm() {

    private var satisAdapter: PlasiyerSatisAdapter? = null
    /**
     * The click handler reads this list by position, so the index matches the ListView position as
     * long as the adapter wraps this same list.
     */
    internal var satisList = ArrayList<PlasiyerSatisBilgileri>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_plasiyer_satis_raporu)

    }

    override fun onResume() {
        super.onResume()

        // Each return to this screen stops the progress that the click handler started before it
        // opened the document view.
        ProgressStop()
        getBelgeleList()
    }

    fun getBelgeleList() {
        // "E" is stored under IptalEtme each time the list loads.
        VeriKaydetString("E", "IptalEtme")

        title = "Günlük Satış Hareketleri"
        Raporla()

        // The listener is set again on every resume and replaces the previous one.
        findViewById<ListView>(R.id.lvBelgeler).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // The saves, the pause and startActivity run on a new thread, not on the UI
                // thread.
                Thread{
                    ProgressStart("Belge Açılıyor.")
                    VeriKaydetString(satisList[i].belgeNo, "FatIrsBelgeNo")
                    VeriKaydetString(satisList[i].evrakNo, "FatIrsEvrakNo")
                    // belgeTip is an Int, so it is turned into text, since VeriKaydetString takes
                    // only strings.
                    VeriKaydetString(satisList[i].belgeTip.toString(), "FatIrsBelgeTipi")
                    VeriKaydetString(satisList[i].cariAdi, "Cari")
                    VeriKaydetString(satisList[i].cariKodu, "FatIrsCariKodu")
                    VeriKaydetString(satisList[i].plasiyer, "FatIrsPlasiyer")
                    VeriKaydetString(satisList[i].genelToplam, "FatIrsGenelToplam")
                    VeriKaydetString(satisList[i].brutToplam, "FatIrsBrutToplam")
                    VeriKaydetString(satisList[i].mobUID, "FatIrsMobUID")
                    VeriKaydetString(satisList[i].belgeAciklama, "FatIrsBelgeAciklama")
                    VeriKaydetString(satisList[i].kdvTutari, "FatIrsKdvTutari")
                    VeriKaydetString(satisList[i].plasiyerAdi, "FatIrsPlasiyerAdi")
                    // This waits 1.5 s after the values are saved before the document view starts.
                    Thread.sleep(1500)
                    val belgeIzleIntent = Intent(appContext, FatIrsBelgeIzle::class.java)
                    startActivity(belgeIzleIntent)
                }.start()
            }

        }

    }

    private fun Raporla() {
        satisList.clear();
        val tvKayit = findViewById<TextView>(R.id.tvKayitYok)
        // By default the empty-list message shows and the header is hidden. Only the loop reverses
        // this, and only when at least one row is read, so an empty result keeps the message.
        tvKayit.visibility = View.VISIBLE
        val llBaslik = findViewById<LinearLayout>(R.id.llBaslik)
        llBaslik.visibility = View.GONE


        // Only the user ID is passed, e.g. user 5 gives "EXEC zz_PrgProc_MobGunlukEirsaliye '5'".
        val Sql = "EXEC zz_PrgProc_MobGunlukEirsaliye '${appInfo.appUserID}'"
        val query = BtQuery()
        query.setBtUseWebServis(true);
        query.sql.setText(Sql)
        query.Open()
        // Polling happens on this thread so the UI is not blocked, and views are changed only
        // inside runOnUiThread.
        Thread {
        while (!query.getServiceCheck()) {
            Thread.sleep(50)
        }

        runOnUiThread {
        // The list is cleared again just before refilling, so the rows replace those from earlier
        // loads.
        satisList.clear()
        if (query.Found()) {

            if (query.Found()) {
                query.First()
                val RnCount = query.RecordCount()
                for (i in 0..RnCount-1){

                    val satis = PlasiyerSatisBilgileri();

                    satis.cariAdi = query.FieldByName("CARI_ADI").AsString()
                    satis.belgeTipAdı = query.FieldByName("BELGE_TIP_ISIM").AsString()
                    satis.belgeTip = query.FieldByName("BELGE_TIPI").AsInteger()
                    satis.stokMiktar = query.FieldByName("TOP_KALEM").AsString()
                    // GENEL_TOPLAM fills both stokTutar and genelToplam.
                    satis.stokTutar = query.FieldByName("GENEL_TOPLAM").AsString()
                    satis.belgeNo = query.FieldByName("BELGE_NO").AsString()
                    satis.evrakNo = query.FieldByName("EVRAK_NO").AsString()
                    satis.cariKodu = query.FieldByName("CARI_KODU").AsString()
                    satis.plasiyer = query.FieldByName("BELGE_PLASIYER_KODU").AsString()
                    satis.genelToplam = query.FieldByName("GENEL_TOPLAM").AsString()
                    satis.brutToplam = query.FieldByName("BRUT_TOPLAM").AsString()
                    // mobUID is filled from the EFATURA_GUID column.
                    satis.mobUID = query.FieldByName("EFATURA_GUID").AsString()
                    satis.belgeAciklama = query.FieldByName("BELGE_ACIKLAMA").AsString()
                    satis.kdvTutari = query.FieldByName("KDV_TUTARI").AsString()
                    satis.plasiyerAdi = query.FieldByName("PLASIYER_ADI").AsString()
                    satisList.add(satis);

                    val tvKayit = findViewById<TextView>(R.id.tvKayitYok)
                    tvKayit.visibility = View.GONE
                    val llBaslik = findViewById<LinearLayout>(R.id.llBaslik)
                    llBaslik.visibility = View.VISIBLE
                    query.Next()

                }

            }

            query.Close()

        }

        // A new adapter is built and set even when no rows came back, so the ListView then shows
        // an empty list.
        val intent = appContext as Activity
        satisAdapter = PlasiyerSatisAdapter(intent, satisList)
        val lv = findViewById<ListView>(R.id.lvBelgeler)
        lv.adapter = satisAdapter
        }
        }.start()

    }


}
