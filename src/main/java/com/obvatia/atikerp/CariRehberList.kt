/*
 * Shows a searchable, sortable list of cari or plasiyer rows and hands the tapped row back to the
 * screen that opened it. The intent extra gonderilenSinif decides everything: which query
 * CariListeAc or CariAltListeAc runs, and whether rows go into cariListesi with
 * CariBilgileriAdapter or into denetciCariListesi with DenetciCariAdapter. It also decides which
 * global holder receives the name, code and record number on tap. Most loads use BtQuery in
 * web-service mode: Open returns at once, a background thread polls serviceCheck every 50 ms, and
 * then the list and adapter are rebuilt on the UI thread; the other loads run synchronously. A
 * long press opens a two-entry menu that leads to a detail dialog or to the movements screen
 * through CariKısayolSecim.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.obvatia.atikerp.Libs.FATURA_BELGE_TIPI
import com.obvatia.atikerp.adapters.CariBilgileriAdapter
import com.obvatia.atikerp.adapters.CariBilgileri
import com.obvatia.atikerp.adapters.DenetciCariAdapter
import com.obvatia.atikerp.adapters.DenetciCariBilgileri
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo

import kotlinx.android.synthetic.main.activity_list_box_test.*

import java.math.BigDecimal

class CariRehberList : AppCompatActivity() {
    /**
     * Only one of the two adapters is attached to lvCariListe at a time. The long-press handler
     * compares the attached adapter to denetciCariAdapter by identity to know which list a
     * position belongs to.
     */
    private var cariAdapter : CariBilgileriAdapter? = null
    private var denetciCariAdapter : DenetciCariAdapter? = null
    /**
     * Rows behind CariBilgileriAdapter, indexed by ListView position in the click handlers. The
     * last branch of CariListeAc and CariAltListeAc fill it.
     */
    private var cariListesi = ArrayList<CariBilgileri>()
    /**
     * Rows behind DenetciCariAdapter, filled by the caller-specific branches of CariListeAc. The
     * tap handler reads it only for the tags listed there, and that set must match the set in
     * CariListeAc, or a position would index the wrong list.
     */
    private var denetciCariListesi = ArrayList<DenetciCariBilgileri>()
    /**
     * Values of the last tapped or long-pressed row. The tap handler copies them into the caller's
     * holder and clears name and code once the activity finishes.
     */
    private var selectCariAd = ""
    private var selectCariKod = ""
    private var selectCariRecNo = ""
    private var selectCariBakiye = ""
    val builder = AlertDialog.Builder(appContext)
    val dialog = builder.create()
    /**
     * Parent cari code from the "ustCari" extra; CariAltListeAc limits sub-records to this parent.
     */
    var secilenCari = ""
    var secilenCariAdi = ""
    /**
     * SQL text of the most recent load, stored after each result is read.
     */
    var stringSorgu = ""
    /**
     * Tag from the "gonderilenSinif" extra that names the opening screen. Every handler compares
     * it as a literal, so a new caller needs its tag added to each of those checks.
     */
    var gelenSinif = ""


/**
 * Reads the caller's extras, sets the mode, wires the search, sort, tap and long-press handlers,
 * and starts the first load.
 */
