/*
 * Runs a two-tab screen: the first tab lists rows from ZZ_Proc_PlasiyerAnket in mode '1', and the
 * second shows the mode '2' question rows for a tapped list row, where answers are edited and
 * saved to ZZ_TBLANKETCEVAPHR. Every web-service query runs on a worker thread that polls
 * getServiceCheck every 50 ms, then hands the result to the UI thread with runOnUiThread. A
 * customer filter is picked in CariRehberList and read back through the shared GlobalSoruCari
 * object, which a polling thread watches. anketDurum selects which list rows are kept, and
 * seciliTab records which tab is showing so onBackPressed knows whether to close or go back to the
 * list.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TabHost
import android.widget.TextView

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.adapters.AnketBilgileri
import com.obvatia.atikerp.adapters.DenetciAnkerAdapter
import com.obvatia.atikerp.adapters.MetinBilgileri
import com.obvatia.atikerp.adapters.MetinSoruAdapter
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.MonthString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.XeKadar

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * Keeps the list and the question rows in memory between the list tab and the question tab, so the
 * save step works on the same metinList the adapter shows.
 */
class PlasiyerDenetim : BtAltForm() {

    /**
     * 0 while the list tab is showing and 1 after a list row is tapped; onBackPressed and the save
     * path read and reset it.
     */
    var seciliTab = 0
    /**
     * Rebuilt on the UI thread by AnketGetir, in the same order as the ListView rows, so a click
     * position indexes straight into it.
     */
    var anketList: ArrayList<AnketBilgileri> = ArrayList<AnketBilgileri>()
    /**
     * Gets the rec code of the customer last taken from the picker.
     */
    var seciliCariKod = ""
    private var anketAdapter: DenetciAnkerAdapter? = null
    var metinList: ArrayList<MetinBilgileri> = ArrayList<MetinBilgileri>()
    private var metinAdapter: MetinSoruAdapter? = null
    /**
     * List filter: "TUM" keeps every row, "TAMAMLANMAMIŞ" keeps only rows whose DURUM is "0", and
     * "TAMAMLANMIŞ" keeps only rows whose DURUM is "1". The button handlers set it on worker
     * threads just before AnketGetir.
     */
    var anketDurum = "TUM"
    /**
     * Counter for picker launches: each FormCariDoldur call increases it, and a waiting thread
     * whose own number no longer matches stops. Volatile lets those threads see the new value.
     */
    @Volatile
    private var cariBeklemeNo = 0

    /**
     * Shared between activities: an empty globalSoruCariAdi means no customer has been picked yet,
     * and the wait loop in FormCariDoldur runs until it is non-empty.
     */
    object GlobalSoruCari {
        var globalSoruCariAdi = ""
        var globalSoruCariKodu = ""
        var globalSoruCariRecKodu = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Ana Layoutumuz
        setContentView(R.layout.activity_plasiyer_denetim)
        findViewById<TextView>(R.id.tvBilgi22).setText(GirisBilgi())
        setTitle("Denetim Uygulaması")
        // Tab Host Oluşturma ve Ekleme işlemi
        findViewById<TabHost>(R.id.tabHostBS).setup()
        run {
            val tabSpec = findViewById<TabHost>(R.id.tabHostBS).newTabSpec("Anket Listesi")
            tabSpec.setContent(R.id.SoruListe)
            tabSpec.setIndicator("Anket Listesi")
            findViewById<Button>(R.id.btnKaydet).setVisibility(View.INVISIBLE)
            findViewById<TextView>(R.id.tvAnketCariBaslik).setVisibility(View.GONE)
            findViewById<TabHost>(R.id.tabHostBS).addTab(tabSpec)
        }
        run {
            val tabSpec = findViewById<TabHost>(R.id.tabHostBS).newTabSpec("Sorular")
            tabSpec.setContent(R.id.linearLayout2)
            tabSpec.setIndicator("Sorular")
            findViewById<TabHost>(R.id.tabHostBS).addTab(tabSpec)
        }

