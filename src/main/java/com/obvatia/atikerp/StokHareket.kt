/*
 * Loads and shows one stock item in a three-tab screen: Bilgiler (info), Hareketler (movements)
 * and Siparişler (orders). onCreate reads the stock code stored under "Stoklar_STOK_KODU", fills
 * the header labels and tabs, then starts one worker thread. That thread runs three web-service
 * queries one after another, waiting on each until serviceCheck turns true. Query results reach
 * the views only through runOnUiThread. Movement and order rows are collected into the two lists
 * that back the two adapters, and ProgressStart/ProgressStop surround the whole load.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TabHost
import android.widget.TextView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtLabel
import com.obvatia.atikerp.Libs.GetStokIsim
import com.obvatia.atikerp.adapters.StokHRData
import com.obvatia.atikerp.adapters.StokHareketAdapter
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.TarihDuzenle
import com.obvatia.bitekmobil.getAppContext

class StokHareket : BtAltForm()
{
    /**
     * Stays null when the movements query returns no rows, because the adapter is only built
     * inside the Found branch.
     */
    var stokHRAdapter : StokHareketAdapter? = null
    /**
     * Stays null when the orders query returns no rows, by the same rule as stokHRAdapter.
     */
    var stokSPAdapter : StokHareketAdapter? = null

    /**
     * Filled on the worker thread and handed to the adapter on the UI thread only after the loop
     * ends, so the list does not change while it is shown.
     */
    var stokHRVeriler : ArrayList<StokHRData> = ArrayList()
    var stokSPVeriler : ArrayList<StokHRData> = ArrayList()

    /**
     * Used as is for display and the title, and only in escaped form inside SQL text.
     */
    var stokKodu = ""
    var stokAdi = ""

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_stok_hareket)

        setCl(findViewById<ConstraintLayout>(R.id.clStokHareket))

        findViewById<BtLabel>(R.id.lblBilgi).text = GirisBilgi()

        // The stock code comes from stored data rather than from the Intent, so the caller must
        // save it under this key before opening the screen.
        stokKodu = KayitliVeriString("Stoklar_STOK_KODU")
        stokAdi = GetStokIsim(stokKodu)
        title = "${stokKodu} - ${stokAdi}"

        // setup() must run before addTab when the TabHost is found with findViewById rather than
        // hosted by a TabActivity.
        findViewById<TabHost>(R.id.tabHost).setup()

        // Each tab shows an existing child view of the layout, chosen by id, with the same text
        // used as tag and indicator.
        var tabSpec = findViewById<TabHost>(R.id.tabHost).newTabSpec("Bilgiler")
        tabSpec.setContent(R.id.STOKBILGILER)
        tabSpec.setIndicator("Bilgiler")
        findViewById<TabHost>(R.id.tabHost).addTab(tabSpec)

        tabSpec = findViewById<TabHost>(R.id.tabHost).newTabSpec("Hareketler")
        tabSpec.setContent(R.id.STOKHAREKETLER)
        tabSpec.setIndicator("Hareketler")
        findViewById<TabHost>(R.id.tabHost).addTab(tabSpec)

        tabSpec = findViewById<TabHost>(R.id.tabHost).newTabSpec("Siparişler")
        tabSpec.setContent(R.id.STOKSIPARISLER)
        tabSpec.setIndicator("Siparişler")
        findViewById<TabHost>(R.id.tabHost).addTab(tabSpec)

        findViewById<BtLabel>(R.id.tvStokKodu).text = stokKodu

        findViewById<BtLabel>(R.id.tvStokAdi).text = stokAdi

        // Shown before the thread starts and hidden at the end of that thread's work.
        ProgressStart("Lütfen Bekleyiniz...")

        // Network work runs off the main thread, and the three queries run strictly in sequence on
        // this one thread.
        Thread(Runnable {
            // Single quotes are doubled so the stock code stays inside its SQL literal
            val sqlStokKodu = stokKodu.replace("'", "''")

            //region Stok Bilgiler
            val q1 = BtQuery()

            // SON_SATIS and SON_ALIS are subqueries that take STOK_NF from the newest
            // PRG_VIEW_STOKHAREKET row by TARIH, for GCKOD 'C' and 'G' respectively.
            q1.SQL.text = "SELECT SATIS_FIYAT1, \n"
            q1.SQL.Add("SON_SATIS = (SELECT TOP 1 STOK_NF FROM PRG_VIEW_STOKHAREKET WHERE STOK_KODU = '${sqlStokKodu}' AND GCKOD = 'C' ORDER BY TARIH DESC),\n")
            q1.SQL.Add("SON_ALIS = (SELECT TOP 1 STOK_NF FROM PRG_VIEW_STOKHAREKET WHERE STOK_KODU = '${sqlStokKodu}' AND GCKOD = 'G' ORDER BY TARIH DESC),\n")
            q1.SQL.Add("ALIS_KDV, SATIS_KDV, BAKIYE AS BILGI_BAKIYE FROM PRG_VIEW_STREHBER A WHERE STOK_KODU = '${sqlStokKodu}'")
            q1.btUseWebServis = true
            q1.Open()

            // Blocks only this worker thread, polling every 50 ms. Found and the field reads below
            // run after serviceCheck becomes true.
            while (q1.serviceCheck == false) {
                Thread.sleep(50)
            }
            // When no row is found, the info tab keeps whatever text the layout defines.
            if (q1.Found()) {
                this.runOnUiThread {
                    findViewById<BtLabel>(R.id.tvStokSatisFiyat).text = BtFloatToStrOnd(q1.FieldByName("SATIS_FIYAT1").AsFloat().toString())
                    findViewById<BtLabel>(R.id.tvSonAlisFiyat).text = BtFloatToStrOnd(q1.FieldByName("SON_ALIS").AsFloat().toString())
                    findViewById<BtLabel>(R.id.tvSonSatisFiyat).text = BtFloatToStrOnd(q1.FieldByName("SON_SATIS").AsFloat().toString())
                    findViewById<BtLabel>(R.id.tvAlisKDV).text = BtFloatToStrOnd(q1.FieldByName("ALIS_KDV").AsFloat().toString())
                    findViewById<BtLabel>(R.id.tvSatisKDV).text = BtFloatToStrOnd(q1.FieldByName("SATIS_KDV").AsFloat().toString())

                    // The balance picks the display. For example, 12.5 shows "Bakiye" in green, -3
                    // shows it in red, and 0 clears both labels and hides the balance row and its
                    // line.
                    if (q1.FieldByName("BILGI_BAKIYE").AsFloat() != 0.0)
                    {
                        findViewById<BtLabel>(R.id.tvStokBakiye2).text = "Bakiye"
                        findViewById<BtLabel>(R.id.tvStokBakiyeMiktar2).text = BtFloatToStrOnd(q1.FieldByName("BILGI_BAKIYE").AsFloat().toString())
                        if (q1.FieldByName("BILGI_BAKIYE").AsFloat() > 0.0)
                        {
                            findViewById<BtLabel>(R.id.tvStokBakiye2).setTextColor(Color.rgb(69, 173, 69))
                            findViewById<BtLabel>(R.id.tvStokBakiyeMiktar2).setTextColor(Color.rgb(69, 173, 69))
                        }
                        else
                        {
                            findViewById<BtLabel>(R.id.tvStokBakiye2).setTextColor(Color.rgb(214, 36, 36))
                            findViewById<BtLabel>(R.id.tvStokBakiyeMiktar2).setTextColor(Color.rgb(214, 36, 36))
                        }
                    }
                    else
                    {
                        findViewById<BtLabel>(R.id.tvStokBakiye2).text = ""

                        findViewById<BtLabel>(R.id.tvStokBakiyeMiktar2).text = ""

                        findViewById<LinearLayout>(R.id.llStokBakiye).visibility = View.GONE

                        findViewById<LinearLayout>(R.id.llStokBakiyeLine).visibility = View.GONE
                    }
                }
            }
            //endregion

            //region Hareketler
            var q2 = BtQuery()
            q2.btUseWebServis = true
            // BELGE_TIPI 21 and 22 are excluded here and selected by the orders query. A row with
            // those types goes only to the Siparişler tab, and one with any other non-null type
            // goes only to this one.
            q2.SQL.text = "SELECT * FROM ZZ_StokHareket WHERE BELGE_TIPI NOT IN (21,22)"
            q2.SQL.Add(" AND STOK_KODU='${sqlStokKodu}'")
            q2.Open()

            while (q2.serviceCheck == false) {
                Thread.sleep(50)
            }
            while (q2.serviceCheck == false) {
                Thread.sleep(50)
            }
            if (q2.Found())
            {
                // The "no records" text is hidden only when rows exist. Otherwise it stays visible
                // and no adapter is attached.
                runOnUiThread { findViewById<TextView>(R.id.tvKayitBulunumadi).visibility = View.GONE }
                if (q2.Found())
                {
                    q2.First()
                    // Walks the rows from First using Next. If RecordCount() is 0, the range 0..-1
                    // is empty and nothing is added.
                    for(i in 0..(q2.RecordCount()-1))
                    {
                        val stokHRVeri = StokHRData()
                        stokHRVeri.evrakNo = q2.FieldByName("EVRAK_NO").AsString()
                        var tarih = ""
                        // A TARIH value of the form dateTtime keeps only the part before 'T',
                        // which is passed to TarihDuzenle. If the split yields nothing, the date
                        // stays "".
                        if(BtDelimitter(q2.FieldByName("TARIH").AsString(),'T').size>0)
                            tarih = TarihDuzenle(BtDelimitter(q2.FieldByName("TARIH").AsString(),'T')[0])
                        stokHRVeri.tarih = tarih
                        // Prices and the total are stored as raw Float.toString text, while only
                        // GCMIK is passed through BtFloatToStrOnd.
                        stokHRVeri.birimFiyat = q2.FieldByName("STOK_BF").AsFloat().toString()
                        stokHRVeri.netFiyat = q2.FieldByName("STOK_NF").AsFloat().toString()
                        stokHRVeri.tutar = q2.FieldByName("NET_TUTAR").AsFloat().toString()
                        // GCMik is the signed net quantity. For example, GIREN 10 and CIKAN 0 give
                        // 10.0, while GIREN 0 and CIKAN 4 give -4.0.
                        val GCMik = q2.FieldByName("GIREN_MIKTAR").AsFloat() - q2.FieldByName("CIKAN_MIKTAR").AsFloat()
                        stokHRVeri.GCMIK = BtFloatToStrOnd(GCMik.toString())
                        stokHRVeri.belgeTipi = q2.FieldByName("BELGE_ADI").AsString()
                        stokHRVeri.cariAdi = q2.FieldByName("CARI_ADI").AsString()

                        stokHRVeriler.add(stokHRVeri)

                        q2.Next()
                    }
                }

                this.runOnUiThread {
                    // Built on the UI thread after every row has been added to stokHRVeriler.
                    stokHRAdapter = StokHareketAdapter(getAppContext() as Activity, stokHRVeriler)
                    val lvStokHareket = findViewById<ListView>(R.id.lvStokHareket)
                    lvStokHareket.adapter = stokHRAdapter
                }
            }
            //endregion


            //region Sipariş
            q2 = BtQuery()
            q2.btUseWebServis = true
            // Same row mapping as the movements query, but limited to BELGE_TIPI 21 and 22.
            // Results go to stokSPVeriler, lvStokSiparis and tvKayitBulunumadi2.
            q2.SQL.text = "SELECT * FROM ZZ_StokHareket WHERE BELGE_TIPI  IN (21,22)"
            q2.SQL.Add(" AND STOK_KODU='${sqlStokKodu}'")
            q2.Open()

            while (q2.serviceCheck == false) {
                Thread.sleep(50)
            }
            while (q2.serviceCheck == false) {
                Thread.sleep(50)
            }
            if (q2.Found())
            {
                runOnUiThread { findViewById<TextView>(R.id.tvKayitBulunumadi2).visibility = View.GONE }
                if (q2.Found())
                {
                    q2.First()
                    // Fills StokHRData fields exactly as the movements loop does, including the
                    // TARIH split and the GIREN minus CIKAN quantity.
                    for(i in 0..(q2.RecordCount()-1))
                    {
                        val stokSPVeri = StokHRData()
                        stokSPVeri.evrakNo = q2.FieldByName("EVRAK_NO").AsString()
                        var tarih = ""
                        if(BtDelimitter(q2.FieldByName("TARIH").AsString(),'T').size>0)
                            tarih = TarihDuzenle(BtDelimitter(q2.FieldByName("TARIH").AsString(),'T')[0])
                        stokSPVeri.tarih = tarih
                        stokSPVeri.birimFiyat = q2.FieldByName("STOK_BF").AsFloat().toString()
                        stokSPVeri.netFiyat = q2.FieldByName("STOK_NF").AsFloat().toString()
                        stokSPVeri.tutar = q2.FieldByName("NET_TUTAR").AsFloat().toString()
                        val GCMik = q2.FieldByName("GIREN_MIKTAR").AsFloat() - q2.FieldByName("CIKAN_MIKTAR").AsFloat()
                        stokSPVeri.GCMIK = BtFloatToStrOnd(GCMik.toString())
                        stokSPVeri.belgeTipi = q2.FieldByName("BELGE_ADI").AsString()
                        stokSPVeri.cariAdi = q2.FieldByName("CARI_ADI").AsString()

                        stokSPVeriler.add(stokSPVeri)

                        q2.Next()
                    }
                }
                // Attached only when the orders query found rows, after all of them have been
                // collected.
                this.runOnUiThread {

                    stokSPAdapter = StokHareketAdapter(getAppContext() as Activity, stokSPVeriler)
                    val lvStokSiparis = findViewById<ListView>(R.id.lvStokSiparis)
                    lvStokSiparis.adapter = stokSPAdapter
                }
            }
            //endregion


            ProgressStop()
        }).start()
    }
}