override fun onCreate(savedInstanceState: Bundle?) {
 super.onCreate(savedInstanceState)
 setContentView(R.layout.activity_list_box_test)

        // getStringExtra returns a platform type, so assigning a missing extra to these non-null
        // properties throws. Every caller must send all three extras.
        gelenSinif = intent.getStringExtra("gonderilenSinif")
        secilenCari = intent.getStringExtra("ustCari")
        secilenCariAdi = intent.getStringExtra("ustCariAdi")

            // Sub-record rows carry no balance, so the ascending and descending balance buttons
            // are hidden in that mode.
            if(gelenSinif.equals("AltCari")){
                title = "Alt Cariler"
                rbAzalan.visibility = View.GONE
                rbArtan.visibility = View.GONE
            }
            else{
                title = "Cariler"
                rbAzalan.visibility = View.VISIBLE
                rbArtan.visibility = View.VISIBLE
            }




        // A search runs when Enter is pressed, not on each typed character.
        etArama.setOnKeyListener(object:View.OnKeyListener{
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {

                // Only the key-up of Enter starts a search, and it returns true to consume the
                // key. The key-down of Enter and every other key return false, so the field
                // handles them normally.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {

                    if (event.action === KeyEvent.ACTION_UP) {
                        val pressEnter = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        // currentFocus is asserted non-null; while the key comes from etArama,
                        // that field holds the focus.
                        pressEnter.hideSoftInputFromWindow(this@CariRehberList.currentFocus!!.windowToken,InputMethodManager.HIDE_NOT_ALWAYS)
                        if(gelenSinif.equals("AltCari")) CariAltListeAc(etArama.text.toString(), "CARI_ALTISIM")
                        else CariListeAc(etArama.text.toString(), "CARI_ADI")

                        return true
                    }
                }
                return false
            }

        })


        // The first load uses the current text of etArama and sorts by name, so the list is filled
        // before any input.
        if(gelenSinif.equals("AltCari")) CariAltListeAc(etArama.text.toString(), "CARI_ALTISIM")
        else CariListeAc(etArama.text.toString(), "CARI_ADI")

        // Each sort change reloads with the current search text. The ORDER BY column is chosen by
        // comparing the button label, so labels must match these strings exactly, or nothing
        // reloads.
        rgSiralama.setOnCheckedChangeListener(object: RadioGroup.OnCheckedChangeListener {

            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                val radio: RadioButton = findViewById(checkedId)
                // In sub-record mode the code button is labelled "Kod" and sorts by CARI_ALTKODU.
                // The main list uses "Cari Kod" for CARI_KODU.
                if(gelenSinif.equals("AltCari")){
                    if (radio.text == "Ad"){ CariAltListeAc(etArama.text.toString(), "CARI_ALTISIM") }
                    if (radio.text == "Kod"){ CariAltListeAc(etArama.text.toString(), "CARI_ALTKODU") }
                }

                else {
                    // "Artan" sorts BAKIYE ascending and "Azalan" appends DESC. The string goes
                    // after ORDER BY as it is.
                    if (radio.text == "Artan") CariListeAc(etArama.text.toString(), "BAKIYE")
                    if (radio.text == "Azalan") CariListeAc(etArama.text.toString(), "BAKIYE DESC")
                    if (radio.text == "Ad") CariListeAc(etArama.text.toString(), "CARI_ADI")
                    if (radio.text == "Cari Kod") CariListeAc(etArama.text.toString(), "CARI_KODU")
                }
            }

        })

        // A tap copies the row into the global holder of the opening screen and, for most tags,
        // closes this activity.
        lvCariListe.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                println("gelenSınıf"+ gelenSinif)
                // With the tag "carilerList" the list is for browsing only: nothing is written,
                // and the selection is just cleared.
                if(gelenSinif != "carilerList"){
                    runOnUiThread {
                        // These are the tags for which CariListeAc fills denetciCariListesi; any
                        // other tag, AltCari included, reads cariListesi. Only main-list rows
                        // carry a balance, so selectCariBakiye is set only in the else branch.
                        if (gelenSinif.equals("ZiyaretCari") || gelenSinif.equals(("RutPlanKonumRaporu")) || gelenSinif.equals("SoruCari") || gelenSinif.equals("SoruCari") || gelenSinif.equals("DenetlemeAtama") || gelenSinif.equals("DenetlemePlasiyerAtama") || gelenSinif.equals("OzelDepoCari") || gelenSinif.equals("MarketCari") || gelenSinif.equals("MarketPlasiyer") || gelenSinif.equals("OzelDepoPlasiyer")  || gelenSinif.equals("RutPlanKonumRaporu")) {
                            selectCariAd = denetciCariListesi[position].cariAdi
                            selectCariKod = denetciCariListesi[position].cariKodu
                            selectCariRecNo = denetciCariListesi[position].cariRec

                        } else {
                            selectCariAd = cariListesi[position].cariAdi
                            selectCariKod = cariListesi[position].cariKodu
                            selectCariRecNo = cariListesi[position].cariRec
                            selectCariBakiye = cariListesi[position].cariBakiye
                        }

                        // Each tap writes exactly one holder. A tag that matches none of these
                        // falls to the last branch and writes the Fatura holder's main cari
                        // fields.
                        if (gelenSinif.equals("AltCari")){
                            Fatura.GlobalCariBilgileri.globalAltCariAdi = selectCariAd
                            Fatura.GlobalCariBilgileri.globalAltCariKodu = selectCariKod
                        }
                        else if(gelenSinif.equals("CariResimEkle")){
                            CariStokResim.GlobalCariResimEkleCari.globalResimCariAdi = selectCariAd
                            CariStokResim.GlobalCariResimEkleCari.globalResimCariKodu = selectCariKod
                        }
                        else if(gelenSinif.equals("RutPlanKonumRaporu")){
                            RutPlanKonumRaporu.GlobalRutPlamKonumBilgileri.globalRutPlamKonumPlasiyerAdi =  selectCariAd
                            RutPlanKonumRaporu.GlobalRutPlamKonumBilgileri.globalRutPlamKonumPlasiyerKodu = selectCariKod
                            RutPlanKonumRaporu.GlobalRutPlamKonumBilgileri.globalRutPlamKonumPlasiyerRecNo = selectCariRecNo
                        }
                        else if(gelenSinif.equals("SoruCari")){
                            PlasiyerDenetim.GlobalSoruCari.globalSoruCariAdi = selectCariAd
                            PlasiyerDenetim.GlobalSoruCari.globalSoruCariKodu = selectCariKod
                            PlasiyerDenetim.GlobalSoruCari.globalSoruCariRecKodu = selectCariRecNo
                        }
                        else if(gelenSinif.equals("ZiyaretCari")){
                            PlasiyerZiyaret.GlobalZiyaretCari.globalZiyaretCariAdi = selectCariAd
                            PlasiyerZiyaret.GlobalZiyaretCari.globalZiyaretCariKodu = selectCariKod
                            PlasiyerZiyaret.GlobalZiyaretCari.globalZiyaretCariRecKodu = selectCariRecNo
                        }
                        else if(gelenSinif.equals("DenetlemeAtama") || gelenSinif.equals("DenetlemePlasiyerAtama")){
                            PlasiyerDenetimAtama.GlobalCariDenetBilgileri.globalCariDenetAdi = selectCariAd
                            PlasiyerDenetimAtama.GlobalCariDenetBilgileri.globalCariDenetKodu = selectCariKod
                            PlasiyerDenetimAtama.GlobalCariDenetBilgileri.globalCariDenetRecNo = selectCariRecNo
                        }
                        else if(gelenSinif.equals("KonumCari")){
                            CariKonumKayit.GlobalKonumCariBilgileri.globalKonumCariAdi = selectCariAd
                            CariKonumKayit.GlobalKonumCariBilgileri.globalKonumCariKodu = selectCariKod
                        }
                        else if(gelenSinif.equals("OzelDepoCari")){
                            println("hello baby :"+selectCariAd+" "+selectCariKod+" "+selectCariRecNo+" ")
                            MobDepoTransfer.GlobalCariOzelDepoBilgileri.globalCariOzelDepoAdi = selectCariAd
                            MobDepoTransfer.GlobalCariOzelDepoBilgileri.globalCariOzelDepoKodu = selectCariKod
                            MobDepoTransfer.GlobalCariOzelDepoBilgileri.globalCariOzelDepoRecNo = selectCariRecNo
                        }
                        else if(gelenSinif.equals("MarketCari")){
                            MarketSatis.GlobalMarketCariBilgileri.globalMarketCariAdi = selectCariAd
                            MarketSatis.GlobalMarketCariBilgileri.globalMarketCariKodu = selectCariKod
                            MarketSatis.GlobalMarketCariBilgileri.globalMarketCariRecNo = selectCariRecNo
                        }
                        else if(gelenSinif.equals("YeniFatura")){
                            YeniFatura.GlobalCariYeniFaturaBilgileri.globalCariYeniFaturaAdi = selectCariAd
                            YeniFatura.GlobalCariYeniFaturaBilgileri.globalCariYeniFaturaKodu = selectCariKod
                            YeniFatura.GlobalCariYeniFaturaBilgileri.globalCariYeniFaturaRecNo = selectCariRecNo
                        }
                        else if(gelenSinif.equals("OzelDepoPlasiyer")){
                            println("hello baby :"+selectCariAd+" "+selectCariKod+" "+selectCariRecNo+" ")
                            MobDepoTransfer.GlobalPlasiyerOzelDepoBilgileri.globalPlasiyerOzelDepoAdi = selectCariAd
                            MobDepoTransfer.GlobalPlasiyerOzelDepoBilgileri.globalPlasiyerOzelDepoKodu = selectCariKod
                            MobDepoTransfer.GlobalPlasiyerOzelDepoBilgileri.globalPlasiyerOzelDepoRecNo = selectCariRecNo
                        }
                        else if(gelenSinif.equals("MarketPlasiyer")){
                            MarketSatis.GlobalMarketPlasiyerBilgileri.globalMarketPlasiyerAdi = selectCariAd
                            MarketSatis.GlobalMarketPlasiyerBilgileri.globalMarketPlasiyerKodu = selectCariKod
                        }
                        else{
                            Fatura.GlobalCariBilgileri.globalCariAdi = selectCariAd
                            Fatura.GlobalCariBilgileri.globalCariKodu = selectCariKod
                        }

                        // When FATURA_BELGE_TIPI is above zero, every tag closes the activity.
                        // Otherwise only the listed tags close it, and AltCari and tags that reach
                        // the Fatura default stay on the list after their holder is written.
                        if (FATURA_BELGE_TIPI > 0 || gelenSinif.equals("ZiyaretCari") ||  gelenSinif.equals("SoruCari") || gelenSinif.equals("KonumCari") || gelenSinif.equals("DenetlemeAtama") || gelenSinif.equals("CariResimEkle") || gelenSinif.equals("DenetlemePlasiyerAtama")|| gelenSinif.equals("YeniFatura")|| gelenSinif.equals("OzelDepoCari") || gelenSinif.equals("MarketCari")|| gelenSinif.equals("RutPlanKonumRaporu")|| gelenSinif.equals("MarketPlasiyer") || gelenSinif.equals("OzelDepoPlasiyer") ) {

                            println("finissssh")
                            finish()
                            println("finissssh2")
                            // finish() only schedules the close, so these lines still run and
                            // reset the selection.
                            selectCariAd = ""
                            selectCariKod = ""
                        }
                    }
                }
                else{
                    println("123r4")
                    selectCariAd = ""
                    selectCariKod = ""
                }

            }


        })


        // Returning true at the end consumes the press, so the tap handler does not also fire. For
        // the denetci list, a CariBilgileri is built from the row's name and code only, so the
        // balance shown is whatever CariBilgileri holds by default.
        lvCariListe.onItemLongClickListener = AdapterView.OnItemLongClickListener { parent, view, position, id ->

            val uzunSecim = if (lvCariListe.adapter === denetciCariAdapter) CariBilgileri().also { it.cariAdi = denetciCariListesi[position].cariAdi; it.cariKodu = denetciCariListesi[position].cariKodu } else cariListesi[position]
            selectCariAd = uzunSecim.cariAdi
            selectCariKod = uzunSecim.cariKodu
            selectCariBakiye = uzunSecim.cariBakiye

            // A new dialog is built on each long press.
            var builder = AlertDialog.Builder(this@CariRehberList)
            // appContext is cast to Activity for its inflater and as the adapter context. It must
            // be an Activity at this point, or the cast throws.
            var dialogLayout = (appContext as Activity).layoutInflater.inflate(R.layout.list_view_adapter, null)
            var dialog = builder.create()
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setView(dialogLayout)
            val listItem = ArrayList<String>()
            val adapter = ArrayAdapter(appContext as Activity,android.R.layout.simple_expandable_list_item_1,listItem)
            val tvItemAd =dialogLayout.findViewById<TextView>(R.id.tvItemAd)
            tvItemAd.setText(selectCariAd + " - " + selectCariKod)
            val tvItemBakiye = dialogLayout.findViewById<TextView>(R.id.tvItemBakiye)
            tvItemBakiye.setText("Bakiye " + selectCariBakiye)

            // The items go into the list the adapter already wraps, before the adapter is
            // attached, so both appear when the dialog opens. Entry 0 maps to details and entry 1
            // to movements in CariKısayolSecim.
            listItem.add("Cari Bilgi Detayları")
            listItem.add("Cari Hareketleri")
            val listView = dialogLayout.findViewById<ListView>(R.id.listView)
            listView.adapter = adapter


            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()

            // position is the long-pressed row of lvCariListe, captured from the outer lambda;
            // selectItem is the chosen menu entry.
            dialogLayout.findViewById<ListView>(R.id.listView).setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>, view: View, selectItem: Int, id: Long) {

                    // The depot and market tags ignore both entries. Details (entry 0) are also
                    // skipped while the denetci adapter is shown, because CariKısayolSecim reads
                    // them from cariListesi at that position. Movements (entry 1) need only
                    // selectCariKod, so they work for both lists.
                    if (!gelenSinif.equals("OzelDepoCari") && !gelenSinif.equals("OzelDepoPlasiyer") && !gelenSinif.equals("MarketCari") && !gelenSinif.equals("MarketPlasiyer") && (selectItem != 0 || lvCariListe.adapter !== denetciCariAdapter)) {
                        CariKısayolSecim(selectItem,position)
                    }
                }

            })


            true
        }


 }
    /**
     * Loads rows for the current tag, filtered by stringArama and, where a branch uses it, ordered
     * by siralamTur. The denetci branches fill denetciCariListesi and attach DenetciCariAdapter;
     * the last branch fills cariListesi with balances and attaches CariBilgileriAdapter. Each load
     * builds a new adapter rather than notifying the old one.
     */
    fun CariListeAc(stringArama: String, siralamTur: String){
        // Each single quote is doubled so the text stays inside the '...' SQL literals below; for
        // example, O'Neil becomes O''Neil.
        val stringArama = stringArama.replace("'", "''")
        if(gelenSinif.equals("ZiyaretCari") || gelenSinif.equals("RutPlanKonumRaporu") || gelenSinif.equals("SoruCari") || gelenSinif.equals("DenetlemeAtama") || gelenSinif.equals("DenetlemePlasiyerAtama") || gelenSinif.equals("OzelDepoCari") || gelenSinif.equals("MarketCari") || gelenSinif.equals("OzelDepoPlasiyer") || gelenSinif.equals("MarketPlasiyer")  ){
            // The balance sort buttons are hidden in every denetci branch, since these rows carry
            // no balance.
            if(gelenSinif.equals("OzelDepoCari")){
                rbAzalan.visibility = View.GONE
                rbArtan.visibility = View.GONE
                val Query = BtQuery()
                Query.setBtUseWebServis(true)
                // This query takes only appInfo.appUserID and appInfo.appSube_Kodu, so the search
                // text and the sort choice do not change the result.
                Query.SQL.text = "SELECT * FROM [PrgFn_MOBDEPOCARI]('" + appInfo.appUserID + "','" + appInfo.appSube_Kodu + "')"
                Query.Open()
                // web servisten cevap gelene kadar bekle
                Thread {
                // Open returns before the web service answers. This thread waits in 50 ms steps
                // until serviceCheck turns true, with no time limit.
                while (!Query.serviceCheck)
                {
                    Thread.sleep(50)
                }
                // Clearing and refilling happen on the UI thread, where the ListView adapter reads
                // this list. The old rows stay on screen until the answer arrives.
                runOnUiThread {
                denetciCariListesi.clear()
                // Found() guards the loop, so with no rows the list stays empty and the count
                // shows 0. RecordCount fixes the number of passes, and Next() moves the cursor on
                // each pass.
                if (Query.Found()) {
                    Query.First()
                    val RecCount = Query.RecordCount()
                    for (i in 0 until RecCount) {
                        val data = DenetciCariBilgileri()
                        if (gelenSinif.equals("DenetlemePlasiyerAtama")) {
                            println("hello kitty")
                            data.cariAdi = Query.FieldByName("PLASIYER_ADI").AsString()
                            data.cariKodu = Query.FieldByName("PLASIYER_KODU").AsString()
                        }
                        else{
                            println("hello")
                            data.cariRec = Query.FieldByName("REC_NO").AsString()
                            data.cariAdi = Query.FieldByName("CARI_ADI").AsString()
                            data.cariKodu = Query.FieldByName("CARI_KODU").AsString()
                            data.cariAciklama = Query.FieldByName("MOBIL_ACIKLAMA").AsString()
                        }
                        denetciCariListesi.add(data)
                        Query.Next()
                    }
                }
                stringSorgu = Query.SQL.text
                Query.Close()
                // A new adapter is created over the refilled list and attached, and the count
                // label is updated to the list size.
                denetciCariAdapter = DenetciCariAdapter(appContext as Activity, denetciCariListesi)
                tvKayitSayisi.text = "Kayit Sayisi : " + denetciCariListesi.size.toString()
                lvCariListe.adapter = denetciCariAdapter
                }
                }.start()
            }
            else if(gelenSinif.equals("MarketCari")){
                rbAzalan.visibility = View.GONE
                rbArtan.visibility = View.GONE
                val Query = BtQuery()
                Query.setBtUseWebServis(true)
                // Same function as the depot case, with the name filter added as an outer WHERE on
                // the function's result.
                Query.SQL.text = "SELECT * FROM [PrgFn_MOBDEPOCARI]('" + appInfo.appUserID + "','" + appInfo.appSube_Kodu + "')" + " WHERE CARI_ADI LIKE '%" + stringArama + "%' "
                Query.Open()
                Thread {
                while (!Query.serviceCheck)
                {
                    Thread.sleep(50)
                }
                runOnUiThread {
                denetciCariListesi.clear()
                if (Query.Found()) {
                    Query.First()
                    val RecCount = Query.RecordCount()
                    for (i in 0 until RecCount) {
                        val data = DenetciCariBilgileri()
                        if (gelenSinif.equals("DenetlemePlasiyerAtama")) {
                            data.cariAdi = Query.FieldByName("PLASIYER_ADI").AsString()
                            data.cariKodu = Query.FieldByName("PLASIYER_KODU").AsString()
                        }
                        else{
                            data.cariRec = Query.FieldByName("REC_NO").AsString()
                            data.cariAdi = Query.FieldByName("CARI_ADI").AsString()
                            data.cariKodu = Query.FieldByName("CARI_KODU").AsString()
                            data.cariAciklama = Query.FieldByName("MOBIL_ACIKLAMA").AsString()
                        }
                        denetciCariListesi.add(data)
                        Query.Next()
                    }
                }
                stringSorgu = Query.SQL.text
                Query.Close()
                denetciCariAdapter = DenetciCariAdapter(appContext as Activity, denetciCariListesi)
                tvKayitSayisi.text = "Kayit Sayisi : " + denetciCariListesi.size.toString()
                lvCariListe.adapter = denetciCariAdapter
                }
                }.start()
            }
            else if(gelenSinif.equals("OzelDepoPlasiyer") || gelenSinif.equals("MarketPlasiyer") || gelenSinif.equals("RutPlanKonumRaporu")){
                rbAzalan.visibility = View.GONE
                rbArtan.visibility = View.GONE
                val Query = BtQuery()
                Query.setBtUseWebServis(true)
                // ACIK_SUBELER is matched against the appSube_Kodu value wrapped in parentheses.
                // For value 3, a column holding "(1)(3)" matches, while "(13)" does not.
                Query.SQL.text = "SELECT * FROM TBLPLASIYERSB" + " WHERE  PLASIYER_ADI LIKE '%" + stringArama + "%' AND   ACIK_SUBELER LIKE '%(" + appInfo.appSube_Kodu + ")%'"
                Query.Open()
                Thread {
                while (!Query.serviceCheck)
                {
                    Thread.sleep(50)
                }
                runOnUiThread {
                denetciCariListesi.clear()
                if (Query.Found()) {
                    Query.First()
                    val RecCount = Query.RecordCount()
                    for (i in 0 until RecCount) {
                        val data = DenetciCariBilgileri()
                        if (gelenSinif.equals("DenetlemePlasiyerAtama")) {
                            data.cariAdi = Query.FieldByName("PLASIYER_ADI").AsString()
                            data.cariKodu = Query.FieldByName("PLASIYER_KODU").AsString()
                        }
                        else{
                            // cariRec also receives PLASIYER_KODU, so for these tags the record
                            // number of a selection equals its code.
                            data.cariRec = Query.FieldByName("PLASIYER_KODU").AsString()
                            data.cariAdi = Query.FieldByName("PLASIYER_ADI").AsString()
                            data.cariKodu = Query.FieldByName("PLASIYER_KODU").AsString()
                            data.cariAciklama = Query.FieldByName("MOBIL_ACIKLAMA").AsString()
                        }
                        denetciCariListesi.add(data)
                        Query.Next()
                    }
                }
                stringSorgu = Query.SQL.text
                Query.Close()
                denetciCariAdapter = DenetciCariAdapter(appContext as Activity, denetciCariListesi)
                tvKayitSayisi.text = "Kayit Sayisi : " + denetciCariListesi.size.toString()
                lvCariListe.adapter = denetciCariAdapter
                }
                }.start()
            }
            else if(gelenSinif.equals("YeniFatura")){
                rbAzalan.visibility = View.GONE
                rbArtan.visibility = View.GONE
                linearLayout10.visibility = View.GONE
                denetciCariListesi.clear()
                val Query = BtQuery()
                Query.SQL.text = "SELECT REC_NO,CARI_KODU,CARI_ADI FROM TBLCARISB WHERE CARI_ADI LIKE '%$stringArama%' ORDER BY CARI_ADI"
                Query.Open()
                if (Query.Found()) {
                    Query.First()
                    val RecCount = Query.RecordCount()
                    for (i in 0 until RecCount) {
                        val data = DenetciCariBilgileri()
                        if (!gelenSinif.equals("DenetlemePlasiyerAtama")) {
                            data.cariRec = Query.FieldByName("REC_NO").AsString()
                            data.cariAdi = Query.FieldByName("CARI_ADI").AsString()
                            data.cariKodu = Query.FieldByName("CARI_KODU").AsString()
                            data.cariAciklama = "Cari Kodu : " + Query.FieldByName("CARI_KODU").AsString()
                        }
                        denetciCariListesi.add(data)
                        Query.Next()
                    }
                }
                stringSorgu = Query.SQL.text
                Query.Close()
                denetciCariAdapter = DenetciCariAdapter(appContext as Activity, denetciCariListesi)
                tvKayitSayisi.text = "Kayit Sayisi : " + denetciCariListesi.size.toString()
                lvCariListe.adapter = denetciCariAdapter
            }
            else if(gelenSinif.equals("ZiyaretCari")){
                rbAzalan.visibility = View.GONE
                rbArtan.visibility = View.GONE
                linearLayout10.visibility = View.GONE
                // No web-service flag and no polling thread here, so the list is refilled on the
                // calling thread before the method returns.
                denetciCariListesi.clear()
                val Query = BtQuery()
                Query.SQL.text = "SELECT REC_NO,CARI_KODU,CARI_ADI FROM TBLCARISB WHERE CARI_ADI LIKE '%$stringArama%' ORDER BY CARI_ADI"
                Query.Open()
                if (Query.Found()) {
                    Query.First()
                    val RecCount = Query.RecordCount()
                    for (i in 0 until RecCount) {
                        val data = DenetciCariBilgileri()
                        if (!gelenSinif.equals("DenetlemePlasiyerAtama")) {
                            data.cariRec = Query.FieldByName("REC_NO").AsString()
                            data.cariAdi = Query.FieldByName("CARI_ADI").AsString()
                            data.cariKodu = Query.FieldByName("CARI_KODU").AsString()
                            // The description line shows the code with a "Cari Kodu : " prefix,
                            // since this query selects no MOBIL_ACIKLAMA.
                            data.cariAciklama = "Cari Kodu : " + Query.FieldByName("CARI_KODU").AsString()
                        }
                        denetciCariListesi.add(data)
                        Query.Next()
                    }
                }
                stringSorgu = Query.SQL.text
                Query.Close()
                denetciCariAdapter = DenetciCariAdapter(appContext as Activity, denetciCariListesi)
                tvKayitSayisi.text = "Kayit Sayisi : " + denetciCariListesi.size.toString()
                lvCariListe.adapter = denetciCariAdapter
            }
            else{
                // The tags that reach this branch are SoruCari, DenetlemeAtama and
                // DenetlemePlasiyerAtama.
                rbAzalan.visibility = View.GONE
                rbArtan.visibility = View.GONE
                val Query = BtQuery()
                Query.setBtUseWebServis(true)
                // SoruCari passes the user ID to the function, and DenetlemeAtama calls it without
                // one. Both match the search against name, code and description joined by spaces,
                // so "ABC 12" finds a name ending in ABC whose code starts with 12.
                // DenetlemePlasiyerAtama reads TBLPLASIYERSB by name and ignores siralamTur.
                Query.SQL.text = if(gelenSinif.equals("SoruCari")) "SELECT * FROM ZZ_PrgFn_GetMobilDenetciCariList('" + appInfo.appUserID + "') WHERE (CARI_ADI + ' ' + CARI_KODU + ' ' + MOBIL_ACIKLAMA) LIKE '%$stringArama%' ORDER BY $siralamTur" else if(gelenSinif.equals("DenetlemePlasiyerAtama"))  "SELECT PLASIYER_KODU,PLASIYER_ADI FROM TBLPLASIYERSB  WHERE PLASIYER_ADI LIKE '%$stringArama%' ORDER BY PLASIYER_ADI" else "SELECT * FROM ZZ_PrgFn_GetMobilDenetciCariList('') WHERE (CARI_ADI + ' ' + CARI_KODU + ' ' + MOBIL_ACIKLAMA) LIKE '%$stringArama%' ORDER BY $siralamTur"
                Query.Open()

                Thread {
                while (!Query.serviceCheck) {
                    Thread.sleep(50)
                }
                runOnUiThread {
                denetciCariListesi.clear()

                if (Query.Found()) {
                    Query.First()
                    val RecCount = Query.RecordCount()
                    for (i in 0 until RecCount) {
                        val data = DenetciCariBilgileri()
                        // For DenetlemePlasiyerAtama only name and code are filled, so cariRec
                        // keeps whatever DenetciCariBilgileri sets at construction.
                        if (gelenSinif.equals("DenetlemePlasiyerAtama")) {
                            data.cariAdi = Query.FieldByName("PLASIYER_ADI").AsString()
                            data.cariKodu = Query.FieldByName("PLASIYER_KODU").AsString()
                        }
                        else{
                            data.cariRec = Query.FieldByName("REC_NO").AsString()
                            data.cariAdi = Query.FieldByName("CARI_ADI").AsString()
                            data.cariKodu = Query.FieldByName("CARI_KODU").AsString()
                            data.cariAciklama = Query.FieldByName("MOBIL_ACIKLAMA").AsString()
                        }
                        denetciCariListesi.add(data)
                        Query.Next()

                    }
                }
                stringSorgu = Query.SQL.text
                Query.Close()
                denetciCariAdapter = DenetciCariAdapter(appContext as Activity, denetciCariListesi)
                tvKayitSayisi.text = "Kayit Sayisi : " + denetciCariListesi.size.toString()
                lvCariListe.adapter = denetciCariAdapter
                }
                }.start()}
        }else {

            // super olmayan kullanıcı yalnızca plasiyeri boş olan ya da kendisine atanmış carileri görür
            val plasiyerFiltre = if (!appInfo.userSettings.USUPER_USER && appInfo.userSettings.Rec_PLASIYER_KODU != "BOŞ") "  AND ( ISNULL(CARI_PLASIYER_KODU,'')='' OR CARI_PLASIYER_KODU LIKE '%(" + appInfo.appUserID + ")%' OR CARI_PLASIYER_KODU = '" + appInfo.userSettings.Rec_PLASIYER_KODU + "')" else ""
            val Query = BtQuery()
            Query.setBtUseWebServis(true)
            // The main list searches by name only and sorts by the radio group's column: CARI_ADI,
            // CARI_KODU, BAKIYE or BAKIYE DESC.
            Query.SQL.text = " SELECT * FROM Prg_View_MOBCARIREHBERLIST WHERE CARI_ADI LIKE '%" + stringArama + "%'  " + plasiyerFiltre + " ORDER BY " + siralamTur
            Query.Open()
            Thread {
            while (!Query.serviceCheck) {
                Thread.sleep(50)
            }
            runOnUiThread {
            cariListesi.clear()
            if (Query.Found()) {
                Query.First()
                val RecCount = Query.RecordCount()
                for (i in 0 until RecCount) {
                    val data = CariBilgileri()
                    data.cariRec = Query.FieldByName("REC_NO").AsString()
                    data.cariAdi = Query.FieldByName("CARI_ADI").AsString()
                    println("Cari Adı = " + data.cariAdi)
                    data.cariKodu = Query.FieldByName("CARI_KODU").AsString()
                    val cariAlacak = Query.FieldByName("ALACAK_TOPLAM").AsString()
                    // Amounts arrive as text and are rounded to two places, half-up, before
                    // BtFloatToStrOnd formats them: "1234.5" becomes 1234.50 and "2.345" becomes
                    // 2.35. BigDecimal throws on text that is not a number, so these three columns
                    // must hold numeric text.
                    val scaleCariAlacak = BigDecimal(cariAlacak).setScale(2, BigDecimal.ROUND_HALF_UP)
                    data.cariAlacak = BtFloatToStrOnd(scaleCariAlacak.toPlainString())
                    val cariBorc = Query.FieldByName("BORC_TOPLAM").AsString()
                    val scaleCariBorc = BigDecimal(cariBorc).setScale(2, BigDecimal.ROUND_HALF_UP)
                    data.cariBorc = BtFloatToStrOnd(scaleCariBorc.toPlainString())
                    val cariBakiye = Query.FieldByName("BAKIYE").AsString()
                    val scaleCariBakiye = BigDecimal(cariBakiye).setScale(2, BigDecimal.ROUND_HALF_UP)
                    data.cariBakiye = BtFloatToStrOnd(scaleCariBakiye.toPlainString())
                    // Labels for the adapter's three value slots; CariAltListeAc puts other text
                    // and labels in the same slots.
                    data.tv1 = "Alacak"
                    data.tv2 = "Borç"
                    data.tv3 = "Bakiye"
                    data.cariKisaAdi = Query.FieldByName("CARI_KISA_ISIM").AsString()
                    data.cariTip = Query.FieldByName("CARI_TIPI").AsString()
                    data.cariAdres = Query.FieldByName("CARI_ADRES").AsString()
                    data.cariUlke = Query.FieldByName("CARI_ULKE").AsString()
                    data.cariIl = Query.FieldByName("CARI_IL").AsString()
                    data.cariIlce = Query.FieldByName("CARI_ILCE").AsString()
                    data.cariTelefon = Query.FieldByName("CARI_TELEFON").AsString()

                    cariListesi.add(data)
                    Query.Next()
                }
            }
            stringSorgu = Query.SQL.text
            Query.Close()
            cariAdapter = CariBilgileriAdapter(appContext as Activity, cariListesi)
            tvKayitSayisi.text = "Kayit Sayisi : " + cariListesi.size.toString()
            lvCariListe.adapter = cariAdapter
            }
            }.start()
        }
    }

    /**
     * selectItem 0 opens a detail dialog for row selectCariPosition of cariListesi, which is why
     * the menu blocks it for the denetci list. selectItem 1 opens CariHareket for selectCariKod,
     * and any other value does nothing.
     */
    fun CariKısayolSecim(selectItem: Int, selectCariPosition: Int){
        if (selectItem == 0) {
            var builder = AlertDialog.Builder(this)
            var dialogLayout =
                (appContext as Activity).layoutInflater.inflate(R.layout.cari_bilgi_detayi_list_view, null)
            var dialog = builder.create()
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setView(dialogLayout)
            val tvCariKodu = dialogLayout.findViewById<TextView>(R.id.tvCariKodu)
            tvCariKodu.setText(cariListesi[selectCariPosition].cariKodu)
            val tvCariAdi = dialogLayout.findViewById<TextView>(R.id.tvCariAdi)
            tvCariAdi.setText(cariListesi[selectCariPosition].cariAdi)
            val tvCariTip = dialogLayout.findViewById<TextView>(R.id.tvCariTip)
            // The detail values after code and name carry a ": " prefix; code and name are shown
            // without it.
            tvCariTip.setText(": " +cariListesi[selectCariPosition].cariTip)
            val tvCariKisaAdi = dialogLayout.findViewById<TextView>(R.id.tvCariKisaAdi)
            tvCariKisaAdi.setText(": " +cariListesi[selectCariPosition].cariKisaAdi)
            val tvCariAdres = dialogLayout.findViewById<TextView>(R.id.tvCariAdres)
            tvCariAdres.setText(": " +cariListesi[selectCariPosition].cariAdres)
            val tvCariUlke = dialogLayout.findViewById<TextView>(R.id.tvCariUlke)
            tvCariUlke.setText(": " +cariListesi[selectCariPosition].cariUlke)
            val tvCariIl = dialogLayout.findViewById<TextView>(R.id.tvCariIl)
            tvCariIl.setText(": " +cariListesi[selectCariPosition].cariIl)
            val tvCariIlce = dialogLayout.findViewById<TextView>(R.id.tvCariIlce)
            tvCariIlce.setText(": " +cariListesi[selectCariPosition].cariIlce)
            val tvCariTelefon = dialogLayout.findViewById<TextView>(R.id.tvCariTelefon)
            tvCariTelefon.setText(": " +cariListesi[selectCariPosition].cariTelefon)

            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()

        }

        if (selectItem == 1) {
            val nextFrm = Intent(this, CariHareket::class.java)
            // The code is saved under the key "Cariler_CARI_KODU" before CariHareket is started.
            VeriKaydetString(selectCariKod, "Cariler_CARI_KODU")
            KayitliVeriString("Cariler_CARI_KODU")
            startActivity(nextFrm)
        }

    }

    /**
     * Lists the sub-records in TBLCARIALTSB of the parent whose code came in as "ustCari". It runs
     * synchronously with no web-service flag, refills cariListesi before returning, and sorts by
     * CARI_ALTISIM or CARI_ALTKODU.
     */
    fun CariAltListeAc(stringArama: String, siralamTur: String){
        val stringArama = stringArama.replace("'", "''")
        cariListesi.clear()
        val Query = BtQuery()
        // CARI_ALTISIM is the sub-record's description when that is non-empty, and otherwise the
        // parent's CARI_ADI. The search matches the same expression, so a sub-record without a
        // description is found by its parent's name.
        Query.SQL.text = "SELECT CARI_KODU,CARI_ADI,CARI_ALTKODU,ALTCARI_KART_NO,ALTCARI_ACIKLAMA,(SELECT CARI_KODU FROM TBLCARISB  WHERE TBLCARISB.REC_NO = ALTCARI_KODU_RECID), (CASE WHEN IFNULL(ALTCARI_ACIKLAMA,'')<>'' THEN ALTCARI_ACIKLAMA ELSE CARI_ADI END) AS CARI_ALTISIM FROM TBLCARIALTSB , TBLCARISB WHERE CARI_KODU_RECID = TBLCARISB.REC_NO AND CARI_KODU = '$secilenCari' AND (CASE WHEN IFNULL(ALTCARI_ACIKLAMA,'')<>'' THEN ALTCARI_ACIKLAMA ELSE CARI_ADI END) LIKE '%$stringArama%' ORDER BY $siralamTur"
        Query.Open()
        if (Query.Found()) {
            Query.First()
            val RecCount = Query.RecordCount()
            for (i in 0 until RecCount) {
                val data = CariBilgileri()
                // The main-list slots are reused: cariAlacak holds the card number, cariBorc the
                // parent code and cariBakiye the parent name, each with a ": " prefix, and tv1 to
                // tv3 relabel them. On tap, selectCariBakiye therefore holds the parent name text.
                data.cariAdi = Query.FieldByName("CARI_ALTISIM").AsString()
                data.cariKodu = Query.FieldByName("CARI_ALTKODU").AsString()
                data.cariAlacak = ": ${Query.FieldByName("ALTCARI_KART_NO").AsString()}"
                data.cariBorc = ": ${Query.FieldByName("CARI_KODU").AsString()}"
                data.cariBakiye = ": ${Query.FieldByName("CARI_ADI").AsString()}"
                data.tv1 = "Alt Cari Kart Numarası"
                data.tv2 = "Cari Kodu"
                data.tv3 = "Cari Adı"
                cariListesi.add(data)
                Query.Next()
            }
        }
        stringSorgu = Query.SQL.text
        Query.Close()
        cariAdapter = CariBilgileriAdapter(appContext as Activity, cariListesi)
        tvKayitSayisi.text = "Kayit Sayisi : " + cariListesi.size.toString()
        lvCariListe.adapter = cariAdapter
    }
}
