/*
 * Shows one account's details, its movement list and its latest transaction, reading its inputs
 * from the shared CariHareketLib object, which must be filled before this screen opens. onCreate
 * first fills the detail fields directly from that object. It then starts two background threads:
 * one loads the movement rows into a RecyclerView, and the other loads the latest transaction.
 * Each thread polls its BtQuery until the web service answers and changes views only inside
 * runOnUiThread. Tapping a row asks for confirmation, copies that row into CariHareketLib and
 * opens CariKartlariHareketDetay.
 */
package com.obvatia.atikerp

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.adapters.CariKartlariHareketAdapter
import com.obvatia.atikerp.adapters.CariKartlariHareketClickListener
import com.obvatia.atikerp.adapters.CariKartlariHareketInfo
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.tarihMonthDuzen

public class CariKartDetayVeHareketleri : BtAltForm(), CariKartlariHareketClickListener {
    /**
     * Filled by the worker thread in cariHareketList and then handed to the adapter, so rows only
     * reach the screen after loading finishes.
     */
    var cariList: ArrayList<CariKartlariHareketInfo> = ArrayList()
    var cariAdapter: CariKartlariHareketAdapter?=null

    /**
     * A single process-wide holder: the account fields are read here, and the document fields are
     * written in ClickList for the next screen to use.
     */
    object CariHareketLib {
        var cariRecNo: Int=0
        var cariAdi: String=""
        var cariKodu: String=""
        var cariAlacak: String=""
        var cariBorc: String=""
        var cariBakiye: String=""
        var cariTelefon: String=""
        var ePosta: String=""
        var adres: String=""
        var riskLimiti: String=""
        var genelToplam: String=""
        var belgeNo: String=""
        var evrakNo: String=""
        var tarih: String=""
        var belgeTipi: String=""
        var belgeTipAciklama: String=""
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cari_kart_detay_ve_hareketleri)
        // Runs synchronously, before the two threads start; the two threads may finish in either
        // order.
        cariBilgiDoldur()
        cariHareketList()
        cariSonIslem()
    }
    /**
     * Fills the latest-transaction views from the ZZ_MOB_CARISONISLEM procedure, called with the
     * current account code.
     */
    private fun cariSonIslem() {
        Thread {
            runOnUiThread {
                ProgressStart("Son işlem Düzenleniyor")
            }
            var query: BtQuery?=BtQuery()
            query!!.btUseWebServis=true
            // Single quotes are doubled so that the code stays inside the SQL string literal; for
            // example, AB'12 becomes 'AB''12'.
            query.sql.text ="EXEC ZZ_MOB_CARISONISLEM '"+CariHareketLib.cariKodu.replace("'", "''")+"'"
            // When btUseWebServis is set, the query is answered asynchronously, so results may
            // only be read after serviceCheck turns true.
            query.Open()
            // wait until the web service has answered
            while (!query.serviceCheck)
            {
                Thread.sleep(50)
            }
            if(query.Found()){
                runOnUiThread {
                    findViewById<TextView>(R.id.tvSonIslem).text = query.FieldByName("ISLEM_ADI").AsString()
                    findViewById<TextView>(R.id.tvSonIslemTarih).text = tarihMonthDuzen(query.FieldByName("TARIH").AsString())
                    println("hobbaaaa")
                    // The amount is formatted by BtFloatToStrOnd, and the currency sign is
                    // appended.
                    findViewById<TextView>(R.id.tvSonIslemTutar).text =  BtFloatToStrOnd(query.FieldByName("TUTAR").AsFloat().toString())+"\u20BA"
                    // A BORC_ALACAK value of "A" picks one text color, and any other value picks
                    // the second.
                    if(query.FieldByName("BORC_ALACAK").AsString()=="A"){
                        findViewById<TextView>(R.id.tvSonIslemTutar).setTextColor(Color.parseColor("#b5e10713"))
                    }else{
                        findViewById<TextView>(R.id.tvSonIslemTutar).setTextColor(Color.parseColor("#3e7e3c"))
                    }
                    ProgressStop()
                }
            }
            else{
                runOnUiThread{
                    findViewById<TextView>(R.id.tvSonIslemTarih).visibility =View.GONE
                    findViewById<TextView>(R.id.tvSonIslemTutar).visibility =View.GONE
                    ProgressStop()
                }
            }
        }.start() 
    }
    /**
     * Copies the account values already stored in CariHareketLib into the detail views as they
     * are, with no formatting; only the three summary lines get a label and the currency sign.
     */
    private fun cariBilgiDoldur() {
        findViewById<TextView>(R.id.tvCariAdi).text =CariHareketLib.cariAdi
        findViewById<TextView>(R.id.tvCariKodu).text =CariHareketLib.cariKodu
        findViewById<TextView>(R.id.tvBakiye).text =CariHareketLib.cariBakiye
        findViewById<TextView>(R.id.tvTelefon).text =CariHareketLib.cariTelefon
        findViewById<TextView>(R.id.tvCariAdi).text =CariHareketLib.cariAdi
        findViewById<TextView>(R.id.tvEposta).text =CariHareketLib.ePosta
        findViewById<TextView>(R.id.tvAdres).text =CariHareketLib.adres
        findViewById<TextView>(R.id.tvLimit).text =CariHareketLib.riskLimiti
        findViewById<TextView>(R.id.tvAltAlacak).text ="Alacak: "+CariHareketLib.cariAlacak+"\u20BA"
        findViewById<TextView>(R.id.tvAltBorc).text ="Borç: "+CariHareketLib.cariBorc+"\u20BA"
        findViewById<TextView>(R.id.tvAltBakiye).text ="Bakiye: "+CariHareketLib.cariBakiye+"\u20BA"
    }

    /**
     * Rebuilds cariList from the movement function, using the branch code and the account record
     * number, then attaches a fresh adapter.
     */
    fun cariHareketList() {
        Thread(Runnable {
            runOnUiThread {
                ProgressStart("Hareketler Düzenleniyor...")
            }
            // Clearing the list first keeps a repeated call from adding rows twice.
            cariList.clear()
            var query: BtQuery?=null

            query = BtQuery()
            query!!.btUseWebServis=true
            // Both values are inserted unquoted, and rows come sorted by TARIH, with REC_NO as the
            // tiebreaker between rows of the same date.
            query.sql.text = "SELECT * FROM ZZ_MOBFn_MOBCARIREHBERHAREKETLIST(" + appInfo.appSube_Kodu +"," + CariHareketLib.cariRecNo +")" + "  ORDER BY TARIH ,REC_NO  " + ""
            query.Open()
            // wait until the web service has answered
            while (!query.serviceCheck)
            {
                Thread.sleep(50)
            }
            if (query.Found()) {
                if (query.Found()) {
                    query.First()
                    // The loop reads RecordCount rows in sequence, starting from First and calling
                    // Next after each one; a count of zero gives an empty range, so no rows are
                    // added.
                    var kayitSayi = query.RecordCount()
                    for (i in 0..kayitSayi - 1) {
                        var cariInfo = CariKartlariHareketInfo()
                        cariInfo.tarih = tarihMonthDuzen(query.FieldByName("TARIH").AsString())
                        cariInfo.islemAdi = query.FieldByName("ISLEM_ADI").AsString()
                        cariInfo.evrakNo = query.FieldByName("EVRAK_NO").AsString()
                        // The raw value is wrapped in parentheses, so X is shown as (X).
                        cariInfo.baBaslik = "("+query.FieldByName("BORC_MU_ALACAK_MI").AsString()+")"
                        cariInfo.hrBakiye = BtFloatToStrOnd(query.FieldByName("HAR_BAKIYE").AsFloat().toString())
                        cariInfo.belgeTutar = BtFloatToStrOnd(query.FieldByName("BORC_ALACAK").AsFloat().toString())
                        cariInfo.kayitAciklama = query.FieldByName("KAYIT_ACIKLAMA").AsString()
                        cariInfo.belgeTipi = query.FieldByName("BELGE_TIPI").AsString()
                        cariInfo.belgeNo = query.FieldByName("BELGE_NO").AsString()
                        cariList.add(cariInfo)
                        query.Next()
                    }
                }
                runOnUiThread {
                    // Passing this as the listener sends row taps to ClickList.
                    cariAdapter = CariKartlariHareketAdapter(cariList, this)
                    findViewById<RecyclerView>(R.id.lvCariHareket).adapter = cariAdapter
                    findViewById<RecyclerView>(R.id.lvCariHareket).layoutManager = LinearLayoutManager(appContext, LinearLayoutManager.VERTICAL, false)
                    findViewById<RecyclerView>(R.id.lvCariHareket).layoutManager =  StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
                    ProgressStop()
                }
            } else {
                runOnUiThread {
                    ProgressStop()
                }
            }
        }).start()
    }

    /**
     * Shows the info panel and hides the movements panel, switching which underline is visible;
     * the View parameter is unused, but it gives the method the shape Android expects for a layout
     * click handler.
     */
    fun bilgiClick(view: View) {
        findViewById<LinearLayout>(R.id.llCarihareket).visibility =View.GONE
        findViewById<LinearLayout>(R.id.llCariBilgi).visibility =View.VISIBLE
        findViewById<TextView>(R.id.tvLine1).visibility =View.VISIBLE
        findViewById<TextView>(R.id.tvLine2).visibility =View.INVISIBLE
    }

    /**
     * The opposite of bilgiClick: it shows the movements panel and its underline.
     */
    fun hareketClick(view: View) {
        findViewById<LinearLayout>(R.id.llCarihareket).visibility =View.VISIBLE
        findViewById<LinearLayout>(R.id.llCariBilgi).visibility =View.GONE
        findViewById<TextView>(R.id.tvLine1).visibility =View.INVISIBLE
        findViewById<TextView>(R.id.tvLine2).visibility =View.VISIBLE
    }


    /**
     * Only a yes answer does anything: the tapped row's document fields are written into
     * CariHareketLib before the detail activity starts, so they are set by the time it opens.
     */
    override fun ClickList(data: CariKartlariHareketInfo) {
        Sor("Onay","Belge Detayı Açılsın Mı?",null,object :BtMesEventListener{
            override fun BtMesEvetClick() {
                CariHareketLib.evrakNo=data.evrakNo
                CariHareketLib.genelToplam=data.belgeTutar
                CariHareketLib.tarih=data.tarih
                CariHareketLib.belgeTipAciklama=data.islemAdi
                CariHareketLib.belgeTipi=data.belgeTipi
                CariHareketLib.belgeNo=data.belgeNo
                val intent = Intent(appContext, CariKartlariHareketDetay::class.java)
                // The qualified this refers to the activity, because inside the anonymous listener
                // this would mean the listener.
                this@CariKartDetayVeHareketleri.startActivity(intent)
            }
        })

    }
}