        // Selecting tab 1, hiding its header and going back to tab 0 leaves the question tab
        // unreachable by touch. It only opens from a list-row tap, which makes the header visible
        // again.
        findViewById<TabHost>(R.id.tabHostBS).setCurrentTab(1)
        findViewById<TabHost>(R.id.tabHostBS).getCurrentTabView().setVisibility(View.INVISIBLE)
        findViewById<TabHost>(R.id.tabHostBS).setCurrentTab(0)

        // Tab 1 shows the save panel and the customer/anket heading, while tab 0 shows the filter
        // panel in linearLayout4 instead.
        findViewById<TabHost>(R.id.tabHostBS).setOnTabChangedListener(TabHost.OnTabChangeListener { s ->
            if (findViewById<TabHost>(R.id.tabHostBS).getCurrentTab() == 1) {
                findViewById<LinearLayout>(R.id.lvKaydet).setVisibility(LinearLayout.VISIBLE)
                findViewById<Button>(R.id.btnKaydet).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.tvAnketCariBaslik).setVisibility(View.VISIBLE)
                findViewById<LinearLayout>(R.id.linearLayout4).setVisibility(View.GONE)
            } else {
                findViewById<LinearLayout>(R.id.lvKaydet).setVisibility(LinearLayout.GONE)
                findViewById<Button>(R.id.btnKaydet).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tvAnketCariBaslik).setVisibility(View.GONE)
                findViewById<LinearLayout>(R.id.linearLayout4).setVisibility(LinearLayout.VISIBLE)
            }
        })
        // AnketGetir blocks while it polls the service, so it cannot run on the main thread; an
        // empty string sends NULL as the customer, which means no customer filter.
        kotlin.concurrent.thread(start = true) { AnketGetir("") }
        findViewById<TabHost>(R.id.tabHostBS).setCurrentTab(1)
        findViewById<TabHost>(R.id.tabHostBS).getCurrentTabView().setVisibility(View.INVISIBLE)
        findViewById<TabHost>(R.id.tabHostBS).setCurrentTab(0)

        findViewById<BtEdit>(R.id.CARI_ADI).setOnClickListener(View.OnClickListener { FormCariDoldur() })
        findViewById<Button>(R.id.BtnCARI_KODURehber).setOnClickListener(View.OnClickListener { FormCariDoldur() })
        findViewById<Button>(R.id.btnKaydet).setOnClickListener(View.OnClickListener { AnketKaydet() })
        // Clears the customer fields, hides the question tab again and reloads with the "TUM"
        // filter. ProgressStop is posted after the list update that AnketGetir posts, so both run
        // on the main queue in that order.
        findViewById<Button>(R.id.btnTemizle).setOnClickListener {
            kotlin.concurrent.thread(start = true) {
                runOnUiThread {
                    ProgressStart("Denetimler Yükleniyor...")
                    findViewById<BtEdit>(R.id.CARI_ADI).setText("")
                    findViewById<BtEdit>(R.id.CARI_KODU).setText("")
                    findViewById<TabHost>(R.id.tabHostBS).setCurrentTab(1)
                    findViewById<TabHost>(R.id.tabHostBS).getCurrentTabView().setVisibility(View.INVISIBLE)
                    findViewById<TabHost>(R.id.tabHostBS).setCurrentTab(0)
                }
                anketDurum = "TUM"
                AnketGetir("")
                runOnUiThread {
                    ProgressStop()
                }
            }
        }
        findViewById<Button>(R.id.btnTamamlanmamis).setOnClickListener {
            kotlin.concurrent.thread(start = true) {
                runOnUiThread {
                    ProgressStart("Denetimler Yükleniyor...")
                }
                anketDurum = "TAMAMLANMAMIŞ"
                AnketGetir("")
                runOnUiThread {
                    ProgressStop()
                }
            }
        }
        findViewById<Button>(R.id.btnTamamlanmis).setOnClickListener {
            kotlin.concurrent.thread(start = true) {
                runOnUiThread {
                    ProgressStart("Denetimler Yükleniyor...")
                }
                anketDurum = "TAMAMLANMIŞ"
                AnketGetir("")
                runOnUiThread {
                    ProgressStop()
                }
            }
        }
        // The click position is used directly as an anketList index; this works because the
        // adapter was built from that same list.
        findViewById<ListView>(R.id.lvCariHareket).setOnItemClickListener { adapterView, view, position, l ->
            runOnUiThread {
                // Question loading happens on its own worker thread, so the tab switch below can
                // run before the questions arrive.
                SoruListesiOlustur(anketList.get(position).anketRecNo, anketList.get(position).cariRecNo)
                findViewById<TextView>(R.id.tvAnketCariBaslik).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.tvAnketCariBaslik).setText(anketList.get(position).anketAdi + "\n" + anketList.get(position).cariAdi)
                findViewById<TabHost>(R.id.tabHostBS).setCurrentTab(1)
                findViewById<TabHost>(R.id.tabHostBS).getCurrentTabView().setVisibility(View.VISIBLE)
                seciliTab = 1
            }
        }
    }

    /**
     * Opens the customer picker, then waits on a worker thread for GlobalSoruCari to be filled and
     * reloads the list for the chosen customer.
     */
    private fun FormCariDoldur() {
        val i = Intent(this@PlasiyerDenetim, CariRehberList::class.java)
        i.putExtra("gonderilenSinif", "SoruCari")
        i.putExtra("ustCari", "")
        i.putExtra("ustCariAdi", "")
        startActivity(i)
        // Example: the first call sets the counter to 1. If the picker is opened again before a
        // choice is made, it becomes 2, and the first thread, which holds 1, leaves its loop and
        // returns without touching the UI.
        val beklemeNo = ++cariBeklemeNo
        kotlin.concurrent.thread(start = true) {
            runBlocking {
                // Rehberden cari seçilene kadar bekle
                while (GlobalSoruCari.globalSoruCariAdi=="" && beklemeNo == cariBeklemeNo && !isFinishing) {
                    delay(500)
                }
                if (beklemeNo != cariBeklemeNo || isFinishing) return@runBlocking
                // The values are copied here so the posted UI block uses what was read now, not
                // what the fields hold later.
                val cariAdi = GlobalSoruCari.globalSoruCariAdi
                val cariKodu = GlobalSoruCari.globalSoruCariKodu
                runOnUiThread {
                    findViewById<BtEdit>(R.id.CARI_ADI).Clear()
                    findViewById<BtEdit>(R.id.CARI_KODU).Clear()
                    findViewById<BtEdit>(R.id.CARI_ADI).SetText(cariAdi)
                    print("globalSoruCariAdi---" + cariAdi)
                    findViewById<BtEdit>(R.id.CARI_KODU).SetText(cariKodu)
                }
                // This call runs on the worker thread inside runBlocking, so its polling does not
                // block the UI.
                AnketGetir(GlobalSoruCari.globalSoruCariRecKodu)
                seciliCariKod = GlobalSoruCari.globalSoruCariRecKodu
                // Clearing the name returns GlobalSoruCari to its "nothing picked" state for the
                // next FormCariDoldur wait.
                GlobalSoruCari.globalSoruCariAdi = ""
                GlobalSoruCari.globalSoruCariKodu = ""
                GlobalSoruCari.globalSoruCariKodu = ""
            }
        }
        // Runs right after startActivity and returns the screen to the list tab, with the question
        // header hidden, while the picker is open.
        findViewById<TextView>(R.id.tvAnketCariBaslik).setVisibility(View.INVISIBLE)
        findViewById<TabHost>(R.id.tabHostBS).setCurrentTab(1)
        findViewById<TabHost>(R.id.tabHostBS).getCurrentTabView().setVisibility(View.INVISIBLE)
        findViewById<TabHost>(R.id.tabHostBS).setCurrentTab(0)
        seciliTab = 0
    }

    /**
     * Must be called off the main thread, because both queries are polled with Thread.sleep; the
     * list and views are only changed inside the final runOnUiThread block.
     */
    fun AnketGetir(cariKoduRecid: String) {
        val btQuery = BtQuery()
        // Looks up PLASIYER_KODU for the logged-in user and stores it in the user settings; if no
        // row is found, the value already stored is used in the procedure call below.
        btQuery.getSQL().setText("SELECT ISNULL(PLASIYER_KODU, '') AS PLASIYER_KODU FROM TBLPLASIYERSB WHERE PROGRAM_KULLANICI_NO = " + appInfo.getAppUserID())
        btQuery.setBtUseWebServis(true)
        btQuery.Open()
        while (!btQuery.getServiceCheck()) {
            Thread.sleep(50)
        }
        if (btQuery.Found()) {
            appInfo.getUserSettings().setRec_PLASIYER_KODU(btQuery.getFieldByName("PLASIYER_KODU"))
        }
        var gonderilecekQuery = ""
        // The rec id is placed without quotes as the second procedure argument. Example: "42"
        // gives EXEC ZZ_Proc_PlasiyerAnket '1',42,'','','<code>', while "" gives NULL in that
        // place.
        if (cariKoduRecid == "") {
            gonderilecekQuery = "EXEC ZZ_Proc_PlasiyerAnket '1',NULL,'','','" + appInfo.getUserSettings().getRec_PLASIYER_KODU() + "'"
        } else {
            gonderilecekQuery = "EXEC ZZ_Proc_PlasiyerAnket '1'," + cariKoduRecid + ",'','','" + appInfo.getUserSettings().getRec_PLASIYER_KODU() + "'"
        }
        val anketQuery = BtQuery()
        anketQuery.setBtUseWebServis(true)
        anketQuery.getSQL().setText(gonderilecekQuery)
        anketQuery.Open()
        while (!anketQuery.getServiceCheck()) {
            Thread.sleep(50)
        }
        // Both anketList and the ListView are changed here on the UI thread, so the adapter never
        // sees the list while it is half built.
        runOnUiThread {
            anketList.clear()
            val btQuery = anketQuery
            if (btQuery.Found()) {
                if (btQuery.Found()) {
                    btQuery.First()
                    for (i in 0 until btQuery.RecordCount()) {
                        val tmpBilgiler = AnketBilgileri()
                        val xeKadar = XeKadar(btQuery.FieldByName("TARIH").AsString(), "T")
                        // The XeKadar result is split on '-' into parts a-b-c and shown as three
                        // lines: c, then the first three letters of MonthString(b − 1), then a.
                        // For example, b "03" gives MonthString(2). substring(0, 3) expects at
                        // least three characters.
                        tmpBilgiler.tarih = BtDelimitter(xeKadar, '-')[2] + "\n" + MonthString(Integer.parseInt(BtDelimitter(xeKadar, '-')[1]) - 1).substring(0, 3) + "\n" + BtDelimitter(xeKadar, '-')[0]
                        tmpBilgiler.anketAdi = btQuery.FieldByName("ANKET_ADI").AsString()
                        tmpBilgiler.anketKodu = btQuery.FieldByName("ANKET_KODU").AsString()
                        tmpBilgiler.anketRecNo = btQuery.FieldByName("REC_NO").AsString()

                        tmpBilgiler.cariAdi = btQuery.FieldByName("CARI_ADI").AsString()
                        tmpBilgiler.cariRecNo = btQuery.FieldByName("CARI_KODU_RECID").AsString()
                        tmpBilgiler.anketDurum = btQuery.FieldByName("DURUM").AsString()
                        tmpBilgiler.anketAciklama = btQuery.FieldByName("ACIKLAMA").AsString()

                        // DURUM is compared as the strings "0" and "1". Any other filter value
                        // adds no rows at all.
                        if (anketDurum == "TAMAMLANMAMIŞ" && tmpBilgiler.anketDurum == "0") {
                            anketList.add(tmpBilgiler)
                        } else if (anketDurum == "TAMAMLANMIŞ" && tmpBilgiler.anketDurum == "1") {
                            anketList.add(tmpBilgiler)
                        } else if (anketDurum == "TUM") {
                            anketList.add(tmpBilgiler)
                        }
                        btQuery.Next()
                    }
                }
                btQuery.Close()
            }
            // With no kept rows, the "no record" text replaces the list. The old adapter stays set
            // but the list is hidden.
            if (anketList.size > 0) {
                findViewById<TextView>(R.id.tvKayitBulunamadi2).setVisibility(TextView.GONE)
                findViewById<ListView>(R.id.lvCariHareket).setVisibility(ListView.VISIBLE)
                anketAdapter = DenetciAnkerAdapter(appContext as Activity, anketList)
                findViewById<ListView>(R.id.lvCariHareket).setAdapter(anketAdapter)
            } else {
                findViewById<TextView>(R.id.tvKayitBulunamadi2).setVisibility(TextView.VISIBLE)
                findViewById<ListView>(R.id.lvCariHareket).setVisibility(ListView.GONE)
            }
        }
    }

    /**
     * Checks that every question has an answer; if all do, writes each answer as an update or an
     * insert and then reloads the list. Otherwise it shows the numbers of the unanswered
     * questions.
     */
    fun AnketKaydet() {
        ProgressStart("Lütfen Bekleyiniz...")
        var bosCevap = false
        var bosSorular = ""
        kotlin.concurrent.thread(start = true) {
            Thread.sleep(500)
            val OtoIdAlmaQuery = BtQuery()
            OtoIdAlmaQuery.setBtUseWebServis(true)
            // An answer counts as empty when it is still the placeholder added in
            // SoruListesiOlustur, or shorter than 2 characters. Numbers are 1-based: if rows 0 and
            // 3 are empty, bosSorular is "1\n4\n".
            for (i in 0..metinList.size - 1) {
                if (metinList.get(i).soruCevap == "Cevap Seçiniz" || metinList.get(i).soruCevap.length<2) {
                    bosCevap = true
                    bosSorular += (i + 1).toString() + "\n"
                }
            }
            if (!bosCevap) {
                for (i in 0..metinList.size - 1) {
                    ProgressTextChange("Lütfen Bekleyiniz... " + i + "/" + metinList.size)
                    // An existing answer row is found by cevapRec. Only this lookup waits for the
                    // service; the UPDATE and INSERT queries below are opened without polling.
                    OtoIdAlmaQuery.getSQL().setText("SELECT REC_NO FROM ZZ_TBLANKETCEVAPHR  WHERE REC_NO = '" + metinList.get(i).cevapRec + "'")
                    OtoIdAlmaQuery.Open()
                    while (!OtoIdAlmaQuery.getServiceCheck()) {
                        Thread.sleep(50)
                    }
                    if (OtoIdAlmaQuery.Found()) {
                        val UPquery = BtQuery()
                        UPquery.setBtUseWebServis(true)
                        // Single quotes in the answer are doubled so they stay inside the SQL
                        // string literal.
                        UPquery.getSQL().setText("UPDATE ZZ_TBLANKETCEVAPHR SET SORU_CEVAP = '" + metinList.get(i).soruCevap.replace("'", "''") + "', REC_UPDATE = GETDATE() WHERE REC_NO = '" + metinList.get(i).cevapRec + "'")
                        UPquery.Open()
                    } else {
                        // After the check above, every answer here has at least 2 characters, so
                        // this branch always inserts. It then sets ONAY to 0 on the assignment row
                        // named by atamaRec.
                        if (metinList.get(i).soruCevap.length > 0) {
                            val INquery = BtQuery()
                            INquery.setBtUseWebServis(true)
                            val INqueryGonder = "INSERT INTO ZZ_TBLANKETCEVAPHR VALUES (GETDATE(),'" + appInfo.getAppUserName() + "','" + appInfo.getAppUserID() + "',GETDATE(),'','','R','','" + appInfo.getVersiyon() + "','" + metinList.get(i).soruRec + "','" + metinList.get(i).soruCevap.replace("'", "''") + "','" + metinList.get(i).atamaRec + "')"
                            INquery.getSQL().setText(INqueryGonder)
                            INquery.Open()
                            val UPquery = BtQuery()
                            UPquery.setBtUseWebServis(true)
                            UPquery.getSQL().setText("UPDATE ZZ_TBLANKETATAMA  SET ONAY = 0 WHERE REC_NO =" + metinList.get(i).atamaRec + " ")
                            UPquery.Open()
                        }
                    }
                }
            }
            ProgressStop()
            // On success the screen goes back to the list tab with the question header hidden,
            // then the unfiltered-customer list is reloaded on this worker thread.
            if (!bosCevap) {
                runOnUiThread {
                    findViewById<TabHost>(R.id.tabHostBS).setCurrentTab(1)
                    findViewById<TextView>(R.id.tvAnketCariBaslik).setVisibility(View.GONE)
                    findViewById<TabHost>(R.id.tabHostBS).getCurrentTabView().setVisibility(View.INVISIBLE)
                    findViewById<TabHost>(R.id.tabHostBS).setCurrentTab(0)
                    seciliTab = 0
                }
                AnketGetir("")
            } else if (bosCevap) {
                runOnUiThread {
                    // The last character of bosSorular is dropped so the message does not end with
                    // a newline.
                    BtMes("Cevaplanmamış Sorular Bulunmaktadır.\nLütfen Tüm Soruları Cevapladığınızdan Emin Olunuz.\n\nBoş Bırakılmış Sorular\n" + bosSorular.substring(0, bosSorular.length - 1), null, null, object : BtMesEventListener {
                        override fun BtMesTamamClick() {
                            ProgressStop()
                        }
                    });
                }
            }
        }
    }

    /**
     * Loads the mode '2' rows for one assignment and customer on a worker thread, then rebuilds
     * metinList and a new MetinSoruAdapter on the UI thread.
     */
    fun SoruListesiOlustur(atamaKoduRecid: String, cariKoduRecid: String) {
        kotlin.concurrent.thread(start = true) {
        val btQuery = BtQuery()
        // cariKoduRecid goes in without quotes and atamaKoduRecid goes in quoted, in the order the
        // procedure call here expects.
        btQuery.getSQL().setText("EXEC ZZ_Proc_PlasiyerAnket '2'," + cariKoduRecid + ",'" + atamaKoduRecid + "','',''")
        btQuery.setBtUseWebServis(true)
        btQuery.Open()
        while (!btQuery.getServiceCheck()) {
            Thread.sleep(50)
        }
        runOnUiThread {
        metinList.clear()
        if (btQuery.Found()) {
            btQuery.First()
            for (i in 0 until btQuery.RecordCount()) {
                val tmpBilgiler = MetinBilgileri()
                tmpBilgiler.sira = btQuery.FieldByName("SIRA").AsString()
                tmpBilgiler.metinAciklama = btQuery.FieldByName("SORU_ACIKLAMA").AsString()
                tmpBilgiler.soruSekli = btQuery.FieldByName("CEVAP_TIPI").AsString()
                // Both option strings start with the placeholder "Cevap Seçiniz;", so it is the
                // first option; AnketKaydet treats that exact text as an unanswered question.
                tmpBilgiler.ozelTanim = "Cevap Seçiniz;" + btQuery.FieldByName("CEVAP_SECENEK").AsString()
                tmpBilgiler.soruComboItems = "Cevap Seçiniz;" + btQuery.FieldByName("ITEMS").AsString()
                tmpBilgiler.soruCevap = btQuery.FieldByName("SORU_CEVAP").AsString()
                tmpBilgiler.cevapRec = btQuery.FieldByName("CEVAP_KODU_RECID").AsString()
                tmpBilgiler.atamaRec = btQuery.FieldByName("ATAMA_KODU_RECID").AsString()
                tmpBilgiler.soruRec = btQuery.FieldByName("SORU_KODU_RECID").AsString()
                metinList.add(tmpBilgiler)
                print("A" + metinList)
                btQuery.Next()
            }
        }
        // A new adapter is set even when no rows came back, so the questions from an earlier row
        // are not left on screen.
        metinAdapter = MetinSoruAdapter(appContext as Activity, metinList)
        findViewById<ListView>(R.id.lvSorular).setAdapter(metinAdapter)
        }
        }
    }

    /**
     * On the list tab Back closes the activity. From the question tab it goes back to the list and
     * hides the question header again, using the same tab sequence as onCreate.
     */
    override fun onBackPressed() {
        if (seciliTab == 0) {
            finish()
        }
        if (seciliTab != 0) {

            //Tabları Manuel Olarak  Sifirlama Islemi
            findViewById<TabHost>(R.id.tabHostBS).setCurrentTab(0)
            findViewById<TabHost>(R.id.tabHostBS).setCurrentTab(1)
            findViewById<TabHost>(R.id.tabHostBS).getCurrentTabView().setVisibility(View.INVISIBLE)
            findViewById<TabHost>(R.id.tabHostBS).setCurrentTab(0)
            seciliTab = 0
        }
    }
}
