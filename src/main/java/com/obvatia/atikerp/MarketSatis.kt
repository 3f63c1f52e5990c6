/*
 * Runs a market sale screen. The user picks a customer and a salesperson, then browses stock
 * groups or searches by code or barcode, and enters each line in a dialog. Lines are kept in the
 * local table TBLMOBMARKETHR. MarketFaturaAktarim later sends them one by one through
 * PrgProc_Mob2Pratik and deletes each row the server accepts. onCreate builds the tabs and the
 * group list, then calls TableCreate, VerenCariDoldur and MarketSatisParametreOku in that order.
 * StokEkle and GcmikGuncelle write the local table, and KalemListe refreshes the line view. For
 * printing, YazdirDizayn builds the receipt text, yazdir lets the user choose a paired Bluetooth
 * device, and yaz prints to it on a worker thread.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TabHost
import android.widget.TextView

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.Libs.*
import com.obvatia.atikerp.adapters.HizliFaturaAdapter
import com.obvatia.atikerp.adapters.HizliFaturaEventListener
import com.obvatia.atikerp.adapters.HizliFaturaGrup
import com.obvatia.atikerp.adapters.HizliFaturaGrupAdapter
import com.obvatia.atikerp.adapters.HizliFaturaKalem
import com.obvatia.atikerp.adapters.HizliFaturaKalemAdapter
import com.obvatia.atikerp.adapters.HizliFaturaStok
import com.obvatia.bitekmobil.*
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.zebra.sdk.comm.ConnectionException
import com.zebra.sdk.graphics.internal.ZebraImageAndroid
import com.zebra.sdk.printer.PrinterLanguage
import com.zebra.sdk.printer.ZebraPrinter
import com.zebra.sdk.printer.ZebraPrinterFactory

import java.math.BigDecimal
import java.util.ArrayList
import java.util.HashMap
import java.util.UUID

/**
 * Holds one sale in progress on top of BtAltForm. The fields below carry state between group
 * browsing, the line dialog, the local table and printing. After a successful print, yaz finishes
 * this instance and starts a fresh one, so this state is reset only by that restart.
 */
class MarketSatis : BtAltForm() {
    /**
     * These view fields are bound only inside KalemGiris, to the views of the dialog it has just
     * inflated. Each new dialog rebinds them. Reading any of them before the first KalemGiris call
     * throws UninitializedPropertyAccessException.
     */
    lateinit var PnlKalem: BtPanel
    lateinit var EVRAK_NO: BtEdit
    lateinit var STOK_KODU: BtEdit
    lateinit var STOK_ADI: BtEdit
    lateinit var GCMIK: BtEdit
    lateinit var KDV_ORANI: BtEdit
    lateinit var STOK_BF: BtEdit
    lateinit var ISK_TIP1: BtComboBox
    lateinit var ISK_TIP2: BtComboBox
    lateinit var ISK_TIP3: BtComboBox
    lateinit var ISK_TIP4: BtComboBox
    lateinit var SATRISK1: BtEdit
    lateinit var SATRISK2: BtEdit
    lateinit var SATRISK3: BtEdit
    lateinit var SATRISK4: BtEdit
    lateinit var TUTAR: BtEdit
    lateinit var STOK_NF: BtEdit
    lateinit var CARIHR_REC_NO: BtEdit
    lateinit var REC_NO: BtEdit
    lateinit var STOK_UYGULANAN_ISKONTO: BtEdit
    lateinit var SATIR_ARA_TUTAR: BtEdit
    lateinit var SATIR_KDV_TUTAR: BtEdit
    lateinit var SATIR_TOPLAM: BtEdit
    lateinit var GENEL_TOPLAM: BtEdit
    lateinit var BELGE_TIPI: BtComboBox
    lateinit var GCKOD: BtComboBox
    lateinit var TUTAR_L: BtLabel

    /**
     * grupAdapter shows the full grupListe. tempGrupAdapter shows the filtered tempGrupListe that
     * StokAra builds.
     */
    private var grupAdapter: HizliFaturaGrupAdapter? = null
    private var tempGrupAdapter: HizliFaturaGrupAdapter? = null
    /**
     * stokAdapter is rebuilt by StokAdapter over stokListe, and its click listener is attached
     * there.
     */
    private var stokAdapter: HizliFaturaAdapter? = null
    var kalemAdapter:HizliFaturaKalemAdapter? = null

    /**
     * onGrup is true while the grid shows groups and false while it shows stocks. onGrupTemp is
     * set to true when StokAra shows a filtered group list.
     */
    var onGrup: Boolean = false
    var onGrupTemp: Boolean = false

    /**
     * StokEkle writes these current values into each new row of the local table. stokMiktar,
     * stokBf and stokTutar are converted to Float at insert time.
     */
    var stokKoduRecId: Int = 0
    var stokMiktar: Double = 0.0
    var stokTutar: Double = 0.0
    var stokBf: Double = 0.0
    var stokBakiye: Double = 0.0

    /**
     * Both strings are pipe-joined lists built in parallel by DepoDoldur, each entry prefixed by
     * "|". For example, two warehouses give "|Main|Shop" and "|1|2", where display name and code
     * share the same position.
     */
    private var comboVerenDepoItem = ""
    private var comboVerenDepoEx = ""
    /**
     * Holds the warehouse codes the user may use in this branch, as read from TBLMOBKULYETKI.
     * DepoDoldur normalises the text to a comma list.
     */
    private var kullaniciAcikDepolar: String? = ""

    /**
     * belgeNo and belgeTarihi are filled by YazdirDizayn. verenCariKodu empty means no customer is
     * chosen, and the tab gate in onCreate then keeps the user on tab 0.
     */
    var işlemTipi = ""
    var plasiyerKodu = ""
    var belgeNo = ""
    var evrakNo = ""
    var verenCariKodu = ""
    var belgeTarihi = ""
    private var cariAdi = ""
    /**
     * Set to a new random UUID at the start of each MarketFaturaAktarim. It is printed on the
     * receipt and encoded as the QR image in yaz.
     */
    private var ettnNo = ""
    /**
     * Receives the formatted line block of the receipt, which YazdirDizayn rebuilds for each
     * document.
     */
    private var yaziciStoklar = ""
    /**
     * These prefill the line dialog when KalemGiris is called with kalemMi true, which edits an
     * existing line.
     */
    var kalemListStokKodu = ""
    var kalemListStokFiyat = ""
    var kalemListStokTutar = ""
    var kalemListStokGcmik = ""

    /**
     * The tab listener refuses tab 2 while this list is empty and sends the user back to tab 1.
     */
    var kalemVeriler = ArrayList<HizliFaturaKalem>()

    /**
     * Holds the groups that have at least one stock in TBLSTOKSB, ordered by KOD_SIRA_NO. An extra
     * DIGER group is appended when some stocks have no reference code.
     */
    var grupListe = ArrayList<HizliFaturaGrup>()
    val tempGrupListe = ArrayList<HizliFaturaGrup>()
    private var stokListe = ArrayList<HizliFaturaStok>()
    /**
     * Stocks cached per group and keyed by the group's aciklama, not its kod. StokListe reads it
     * when offline, and GetStokTotal and GetStokTotalBarkod search across all of its lists.
     */
    var stokListeTotal = HashMap<String, ArrayList<HizliFaturaStok>>()
    /**
     * Names the TBLSTOKSB column used for grouping. It is spliced into SQL as a column name, and
     * GetReferansTablo maps it to the matching lookup table.
     */
    var referansKodu = ""
    private var referansTablo = ""
    private var onlineAktarimMi = true
    /**
     * KalemGiris fills this from the EKSI_BAKIYEDEISLEM parameter each time the dialog opens.
     */
    var eksiBakiyeIslem = ""

    /**
     * Builds the UI first and loads the groups from the local database. The last three calls run
     * after all listeners are wired, and each of them blocks the UI thread while polling web
     * queries.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_market_satis)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        title = "Market Satış "
        findViewById<TabHost>(R.id.tabHostMarket).setup()
        // Falls back to GRUP_KODU and TBLSTOKGRUP when the configured lookup table is missing
        // locally, so the group query below always names an existing table.
        referansKodu = GetReferansKodu()
        referansTablo = GetReferansTablo(referansKodu)



        if(!TabloLokalKontrol(referansTablo)) {
            referansKodu = "GRUP_KODU"
            referansTablo = "TBLSTOKGRUP"
        }
        // Creates three tabs over the layout sections UstBilgi, StokListesi and KalemListesi, at
        // indexes 0, 1 and 2. The tab listener further down relies on these indexes.
        var tabSpec: TabHost.TabSpec = findViewById<TabHost>(R.id.tabHostMarket).newTabSpec("Bilgiler")

        tabSpec.setContent(R.id.UstBilgi)
        tabSpec.setIndicator("Bilgiler")

        findViewById<TabHost>(R.id.tabHostMarket).addTab(tabSpec)

        tabSpec = findViewById<TabHost>(R.id.tabHostMarket).newTabSpec("Ürünler")

        tabSpec.setContent(R.id.StokListesi)
        tabSpec.setIndicator("Ürünler")

        findViewById<TabHost>(R.id.tabHostMarket).addTab(tabSpec)

        tabSpec = findViewById<TabHost>(R.id.tabHostMarket).newTabSpec("Kalem Listesi")

        tabSpec.setContent(R.id.KalemListesi)
        tabSpec.setIndicator("Kalem Listesi")

        findViewById<TabHost>(R.id.tabHostMarket).addTab(tabSpec)

        // Makes tabs 1 and 2 current in turn to hide their content views, then returns to tab 0.
        // The listener below is not yet registered at this point, so these switches are not gated.
        findViewById<TabHost>(R.id.tabHostMarket).setCurrentTab(1)
        findViewById<TabHost>(R.id.tabHostMarket).currentView!!.visibility = View.INVISIBLE
        findViewById<TabHost>(R.id.tabHostMarket).setCurrentTab(2)
        findViewById<TabHost>(R.id.tabHostMarket).currentView!!.visibility = View.INVISIBLE
        findViewById<TabHost>(R.id.tabHostMarket).setCurrentTab(0)

        // Toggles between the group label and the code or barcode entry row, and focuses the entry
        // field when it is shown.
        findViewById<ImageButton>(R.id.BtnKatagoriBarkod).setOnClickListener {
            var isActive = findViewById<TextView>(R.id.GRUP_KODU).visibility
            if (isActive == View.VISIBLE) {
                findViewById<TextView>(R.id.GRUP_KODU).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llStokKoduBarkod).visibility = View.VISIBLE

                findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Focus()
            } else {
                findViewById<TextView>(R.id.GRUP_KODU).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llStokKoduBarkod).visibility = View.GONE
            }
        }

        // Sql Ref Kontrol
        if (true) {

            // Groups come ordered by KOD_SIRA_NO, with null treated as 0. For each group a second
            // local query counts its stocks, and only groups with at least one stock are kept.
            // Single quotes in the code are doubled inside the SQL literal.
            var queryKullanici = SQLQuery("SELECT ACIKLAMA, KOD, IFNULL(KOD_SIRA_NO, 0) AS KOD_SIRA_NO FROM " + referansTablo + " ORDER BY IFNULL(KOD_SIRA_NO, 0)")
            if (queryKullanici.Found()) {
                if (queryKullanici.Found()) {
                    queryKullanici.First()
                    var count = queryKullanici.RecordCount()

                    for (i in 0 until count) {
                        var obj = HizliFaturaGrup()
                        obj.kod = queryKullanici.FieldByName("KOD").AsString()
                        obj.aciklama = queryKullanici.FieldByName("ACIKLAMA").AsString()
                        obj.kodSiraNo = queryKullanici.FieldByName("KOD_SIRA_NO").AsInteger()

                        var queryStoklar = BtQuery()
                        queryStoklar.SQL.text = "SELECT * FROM TBLSTOKSB WHERE IFNULL(" + referansKodu + ", '') = '" + obj.kod.replace("'", "''") + "'"
                        queryStoklar.Open()

                        if (queryStoklar.RecordCount() > 0) {
                            grupListe.add(obj)
                        }

                        queryKullanici.Next()
                    }
                }
            }

            // Stocks whose reference column is null or empty are gathered under a synthetic DIGER
            // group with kodSiraNo -1. It is appended after the ordered groups, and StokListe
            // turns it back into an empty code for the server.
            queryKullanici = SQLQuery("SELECT STOK_KODU FROM TBLSTOKSB WHERE IFNULL(" + referansKodu + ", '') = '' ")

            if (queryKullanici.Found() && queryKullanici.RecordCount() > 0) {
                var obj = HizliFaturaGrup()
                obj.kod = "DIGER"
                obj.aciklama = "Diğer"
                obj.kodSiraNo = -1

                grupListe.add(obj)
            }
        }

        // The salesperson is required only when genelPrm.rec_PLASIYER_UYGULAMASI is 'E'. The
        // customer is always required, and only then does the button open the stock tab.
        findViewById<Button>(R.id.btnMarketUrunler).setOnClickListener {
            if (genelPrm!!.rec_PLASIYER_UYGULAMASI == 'E' && plasiyerKodu == "") {
                ToastMessage("Plasiyer Seçiniz...")
            } else {
                if (verenCariKodu == "") {
                    ToastMessage("Cari Seçiniz")
                } else {
                    findViewById<TabHost>(R.id.tabHostMarket).setCurrentTab(1)
                }


            }

        }
        // Repeats the same salesperson and customer checks for any switch away from tab 0. Calling
        // setCurrentTab(0) inside the listener re-enters it with tab 0 and takes the else branch.
        // Tab 2 is also refused while kalemVeriler is empty.
        findViewById<TabHost>(R.id.tabHostMarket).setOnTabChangedListener {
            if (findViewById<TabHost>(R.id.tabHostMarket).currentTab != 0) {
                if (genelPrm!!.rec_PLASIYER_UYGULAMASI == 'E' && plasiyerKodu == "") {
                    ToastMessage("Plasiyer Seçiniz...")
                    findViewById<TabHost>(R.id.tabHostMarket).setCurrentTab(0)
                } else {
                    if (verenCariKodu == "") {
                        ToastMessage("Cari Seçiniz")
                        findViewById<TabHost>(R.id.tabHostMarket).setCurrentTab(0)
                    } else {
                        if (findViewById<TabHost>(R.id.tabHostMarket).currentTab == 2) {
                            if (kalemVeriler.size == 0) {
                                findViewById<TabHost>(R.id.tabHostMarket).setCurrentTab(1)
                                ToastMessage("Lütfen Kalem Girişi Yapınız...")
                            }
                        }
                    }
                }
            } else {
                if (true) {
                    var query = BtQuery()
                    query.SQL.text = "SELECT * FROM TBLMOBMARKETHR "
                    query.Open()

                    query.Found()
                }
            }
        }


        // Handles only Enter on ACTION_UP. It hides the keyboard and searches with the field's
        // text. Enter on ACTION_DOWN and every other key return false so the field handles them
        // normally.
        findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event!!.getAction() == KeyEvent.ACTION_UP) {
                        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                        StokAra(findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).BtDataText())

                        return true
                    }
                }

                return false
            }

        })


        // The complete and cancel actions are handled by listener classes that receive this
        // activity.
        findViewById<Button>(R.id.btnMarketBelgeTamamla).setOnClickListener(MarketFaturaClickListener(this))
        findViewById<Button>(R.id.btnMarketBelgeIptal).setOnClickListener(MarketDeleteClickListener(this))

        val oActivity = appContext as Activity

        grupAdapter = HizliFaturaGrupAdapter(oActivity, grupListe)

        // Groups use 121 dp columns and stocks use 176 dp, as set in StokAdapter. The grid starts
        // on the groups, so onGrup is set to true.
        findViewById<GridView>(R.id.GrdMarketStoklar).setColumnWidth(DpToPx(121f))
        findViewById<GridView>(R.id.GrdMarketStoklar).setAdapter(grupAdapter)
        onGrup = true


        findViewById<GridView>(R.id.GrdMarketStoklar).setOnItemClickListener(MarketSatisItemClickListener(this))

        // Resets the grid to the full group list. StokAra also calls performClick on this label
        // after opening the line dialog, to bring the grid back to groups.
        findViewById<TextView>(R.id.GRUP_KODU).setOnClickListener {

            findViewById<TextView>(R.id.GRUP_KODU).setText("Tüm Gruplar")

            findViewById<GridView>(R.id.GrdMarketStoklar).setColumnWidth(DpToPx(121f))
            findViewById<GridView>(R.id.GrdMarketStoklar).setAdapter(grupAdapter)
            onGrup = true
        }

        // Both search buttons open CariRehberList with a different gonderilenSinif value and start
        // a waiting thread for the result.
        findViewById<Button>(R.id.btnMarketCariAra).setOnClickListener {

            FormCariDoldur()
        }

        findViewById<Button>(R.id.btnMarketPlasiyerAra).setOnClickListener {
            FormPlasiyerDoldur()
        }

        // TableCreate may ask whether to resume unsent rows. VerenCariDoldur then loads the branch
        // customer, and the parameter read shows or hides the salesperson and warehouse sections.
        TableCreate()
        VerenCariDoldur()
        MarketSatisParametreOku()
    }

    /**
     * Reads PLASIYER_UYGULAMASI and DEPO_UYGULAMASI for the current branch through PrgProc-style
     * parameter function calls. It polls serviceCheck every 50 ms on the calling thread until each
     * query finishes. When a parameter row is missing, the section keeps its layout visibility.
     */
    private fun MarketSatisParametreOku() {
        // Plasiyer
        var query = BtQuery()
        query.btUseWebServis = true
        query.SQL.text = "SELECT VALUE_STR FROM dbo.PrgFn_ProgParamOku(1,'GENEL'," + appInfo.appSube_Kodu + ") WHERE PARAM = 'PLASIYER_UYGULAMASI'"
        query.Open()
        while (!query.serviceCheck) {
            Thread.sleep(50)
        }

        if (query.Found()) {
            var plasiyerUygulamasi = query.FieldByName("VALUE_STR").AsString()
            if (plasiyerUygulamasi == "E") {
                findViewById<RelativeLayout>(R.id.RlPlasiyer).visibility = View.VISIBLE

                if (true) {
                    var queryPlasiyer = BtQuery()
                    // Looks up the salesperson linked to the logged-in user in the local table. If
                    // one is found, it fixes plasiyerKodu, stores the code under
                    // KULLANICI_PLASIYER and disables the search button. If none is found,
                    // plasiyerKodu stays empty and the tab gate waits for a manual choice.
                    queryPlasiyer.SQL.text = "SELECT PLASIYER_KODU,PLASIYER_ADI FROM TBLPLASIYERSB WHERE PROGRAM_KULLANICI_NO = " + appInfo.appUserID
                    queryPlasiyer.Open()

                    if (queryPlasiyer.Found()) {
                        plasiyerKodu = queryPlasiyer.FieldByName("PLASIYER_KODU").AsString()

                        findViewById<EditText>(R.id.PLASIYER_KODU).setText(queryPlasiyer.FieldByName("PLASIYER_ADI").AsString())
                        VeriKaydetString(queryPlasiyer.FieldByName("PLASIYER_KODU").AsString(), "KULLANICI_PLASIYER")
                        findViewById<Button>(R.id.btnMarketPlasiyerAra).setEnabled(false)
                    }
                }
            } else {
                findViewById<RelativeLayout>(R.id.RlPlasiyer).visibility = View.GONE
            }
        }
        // Depo
        query = BtQuery()
        query.btUseWebServis = true
        query.SQL.text = "SELECT VALUE_STR FROM dbo.PrgFn_ProgParamOku(1,'GENEL'," + appInfo.appSube_Kodu + ") WHERE PARAM = 'DEPO_UYGULAMASI'"
        query.Open()
        while (!query.serviceCheck) {
            Thread.sleep(50)
        }

        if (query.Found()) {
            var depoUygulamasi = query.FieldByName("VALUE_STR").AsString()
            if (depoUygulamasi == "E") {
                findViewById<RelativeLayout>(R.id.RlDepo).visibility = View.VISIBLE
                DepoDoldur()
            } else {
                findViewById<RelativeLayout>(R.id.RlDepo).visibility = View.GONE
            }
        }
    }

    /**
     * Fills the warehouse combo from the user's allowed list. If none of those codes exist in the
     * branch, it falls back to every warehouse of the branch. The first name returned becomes the
     * selection.
     */
    private fun DepoDoldur() {
        comboVerenDepoItem = ""
        comboVerenDepoEx = ""
        var aktifSecili = ""
        kullaniciAcikDepolar = ""
        // Açık bulunduğu depo
        if (true) {

            var queryDepo = BtQuery()
            queryDepo.SQL.text = "SELECT VALUE_STR FROM TBLMOBKULYETKI WHERE KULLANICI_NO = " + appInfo.appUserID + " AND PARAM = 'ACIK_DEPOLAR' AND SUBE_KODU = " + appInfo.appSube_Kodu
            queryDepo.Open()
            if (queryDepo.Found()) {
                kullaniciAcikDepolar = queryDepo.FieldByName("VALUE_STR").AsString()
            }
        }
        // Normalises the stored list before it is used as an IN list, for example "(1;2)" becomes
        // "1,2". The list is spliced into the SQL unquoted.
        kullaniciAcikDepolar = kullaniciAcikDepolar!!.replace("(", "")
        kullaniciAcikDepolar = kullaniciAcikDepolar!!.replace(")", "")
        kullaniciAcikDepolar = kullaniciAcikDepolar!!.replace(";", ",")
        val strArr = BtDelimitter(kullaniciAcikDepolar!!, ',')
        // The combo is locked when the split gives exactly one entry, so the user cannot leave the
        // only allowed warehouse.
        if (strArr.size == 1) {
            findViewById<BtComboBox>(R.id.DEPO).isEnabled = false
        } else {
            findViewById<BtComboBox>(R.id.DEPO).isEnabled = true
        }

        var query = BtQuery()
        query.SQL.text = "SELECT DEPO_KODU, DEPO_ADI  FROM TBLSTOKDEPOSB WHERE  DEPO_KODU IN (" + kullaniciAcikDepolar + ") AND SUBE_KODU = '" + appInfo.appSube_Kodu + "'"
        query.Open()
        if (query.Found()) {
            if (query.Found()) {
                query.First()
                val vRecordCount = query.RecordCount()
                // aktifSecili captures only the first row's name. Each row appends its name and
                // code at the same position of the two strings.
                for (i in 0 until vRecordCount) {
                    if (aktifSecili == "") {
                        aktifSecili = query.FieldByName("DEPO_ADI").AsString()
                    }
                    comboVerenDepoItem = comboVerenDepoItem + "|" + query.FieldByName("DEPO_ADI").AsString()
                    comboVerenDepoEx = comboVerenDepoEx + "|" + query.FieldByName("DEPO_KODU").AsString()
                    query.Next()
                }
            }
            query.Close()
        } else {


            // Fallback used when the allowed-list query returns nothing: it loads all warehouses
            // of the current branch.
            var query = BtQuery()
            query.SQL.text = "SELECT DEPO_KODU, DEPO_ADI  FROM TBLSTOKDEPOSB WHERE  SUBE_KODU = '" + appInfo.appSube_Kodu + "'"
            query.Open()
            if (query.Found()) {
                if (query.Found()) {
                    query.First()
                    val vRecordCount = query.RecordCount()
                    for (i in 0 until vRecordCount) {
                        if (aktifSecili == "") {
                            aktifSecili = query.FieldByName("DEPO_ADI").AsString()
                        }
                        comboVerenDepoItem = comboVerenDepoItem + "|" + query.FieldByName("DEPO_ADI").AsString()
                        comboVerenDepoEx = comboVerenDepoEx + "|" + query.FieldByName("DEPO_KODU").AsString()
                        query.Next()
                    }
                }
                query.Close()
            }
        }
        // Veren Depo
        findViewById<BtComboBox>(R.id.DEPO).setItems(comboVerenDepoItem)
        findViewById<BtComboBox>(R.id.DEPO).setExItems(comboVerenDepoEx)
        findViewById<BtComboBox>(R.id.DEPO).SetSelection(aktifSecili)
    }

    /**
     * Builds the confirmation text shown before transfer: the customer, then one line per local
     * row. Each line holds the stock name cut to 22 characters, an arrow, and the quantity
     * left-padded to width 6. Each row costs one blocking web query through OnlineStokAdi2.
     */
    fun MarketFaturaAktarımSoru(): String {
        var s = ""

        s = "Cari : " + findViewById<EditText>(R.id.CARI).text + "\n\n" + "Stoklar" + "\n\n"

        var query = BtQuery()
        query.SQL.text = "SELECT STOK_KODU_RECID,GCMIK FROM TBLMOBMARKETHR  "
        query.Open()
        if (query.Found()) {
            if (query.Found()) {
                query.First()
                val vRecordCount = query.RecordCount()
                for (i in 0 until vRecordCount) {
                    s += "" + SonunaEkle(OnlineStokAdi2(query.FieldByName("STOK_KODU_RECID").AsString()), 22, ' ').substring(0, 22) + " -> " + BasinaEkle(BtFloatToStrOnd(query.FieldByName("GCMIK").AsFloat().toString()), 6, ' ') + "\n"
                    query.Next()
                }
            }
        }

        s += "\n\n" + "Stok Ve Miktarlarını Onaylıyor Musunuz?"

        return s
    }

    /**
     * The nine columns define the positional order that the INSERT in StokEkle follows. Adding or
     * reordering a column here requires the same change there.
     */
    private fun TableCreate() {
        var query = BtQuery()
        query.SQL.text = "CREATE TABLE IF NOT EXISTS TBLMOBMARKETHR(\n "
        query.SQL.Add(" SUBE_KODU INT")
        query.SQL.Add(" ,DEPO_KODU INT")
        query.SQL.Add(" ,STOK_KODU_RECID INT")
        query.SQL.Add(" ,BELGE_LIST_NO INT")
        query.SQL.Add(" ,GCMIK FLOAT")
        query.SQL.Add(" ,CARI_KODU_RECID INT")
        query.SQL.Add(" ,CARI_ADI TEXT")
        query.SQL.Add(" ,STOK_BF FLOAT")
        query.SQL.Add(" ,TUTAR FLOAT")
        query.SQL.Add(")")
        query.ExecSQL()

        query = BtQuery()
        query.SQL.text = "SELECT * FROM TBLMOBMARKETHR "
        query.Open()

        // Any row left from an earlier session triggers a question: continue the document or start
        // a new one. TableCreateBtMesListener handles the answer.
        if (query.Found()) {
            val btMesListener = TableCreateBtMesListener(this)
            Sor("Belge Kontrol", "Aktarılmamış Belgeler Bulundu. \nBelgeye Devam Edilsin (Evet)\nYeni Belge Girişi (Hayır)", mListener = btMesListener)
        }
    }

    /**
     * Runs on a worker thread with a progress dialog. The first row calls PrgProc_Mob2Pratik in
     * mode 1 with NULL to obtain SONUC. Every row, the first included, is then sent in mode 2 with
     * that SONUC. A row is deleted locally only when the reply is "OK".
     */
    fun MarketFaturaAktarim() {
        ProgressStart("Aktarım Gerçekleşiyor...")

        Thread(Runnable {

            var oUUID = UUID.randomUUID()
            ettnNo = oUUID.toString()

            var query = BtQuery()
            query.SQL.text = "SELECT * FROM TBLMOBMARKETHR "
            query.Open()
            if (query.Found()) {
                if (query.Found()) {
                    query.First()
                    val vRecordCount = query.RecordCount()
                    var vMobAktarimSonuc = ""
                    for (i in 0 until vRecordCount) {

                        val vSubeKodu = appInfo.appSube_Kodu
                        val vDepoKodu = query.FieldByName("DEPO_KODU").AsInteger()
                        val vStokKodu = query.FieldByName("STOK_KODU_RECID").AsInteger()
                        val vBelgeListeNo = query.FieldByName("BELGE_LIST_NO").AsInteger()
                        val vBelgeMiktari = query.FieldByName("GCMIK").AsFloat()
                        val vPlasiyerKodu = plasiyerKodu
                        val vAlanDepo = query.FieldByName("ALAN_DEPO").AsInteger()
                        val vCariKodu = query.FieldByName("CARI_KODU_RECID").AsInteger()
                        val vStokBf = query.FieldByName("STOK_BF").AsFloat()



                        // Mode 1 runs only while no SONUC has been obtained. If it returns no
                        // value, no row is sent in mode 2 and all rows stay in TBLMOBMARKETHR.
                        if (vMobAktarimSonuc == "") {
                            var queryMobAktarima = BtQuery()
                            queryMobAktarima.btUseWebServis = true
                            // The two user arguments are the text "<userID>_AtikERP_<userName>"
                            // followed by the numeric user id. 'R' and the version follow, then
                            // branch, warehouse, stock, quantity, salesperson and customer. NULL
                            // fills the slot where mode 2 passes SONUC unquoted.
                            queryMobAktarima.SQL.text = "DECLARE @SONUC VARCHAR(MAX) " +
                                    "EXEC PrgProc_Mob2Pratik 1, NULL," +
                                    "'" + appInfo.appUserID + "_AtikERP_" + appInfo.appUserName + "', " + appInfo.appUserID + "," +
                                    "NULL," +
                                    "'" + appInfo.appUserID + "_AtikERP_" + appInfo.appUserName + "'," + appInfo.appUserID + "," +
                                    "'R','" + appInfo.versiyon + "'," + vSubeKodu + "," + vDepoKodu + "," +
                                    vStokKodu + "," + vBelgeMiktari + ",'" + vPlasiyerKodu + "'," + vCariKodu + "," +
                                    "NULL," + vStokBf + "," +
                                    "@SONUC OUTPUT" +
                                    "\nSELECT @SONUC AS SONUC"
                            queryMobAktarima.Open()
                            while (!queryMobAktarima.serviceCheck) {
                                Thread.sleep(50)
                            }
                            if (queryMobAktarima.Found()) {
                                vMobAktarimSonuc = queryMobAktarima.FieldByName("SONUC").AsString()
                            }
                        }

                        if (vMobAktarimSonuc != "") {
                            var queryMobAktarima = BtQuery()
                            queryMobAktarima.SQL.text = "DECLARE @SONUC VARCHAR(MAX) " +
                                    "EXEC PrgProc_Mob2Pratik 2, NULL," +
                                    "'" + appInfo.appUserID + "_AtikERP_" + appInfo.appUserName + "'," + appInfo.appUserID + "," +
                                    "NULL," +
                                    "'" + appInfo.appUserID + "_AtikERP_" + appInfo.appUserName + "'," + appInfo.appUserID + "," +
                                    "'R','" + appInfo.versiyon + "'," + vSubeKodu + "," + vDepoKodu + "," +
                                    vStokKodu + "," + vBelgeMiktari + ",'" + vPlasiyerKodu + "'," + vCariKodu + "," +
                                    vMobAktarimSonuc + "," + vStokBf + "," +
                                    "@SONUC OUTPUT" +
                                    "\nSELECT @SONUC AS SONUC"
                            queryMobAktarima.btUseWebServis = true
                            queryMobAktarima.Open()
                            while (!queryMobAktarima.serviceCheck) {
                                Thread.sleep(50)
                            }
                            
                            if (queryMobAktarima.Found() && queryMobAktarima.FieldByName("SONUC").AsString() == "OK") {
                                var queryMobSilme = BtQuery()
                                // BELGE_LIST_NO is unique per row because StokEkle assigns max+1,
                                // so this removes exactly the row just accepted. Rows that were
                                // not accepted remain for a later transfer.
                                queryMobSilme.SQL.text = "DELETE FROM TBLMOBMARKETHR WHERE BELGE_LIST_NO = " + vBelgeListeNo + " "
                                queryMobSilme.Open()
                            }
                        }
                        query.Next()
                    }
                }
            }

            // This flag is stored after the loop whatever number of rows were deleted. The
            // progress dialog is then stopped through appContext.
            VeriKaydetBool(true, "AnlıkAktarım")

            if (appContext != null) {
                (appContext as BtAltForm).PercentProgressStop()
            }
        }).start()
    }

    /**
     * Resolves the branch's own customer code from PRG_VIEW_SUBELER, then replaces it with that
     * customer's REC_NO and shows the name read-only. If the second lookup finds nothing,
     * verenCariKodu keeps the code text and the field stays editable.
     */
    fun VerenCariDoldur() {
        var query = BtQuery()
        query.btUseWebServis = true
        query.SQL.text = "SELECT SUBECARI_KOD FROM [PRG_VIEW_SUBELER] WITH (NOLOCK) WHERE SUBE_KODU = " + appInfo.appSube_Kodu
        query.Open()
        while (!query.serviceCheck) {
            Thread.sleep(50)
        }
        if (query.Found()) {
            verenCariKodu = query.FieldByName("SUBECARI_KOD").AsString()

            var query2 = BtQuery()
            query2.btUseWebServis = true
            query2.SQL.text = "SELECT CARI_ADI,REC_NO FROM TBLCARISB WITH (NOLOCK) WHERE CARI_KODU = '" + verenCariKodu + "'"
            query2.Open()
            while (!query2.serviceCheck) {
                Thread.sleep(50)
            }
            if (query2.Found()) {
                verenCariKodu = query2.FieldByName("REC_NO").AsString()
                findViewById<EditText>(R.id.CARI).setText(query2.FieldByName("CARI_ADI").AsString())
                findViewById<EditText>(R.id.CARI).setEnabled(false)
            }
        }
    }

    /**
     * Opens the customer picker with gonderilenSinif "MarketCari". FormCariDoldurThread, started
     * right after, runs alongside the picker.
     */
    fun FormCariDoldur() {
        // Aranıyor
        val intent = Intent(this@MarketSatis, CariRehberList::class.java)
        intent.putExtra("gonderilenSinif", "MarketCari")
        intent.putExtra("ustCari", "")
        intent.putExtra("ustCariAdi", "")
        startActivity(intent)

        Thread(FormCariDoldurThread(this)).start()
    }

    /**
     * Uses the same picker activity, with "MarketPlasiyer" selecting salesperson mode.
     */
    fun FormPlasiyerDoldur() {
        // Aranıyor
        val intent = Intent(this@MarketSatis, CariRehberList::class.java)
        intent.putExtra("gonderilenSinif", "MarketPlasiyer")
        intent.putExtra("ustCari", "")
        intent.putExtra("ustCariAdi", "")
        startActivity(intent)

        Thread(FormPlasiyerDoldurThread(this)).start()
    }




    /**
     * Loads the stocks of the group at position through PrgProc_MOBMARKETSTOK, passing user,
     * branch, reference column, group code and NULL. DIGER is sent as an empty code. If the app is
     * offline or the server returns nothing, it uses the cached stokListeTotal list and calls
     * StokAdapter directly. Otherwise MarketSatisStokResimLoader takes over on a thread.
     */
    fun StokListe(position: Int) {
        stokListe.clear()
        if (grupListe.isNotEmpty()) {
            onGrup = false
            findViewById<TextView>(R.id.GRUP_KODU).setText(grupListe.get(position).aciklama)

            if (true) {
                var query = BtQuery()
                query.btUseWebServis = true
                if (grupListe.get(position).kod != "DIGER")
                    query.SQL.text = "EXEC PrgProc_MOBMARKETSTOK " + appInfo.appUserID + "," + appInfo.appSube_Kodu + ",'" + referansKodu + "','" + grupListe.get(position).kod + "',NULL"
                else
                    query.SQL.text = "EXEC PrgProc_MOBMARKETSTOK " + appInfo.appUserID + "," + appInfo.appSube_Kodu + ",'" + referansKodu + "','',NULL"

                query.Open()
                while (!query.serviceCheck) {
                    Thread.sleep(50)
                }

                if (query.Found()) {
                    stokListe.clear()

                    if (query.Found()) {
                        query.First()
                        val vRecordCount = query.RecordCount()
                        for (i in 0 until vRecordCount) {
                            // stokAdi and stokKisaAdi both receive STOK_KODU, and the name from
                            // STOK_ADI goes to stokAciklama. The other stock lookups below map the
                            // fields the same way.
                            var stok = HizliFaturaStok()
                            stok.stokAdi  = query.FieldByName("STOK_KODU").AsString()
                            stok.stokKodu = query.FieldByName("STOK_KODU").AsString()
                            stok.barkod = query.FieldByName("BARKOD").AsString()
                            stok.recNo = query.FieldByName("REC_NO").AsInteger()
                            stok.stokKisaAdi = query.FieldByName("STOK_KODU").AsString()
                            stok.stokAciklama = query.FieldByName("STOK_ADI").AsString()
                            stok.fiyat = query.FieldByName("FIYAT").AsFloat()

                            stokListe.add(stok)

                            query.Next()
                        }
                    }
                }
            }

            // The web query above has already run and blocked before this offline check.
            if (getOffline() || stokListe.isEmpty()) {
                findViewById<TextView>(R.id.GRUP_KODU).setText(grupListe.get(position).aciklama)

                // The cache is keyed by the group's aciklama. A missing key yields null, nothing
                // is added, and StokAdapter then shows the empty-list message.
                stokListeTotal[grupListe.get(position).aciklama].apply {
                    this?.forEach {
                        stokListe.add(it)
                    }
                }

                StokAdapter()
            } else {
                Thread(MarketSatisStokResimLoader(this,position)).start()
            }
        }
    }

    /**
     * Returns the first stock in the currently shown list with this code, or null if there is
     * none.
     */
    fun GetStok(stokKodu:String): HizliFaturaStok? {
        return stokListe.find { it.stokKodu == stokKodu }
    }

    /**
     * Reads MARKET_FATURA_REFERANS_KODU from the local parameter table. A missing row or an empty
     * value gives GRUP_KODU.
     */
    fun GetReferansKodu(): String
    {
        var kod = "GRUP_KODU"
        var query = SQLQuery("SELECT IFNULL(VALUE_STR, '') AS VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'MARKET_FATURA_REFERANS_KODU' AND MODUL = 'OZEL_PARAM'")
        if (query.Found() && query.FieldByName("VALUE_STR").AsString().isNotEmpty())
            kod = query.FieldByName("VALUE_STR").AsString()

        return kod
    }

    /**
     * Maps a reference column to its lookup table. For example, "MARKA_KODU" gives
     * "TBLSTOKMARKAKOD". GTIP_KODU and OZEL_KOD1 both map to TBLSTOKOZELKOD1, and any unknown
     * value gives TBLSTOKGRUP.
     */
    fun GetReferansTablo(referansKodu:String) : String
    {
        var tabloAdi = ""
        when (referansKodu) {
            "GRUP_KODU" -> tabloAdi = "TBLSTOKGRUP"
            "SEKTOR_KODU" -> tabloAdi = "TBLSTOKSEKTORKOD"
            "MODEL_KODU" -> tabloAdi = "TBLSTOKMODELKOD"
            "UST_GRUP_KODU" -> tabloAdi = "TBLSTOKUSTGRUP"
            "URETICI_KODU" -> tabloAdi = "TBLSTOKURETICIKOD"
            "MENSE_KODU" -> tabloAdi = "TBLSTOKMENSEKOD"
            "GTIP_KODU" -> tabloAdi = "TBLSTOKOZELKOD1"
            "ALT_GRUP_KODU" -> tabloAdi = "TBLSTOKALTGRUP"
            "RENK_KODU" -> tabloAdi = "TBLSTOKRENKKOD"
            "REYON_KODU" -> tabloAdi = "TBLSTOKREYONKOD"
            "MARKA_KODU" -> tabloAdi = "TBLSTOKMARKAKOD"
            "OZEL_KOD1" -> tabloAdi = "TBLSTOKOZELKOD1"
            "OZEL_KOD2" -> tabloAdi = "TBLSTOKOZELKOD2"
            "OZEL_KOD3" -> tabloAdi = "TBLSTOKOZELKOD3"
            "OZEL_KOD4" -> tabloAdi = "TBLSTOKOZELKOD4"
            "OZEL_KOD5" -> tabloAdi = "TBLSTOKOZELKOD5"
            else -> tabloAdi = "TBLSTOKGRUP"
        }
        return tabloAdi
    }

    /**
     * Scans every cached group in HashMap iteration order and returns the first code match. When a
     * code appears in several groups, which group's object is returned follows that order. The
     * return inside forEach leaves the whole function because forEach is inline.
     */
    fun GetStokTotal(stokKodu:String): HizliFaturaStok? {
        stokListeTotal.keys.forEach { key ->
            val stok = stokListeTotal[key]?.find { stok -> stok.stokKodu == stokKodu }
            if (stok != null) {
                return stok
            }
        }
        return null
    }

    /**
     * Works the same way as GetStokTotal, matching the single barkod stored on each cached stock.
     */
    fun GetStokTotalBarkod(barkod:String): HizliFaturaStok? {
        stokListeTotal.keys.forEach { key ->
            val stok = stokListeTotal[key]?.find { stok -> stok.barkod == barkod }
            if (stok != null) {
                return stok
            }
        }
        return null
    }

    /**
     * Removes duplicate codes and keeps the first occurrence, for example codes [A, B, A] become
     * [A, B]. Each kept item is copied into a new object; the bitmap reference is shared, not
     * copied. An empty result shows a message and returns the grid to the groups. A non-empty
     * result shows the stock grid with a new stokAdapter.
     */
    fun StokAdapter() {
        val vListe = stokListe.distinctBy {
            it.stokKodu
        }
        stokListe.clear()

        vListe.forEach { stok ->
            if (stokListe.find { it.stokKodu == stok.stokKodu } == null) {
                var vStok = HizliFaturaStok()
                vStok.stokKodu = stok.stokKodu
                vStok.stokAdi = stok.stokAdi
                vStok.barkod = stok.barkod
                vStok.recNo = stok.recNo
                vStok.stokKisaAdi = stok.stokKisaAdi
                vStok.stokAciklama = stok.stokAciklama
                vStok.fiyat = stok.fiyat
                vStok.bitmap = stok.bitmap

                stokListe.add(vStok)
            }
        }

        if (vListe.isEmpty()) {
            ToastMessage("Seçilen Depoda Stok Bulunmamaktadır...")

            val oActivity = appContext as Activity

            grupAdapter = HizliFaturaGrupAdapter(oActivity, grupListe)

            findViewById<GridView>(R.id.GrdMarketStoklar).setColumnWidth(DpToPx(121f))
            findViewById<GridView>(R.id.GrdMarketStoklar).setAdapter(grupAdapter)
            onGrup = true
            findViewById<TextView>(R.id.GRUP_KODU).setText("Tüm Gruplar")

            ProgressStop()
        } else {
            val oActivity = appContext as Activity

            stokAdapter = HizliFaturaAdapter(oActivity, stokListe)

            findViewById<GridView>(R.id.GrdMarketStoklar).setColumnWidth(DpToPx(176f))
            findViewById<GridView>(R.id.GrdMarketStoklar).setAdapter(stokAdapter)
            onGrup = false
        }

        // A tap on a stock opens the line dialog for that index of stokListe. When the list is
        // empty this is skipped, and stokAdapter may then still be the adapter from an earlier
        // call.
        stokAdapter?.setHizliFaturaEventListener(object : HizliFaturaEventListener{
            override fun StokClick(index: Int) {
                if (!stokListe.isEmpty()) {
                    KalemGiris(index)
                }
            }
        })
    }

    /**
     * Shows a non-cancelable dialog for one line and rebinds the lateinit view fields to it.
     * kalemMi false takes code and price from stokListe[index]. kalemMi true prefills code,
     * amount, price and quantity from the kalemList* fields. It blocks on web queries for the
     * stock name and the negative-balance parameter before showing.
     */
    fun KalemGiris(index: Int, kalemMi: Boolean = false) {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)

        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.hizli_fatura_kalem, null)
        builder.setView(view)

        val dialog = builder.create()

        PnlKalem = view.findViewById<BtPanel>(R.id.PnlKalem)
        EVRAK_NO = view.findViewById<BtEdit>(R.id.EVRAK_NO)
        STOK_KODU = view.findViewById<BtEdit>(R.id.STOK_KODU)
        STOK_ADI = view.findViewById<BtEdit>(R.id.STOK_ADI)
        GCMIK = view.findViewById<BtEdit>(R.id.GCMIK)
        KDV_ORANI = view.findViewById<BtEdit>(R.id.KDV_ORANI)
        STOK_BF = view.findViewById<BtEdit>(R.id.STOK_BF)
        ISK_TIP1 = view.findViewById<BtComboBox>(R.id.ISK_TIP1)
        ISK_TIP2 = view.findViewById<BtComboBox>(R.id.ISK_TIP2)
        ISK_TIP3 = view.findViewById<BtComboBox>(R.id.ISK_TIP3)
        ISK_TIP4 = view.findViewById<BtComboBox>(R.id.ISK_TIP4)
        SATRISK1 = view.findViewById<BtEdit>(R.id.SATRISK1)
        SATRISK2 = view.findViewById<BtEdit>(R.id.SATRISK2)
        SATRISK3 = view.findViewById<BtEdit>(R.id.SATRISK3)
        SATRISK4 = view.findViewById<BtEdit>(R.id.SATRISK4)
        TUTAR = view.findViewById<BtEdit>(R.id.TUTAR)
        STOK_NF = view.findViewById<BtEdit>(R.id.STOK_NF)
        CARIHR_REC_NO = view.findViewById<BtEdit>(R.id.CARIHR_REC_NO)
        REC_NO = view.findViewById<BtEdit>(R.id.REC_NO)
        STOK_UYGULANAN_ISKONTO = view.findViewById<BtEdit>(R.id.STOK_UYGULANAN_ISKONTO)
        SATIR_ARA_TUTAR = view.findViewById<BtEdit>(R.id.SATIR_ARA_TUTAR)
        SATIR_KDV_TUTAR = view.findViewById<BtEdit>(R.id.SATIR_KDV_TUTAR)
        SATIR_TOPLAM = view.findViewById<BtEdit>(R.id.SATIR_TOPLAM)
        GENEL_TOPLAM = view.findViewById<BtEdit>(R.id.GENEL_TOPLAM)
        BELGE_TIPI = view.findViewById<BtComboBox>(R.id.BELGE_TIPI)
        GCKOD = view.findViewById<BtComboBox>(R.id.GCKOD)
        TUTAR_L = view.findViewById<BtLabel>(R.id.TUTAR_L)

        // Tax and the four discount type and value widgets are hidden. The amount starts cleared,
        // and the label is set to "Tutar".
        view.findViewById<BtEdit>(R.id.KDV_ORANI).setBtVisible(false)

        view.findViewById<BtComboBox>(R.id.ISK_TIP1) .setBtVisible(false)
        view.findViewById<BtComboBox>(R.id.ISK_TIP2) .setBtVisible(false)
        view.findViewById<BtComboBox>(R.id.ISK_TIP3) .setBtVisible(false)
        view.findViewById<BtComboBox>(R.id.ISK_TIP4) .setBtVisible(false)
        view.findViewById<BtEdit>(R.id.SATRISK1).setBtVisible(false)
        view.findViewById<BtEdit>(R.id.SATRISK2).setBtVisible(false)
        view.findViewById<BtEdit>(R.id.SATRISK3).setBtVisible(false)
        view.findViewById<BtEdit>(R.id.SATRISK4).setBtVisible(false)
        view.findViewById<BtLabel>(R.id.TUTAR_L).setText("Tutar")
        view.findViewById<BtEdit>(R.id.TUTAR).Clear()
        // TYPE_CLASS_NUMBER without the decimal flag gives a digits-only keypad, so quantities are
        // whole numbers. The price field is not editable.
        view.findViewById<BtEdit>(R.id.GCMIK).setInputType (InputType.TYPE_CLASS_NUMBER)
        view.findViewById<BtEdit>(R.id.STOK_BF).setBtEnable(false)


        if (kalemMi==false) {
            view.findViewById<BtEdit>(R.id.STOK_KODU)?.SetText(stokListe.get(index).stokKodu)
            view.findViewById<BtEdit>(R.id.STOK_ADI)?.SetText(OnlineStokAdi(stokListe.get(index).stokKodu))
            view.findViewById<BtEdit>(R.id.STOK_BF).SetText(stokListe.get(index).fiyat.toString())
        } else {
            view.findViewById<BtEdit>(R.id.STOK_KODU)?.SetText(kalemListStokKodu)
            view.findViewById<BtEdit>(R.id.STOK_ADI)?.SetText(OnlineStokAdi(kalemListStokKodu))
            view.findViewById<BtEdit>(R.id.TUTAR).SetText(kalemListStokTutar)
            view.findViewById<BtEdit>(R.id.STOK_BF).SetText(kalemListStokFiyat)
            view.findViewById<BtEdit>(R.id.GCMIK).SetText(kalemListStokGcmik)
        }

        var query = BtQuery()
        query.btUseWebServis = true
        // Uses LIKE, so any parameter whose name contains EKSI_BAKIYEDEISLEM for module FAT90
        // matches. The value is read from the row the query is positioned on.
        query.SQL.text = "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM LIKE '%EKSI_BAKIYEDEISLEM%' AND  MODUL = 'FAT90' AND SUBE_KODU = " + appInfo.appSube_Kodu
        query.Open()
        while (!query.serviceCheck) {
            Thread.sleep(50)
        }
        if (query.Found()) {

            eksiBakiyeIslem = query.FieldByName("VALUE_STR").AsString()
        }

        // The key and change listeners on price and quantity get only the dialog view. The save
        // and cancel handlers also get the activity, the mode, the index and the dialog, so they
        // can act on this activity and dismiss the dialog.
        view.findViewById<BtEdit>(R.id.STOK_BF).setOnKeyListener (MarketSatisKalemGirisKeyListener(view))

        view.findViewById<BtEdit>(R.id.GCMIK).setOnKeyListener(KalemGirisKeyListener(view, this,  kalemMi,index, dialog))

        view.findViewById<BtEdit>(R.id.STOK_BF).setBtEditEventListener(MarketSatisKalemGirisFiyatChangeListener(view))

        view.findViewById<BtEdit>(R.id.GCMIK).setBtEditEventListener (MarketSatisKalemGirisMiktarChangeListener(view))

        view.findViewById<Button>(R.id.BtnStokKayit).setOnClickListener (KalemGirisClickListener(view, this,  kalemMi,index, dialog))

        view.findViewById<ImageButton>(R.id.ivHizliFaturaKalemIptal).setOnClickListener(MarketSatisKalemGirisClickListener(view, this,  kalemMi,index, dialog))

        dialog.setOnShowListener(MarketSatisKalemGirisShowListener)

        val window: Window? = dialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.show()
    }

    /**
     * Gives the new row the next list number: max BELGE_LIST_NO + 1, so 1 for an empty table and 5
     * after max 4. It then inserts the fields stokKoduRecId, stokMiktar, stokBf and stokTutar with
     * the selected warehouse code and the current customer, and refreshes the line view.
     */
    fun StokEkle(stokKodu: String, kalemMi: Boolean) {
        var vBelgeListNo = 0
        var query = BtQuery()
        query.SQL.text = "SELECT IFNULL(MAX(BELGE_LIST_NO), 0) AS MAX_LIST_NO FROM TBLMOBMARKETHR "
        query.Open()
        if (query.Found()) {
            if (query.Found()) {
                vBelgeListNo = query.FieldByName("MAX_LIST_NO").AsInteger()
            }
        }
        if (true) {
            var query = BtQuery()
            // Values follow the column order of TableCreate. The warehouse becomes NULL when the
            // combo has no code. The quantity is written as quoted text, and the customer name has
            // its single quotes doubled.
            query.SQL.text = "INSERT INTO TBLMOBMARKETHR\n" +
                    "  VALUES(" + appInfo.appSube_Kodu + "," + findViewById<BtComboBox>(R.id.DEPO).BtExDataText().ifEmpty { "NULL" } + "," +
                    stokKoduRecId + "," + (vBelgeListNo + 1) + ",'" +
                    stokMiktar.toFloat() + "'," +
                    verenCariKodu + "," +
                    "'" + findViewById<EditText>(R.id.CARI).text.toString().replace("'", "''") + "'," +
                    stokBf.toFloat() + "," +
                    "" + stokTutar.toFloat() + "" +
                    ")"
            query.Open()
        }

        KalemListe()
    }

    /**
     * Runs the line-list loader on the UI thread, so callers on worker threads can use it.
     */
    fun KalemListe() {
        runOnUiThread(MarketSatisKalemListeLoader(this))
    }


    /**
     * Restores the header from the first local row when a document is resumed. It sets the
     * customer name and its record id, and locks the customer field and search button.
     */
    fun UstBilgiDoldur() {
        var query = BtQuery()
        query.SQL.text = "SELECT * FROM TBLMOBMARKETHR "
        query.Open()
        if (query.Found()) {
            findViewById<EditText>(R.id.CARI).setText(query.FieldByName("CARI_ADI").AsString())
            verenCariKodu = query.FieldByName("CARI_KODU_RECID").AsString()
            findViewById<TextView>(R.id.tvCariAdi).setText(query.FieldByName("CARI_ADI").AsString())
            findViewById<EditText>(R.id.CARI).setEnabled(false)
            findViewById<Button>(R.id.btnMarketCariAra).setEnabled(false)
        }
    }

    /**
     * Searches by the entered text. The rbMarketStok radio chooses between searching groups and
     * searching stocks. stokListe is cleared first, and an empty argument does nothing else.
     */
    fun StokAra(arananKod: String) {
        stokListe.clear()

        if (arananKod.isEmpty())
            return

        var radioButton = findViewById<RadioButton>(R.id.rbMarketStok)
        if (!radioButton.isChecked) {
            // Group mode reads the entry field itself, uppercased, rather than the argument. An
            // exact code match opens that group. Otherwise groups whose code or description
            // contains the text are shown as a temporary list.
            var vArananKod = BtUpCase(findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).GetAsString())

            var selectedGrup = grupListe.find { BtUpCase(it.kod) == vArananKod }
            if (selectedGrup != null) {

                var position = grupListe.indexOf(selectedGrup)

                StokListe(position)
                return
            } else {
                tempGrupListe.clear()

                grupListe.forEach {
                    if (BtUpCase(it.kod).contains(vArananKod) || BtUpCase(it.aciklama).contains(vArananKod)) {
                        var obj = HizliFaturaGrup()
                        obj.kod = it.kod
                        obj.kodSiraNo = it.kodSiraNo
                        obj.aciklama = it.aciklama

                        tempGrupListe.add(obj)
                    }
                }

                if (tempGrupListe.isNotEmpty()) {
                    val oActivity = appContext as Activity

                    tempGrupAdapter = HizliFaturaGrupAdapter(oActivity, tempGrupListe)

                    findViewById<GridView>(R.id.GrdMarketStoklar).setAdapter(tempGrupAdapter)
                    onGrup = true
                    onGrupTemp = true
                    findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                    return
                } else  {
                    findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                    BtMes("Kod Bulunamadı: " + arananKod)
                    return
                }

            }
        } else { // Radio button Seçiliyse

            // Stock mode tries, in order: the cache by code, the cache by barcode, the web service
            // by exact code, then the local barcode join, and finally a local LIKE search.
            var vArananKod = BtUpCase(arananKod)
            var selectedStok = GetStokTotal(arananKod)

            if (selectedStok == null) {
                selectedStok = GetStokTotalBarkod(arananKod)

                if(selectedStok == null) {
                    var query = BtQuery()
                    query.btUseWebServis = true
                    query.SQL.text = "SELECT STOK_KODU, STOK_ADI,ISNULL(KULL_S1, '') AS STOK_NOT, ISNULL(STOK_KISA_ADI, '') AS STOK_KISA_ADI \n"
                    query.SQL.Add(",REC_NO, SATIS_FIYAT1, SATIS_FIYAT2, SATIS_FIYAT3, SATIS_FIYAT4, SATIS_FIYAT5, ALIS_FIYAT1, ALIS_FIYAT2, ALIS_FIYAT3, ALIS_FIYAT4, ALIS_FIYAT5 \n")
                    query.SQL.Add("," + referansKodu + "\n")
                    query.SQL.Add(",(SELECT IFNULL(BARKOD, '') AS BARKOD FROM TBLSTOKBARSB WHERE STOK_KODU_RECID = TBLSTOKSB.REC_NO)")
                    query.SQL.Add(",ISNULL((SELECT ACIKLAMA FROM " + referansTablo + " WHERE " + referansTablo + ".KOD = TBLSTOKSB." + referansKodu + "), 'Diğer') AS GRUP_ACIKLAMA")
                    query.SQL.Add(" FROM TBLSTOKSB WHERE 1=1 AND STOK_KODU = '" + arananKod.replace("'", "''") + "'\n")
                    query.Open()
                    while (!query.serviceCheck) {
                        Thread.sleep(50)
                    }
                    if (query.Found()) {
                        var obj = HizliFaturaStok()
                        obj.stokAdi = query.FieldByName("STOK_KODU").AsString()
                        obj.stokKodu = query.FieldByName("STOK_KODU").AsString()
                        obj.barkod = query.FieldByName("BARKOD").AsString()
                        obj.recNo = query.FieldByName("REC_NO").AsInteger()
                        obj.stokKisaAdi = query.FieldByName("STOK_KODU").AsString()
                        obj.stokAciklama = query.FieldByName("STOK_ADI").AsString()
                        obj.fiyat = query.FieldByName("SATIS_FIYAT1").AsFloat()

                        stokListe.add(obj)
                    }

                    if (stokListe.isEmpty()) {
                        var query = BtQuery()
                        query.SQL.text = "SELECT STOK_KODU, STOK_ADI, IFNULL(KULL_S1, '') AS STOK_NOT, IFNULL(STOK_KISA_ADI, '') AS STOK_KISA_ADI \n"
                        query.SQL.Add(",SB.REC_NO AS REC_NO, SATIS_FIYAT1, SATIS_FIYAT2, SATIS_FIYAT3, SATIS_FIYAT4, SATIS_FIYAT5, ALIS_FIYAT1, ALIS_FIYAT2, ALIS_FIYAT3, ALIS_FIYAT4, ALIS_FIYAT5 \n")
                        query.SQL.Add("," + referansKodu + "\n")
                        query.SQL.Add(",BARSB.BARKOD AS BARKOD")
                        query.SQL.Add(",IFNULL((SELECT ACIKLAMA FROM " + referansTablo + " WHERE " + referansTablo + ".KOD = SB." + referansKodu + "), 'Diğer') AS GRUP_ACIKLAMA")
                        query.SQL.Add(" FROM TBLSTOKBARSB BARSB, TBLSTOKSB SB WHERE 1=1 AND SB.REC_NO = BARSB.STOK_KODU_RECID AND BARSB.BARKOD = '" + arananKod.replace("'", "''") + "'\n")
                        query.Open()
                        if (query.Found()) {
                            var obj = HizliFaturaStok()
                            obj.stokAdi = query.FieldByName("STOK_KODU").AsString()
                            obj.stokKodu = query.FieldByName("STOK_KODU").AsString()
                            obj.barkod = query.FieldByName("BARKOD").AsString()
                            obj.recNo = query.FieldByName("REC_NO").AsInteger()
                            obj.stokKisaAdi = query.FieldByName("STOK_KODU").AsString()
                            obj.stokAciklama = query.FieldByName("STOK_ADI").AsString()
                            obj.fiyat = query.FieldByName("SATIS_FIYAT1").AsFloat()

                            stokListe.add(obj)
                        }
                    }

                    // Online, a found stock is handed to MarketSatisStokAraRunnable on a thread
                    // together with the last query. Offline, it opens the line dialog directly and
                    // resets the grid to groups.
                    if (!getOffline() && stokListe.isNotEmpty()) {
                        var runnable = MarketSatisStokAraRunnable(this, arananKod, query)

                        Thread(runnable).start()
                    } else if (stokListe.isNotEmpty()) {
                        findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                        KalemGiris(0)
                        findViewById<TextView>(R.id.GRUP_KODU).performClick()
                    }


                    if (stokListe.isEmpty()) {
                        var query = BtQuery()
                        query.SQL.text = "SELECT STOK_KODU, STOK_ADI, IFNULL(KULL_S1, '') AS STOK_NOT, IFNULL(STOK_KISA_ADI, '') AS STOK_KISA_ADI \n"
                        query.SQL.Add(",REC_NO, SATIS_FIYAT1, SATIS_FIYAT2, SATIS_FIYAT3, SATIS_FIYAT4, SATIS_FIYAT5, ALIS_FIYAT1, ALIS_FIYAT2, ALIS_FIYAT3, ALIS_FIYAT4, ALIS_FIYAT5 \n")
                        query.SQL.Add("," + referansKodu + "\n")
                        query.SQL.Add(",(SELECT IFNULL(BARKOD, '') AS BARKOD FROM TBLSTOKBARSB WHERE STOK_KODU_RECID = TBLSTOKSB.REC_NO) AS BARKOD")
                        query.SQL.Add(",IFNULL((SELECT ACIKLAMA FROM " + referansTablo + " WHERE " + referansTablo + ".KOD = TBLSTOKSB." + referansKodu + "), 'Diğer') AS GRUP_ACIKLAMA")
                        // Matches the uppercased text anywhere in the uppercased code or name, so
                        // "elma" matches a stock named "Elma Kg".
                        query.SQL.Add(" FROM TBLSTOKSB WHERE 1=1 AND (UPPER(STOK_KODU) LIKE '%" + vArananKod.replace("'", "''") + "%' OR UPPER(STOK_ADI) LIKE '%" + vArananKod.replace("'", "''") + "%')\n")
                        query.Open()

                        if (query.Found()) {
                            if (query.Found()) {
                                query.First()
                                val vRecordCount = query.RecordCount()
                                for (i in 0 until vRecordCount) {
                                    val obj = HizliFaturaStok()
                                    obj.stokAdi = query.FieldByName("STOK_KODU").AsString()
                                    obj.stokKodu = query.FieldByName("STOK_KODU").AsString()
                                    obj.barkod = query.FieldByName("BARKOD").AsString()
                                    obj.recNo = query.FieldByName("REC_NO").AsInteger()
                                    obj.stokKisaAdi = query.FieldByName("STOK_KODU").AsString()
                                    obj.stokAciklama = query.FieldByName("STOK_ADI").AsString()
                                    obj.fiyat = query.FieldByName("SATIS_FIYAT1").AsFloat()
                                    stokListe.add(obj)

                                    query.Next()
                                }
                            }
                            // A single match is written back into the entry field, and the field's
                            // BtExit event is fired for it.
                            if (query.RecordCount() <= 1) {
                                findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).SetText(stokListe.get(0).stokKodu)
                                findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).btEditEventListener?.BtExit()

                            }
                        }
                    }
                    if (stokListe.isEmpty()) {
                        findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                        BtMes("Kod Bulunamadı: " + arananKod)
                    }
                } else {
                    // A cache hit clears the field, opens the line dialog for index 0 and resets
                    // the grid through the group label's click handler.
                    findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                    KalemGiris(0)
                    findViewById<TextView>(R.id.GRUP_KODU).performClick()
                }
            } else {
                findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                KalemGiris(0)
                findViewById<TextView>(R.id.GRUP_KODU).performClick()
            }



        }
    }

    /**
     * Runs on the UI thread. A non-zero quantity updates every row for this stock record, setting
     * GCMIK and TUTAR = quantity × STOK_BF, so 3 × 12.5 gives 37.5. If no row exists, StokEkle
     * inserts one. Exactly 0 deletes the rows and returns to tab 1. Negative values take the
     * update path.
     */
    fun GcmikGuncelle(miktar:Float, stokKoduRecid:Int) {
        runOnUiThread {
            println("gCMİK gÜNCELLEME")
            if (miktar != 0f) {
                var query = BtQuery()
                query.SQL.text = "SELECT * FROM TBLMOBMARKETHR WHERE STOK_KODU_RECID = " + stokKoduRecid + " "
                query.Open()
                if (query.Found()) {
                    var queryGuncelle = BtQuery()
                    queryGuncelle.SQL.text = "UPDATE TBLMOBMARKETHR SET GCMIK = '" + miktar + "',TUTAR = (" + miktar + "*STOK_BF) WHERE STOK_KODU_RECID = " + stokKoduRecid
                    queryGuncelle.Open()
                    KalemListe()
                } else {
                    // StokEkle builds the row from the stok* fields, not from these arguments.
                    StokEkle(stokKoduRecid.toString(), false)
                }
            } else {
                var query = BtQuery()
                query.SQL.text = "DELETE FROM TBLMOBMARKETHR  WHERE STOK_KODU_RECID = " + stokKoduRecid
                query.Open()
                ToastMessage("Girilen Miktar '0'. Stok Kalem Listesinden Çıkarıldı")
                KalemListe()
                findViewById<TabHost>(R.id.tabHostMarket).setCurrentTab(1)
            }
        }
    }

    /**
     * Each of these four lookups sends one query with btUseWebServis and blocks the caller,
     * polling every 50 ms.
     */
    fun OnlineStokRecID(stokKodu: String): Int {
        var query = BtQuery()
        query.btUseWebServis = true
        query.SQL.text = "SELECT REC_NO FROM TBLSTOKSB WHERE STOK_KODU = '" + stokKodu.replace("'", "''") + "'"
        query.Open()
        while (!query.serviceCheck) {
            Thread.sleep(50)
        }

        return query.FieldByName("REC_NO").AsInteger()
    }

    fun OnlineStokAdi(stokKodu: String): String {
        var query = BtQuery()
        query.btUseWebServis = true
        query.SQL.text = "SELECT STOK_ADI FROM TBLSTOKSB WHERE STOK_KODU = '" + stokKodu.replace("'", "''") + "'"
        query.Open()
        while (!query.serviceCheck) {
            Thread.sleep(50)
        }

        return query.FieldByName("STOK_ADI").AsString()
    }

    fun OnlineStokAdi2(stokKodu: String): String {
        var query = BtQuery()
        query.btUseWebServis = true
        // Looks up by REC_NO, compared against a quoted value.
        query.SQL.text = "SELECT STOK_ADI FROM TBLSTOKSB WHERE REC_NO = '" + stokKodu.replace("'", "''") + "'"
        query.Open()
        while (!query.serviceCheck) {
            Thread.sleep(50)
        }

        return query.FieldByName("STOK_ADI").AsString()
    }

    fun OnlineStokKodu(stokKodu: String): String {
        var query = BtQuery()
        query.btUseWebServis = true
        // The argument is spliced unquoted into the WHERE clause as REC_NO.
        query.SQL.text = "SELECT STOK_KODU FROM TBLSTOKSB WHERE REC_NO = " + stokKodu + ""
        query.Open()
        while (!query.serviceCheck) {
            Thread.sleep(50)
        }

        return query.FieldByName("STOK_KODU").AsString()
    }


    /**
     * Builds the receipt text for a document number. The header comes from the invoice and
     * customer tables, the lines come from TBLSTOKHR with BELGE_TIPI 90, and company details come
     * from local parameters. It then shows the formatted result read-only in a dialog whose button
     * prints it.
     */
    fun YazdirDizayn(belgeNumarasi: String) {
        var query2 = BtQuery()
        query2.btUseWebServis = true
        query2.SQL.text = ("SELECT BELGE_NO,CARI_ADI,TARIH ") +
                ("FROM TBLFATSB,TBLCARISB ") +
                ("WHERE BELGE_NO = '" + belgeNumarasi + "' " + "AND TBLCARISB.REC_NO = CARI_KODU_RECID")
        query2.Open()
        while (!query2.serviceCheck) {
            Thread.sleep(50)
        }

        if (query2.Found()) {
            belgeNo = query2.FieldByName("BELGE_NO").AsString()
            // The date is taken as the part before 'T' and passed to TarihDuzenle. The customer
            // name is cut to 18 characters.
            belgeTarihi = TarihDuzenle(BtDelimitter(query2.FieldByName("TARIH").AsString(), 'T')[0])
            var vCariAdi = query2.FieldByName("CARI_ADI").AsString()
            vCariAdi = vCariAdi.take(18)
            cariAdi = vCariAdi
        }

        var query = BtQuery()
        query.btUseWebServis = true
        query.SQL.text = "SELECT STOK_ADI,GCMIK,OLCU_BR \n" +
                "FROM TBLSTOKHR,TBLSTOKSB \n" +
                "WHERE BELGE_NO = '" + belgeNumarasi + "' AND TBLSTOKSB.REC_NO = STOK_KODU_RECID AND BELGE_TIPI = 90"
        query.Open()
        while (!query.serviceCheck) {
            Thread.sleep(50)
        }
        if (query.Found()) {
            yaziciStoklar = ""

            if (query.Found()) {
                query.First()
                val vRecordCount = query.RecordCount()
                for (i in 0 until vRecordCount) {
                    // Quantities are rounded half-up to 3 decimals and the dot becomes a comma, so
                    // 2.5 prints as "2,500", followed by the unit.
                    val vMiktarS = "" + "  " + BigDecimal(query.FieldByName("GCMIK").AsString()).setScale(3, BigDecimal.ROUND_HALF_UP)
                    val vOlcuBr = query.FieldByName("OLCU_BR").AsString()

                    yaziciStoklar += "  " + SonunaEkle(query.FieldByName("STOK_ADI").AsString(), 42, ' ')
                    yaziciStoklar += "\n"
                    yaziciStoklar += vMiktarS.toString().replace(".", ",") + "  " + vOlcuBr
                    yaziciStoklar += "\n  \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af\n"
                    query.Next()
                }
            }

            yaziciStoklar += " \u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af"
        }

        var query3 = BtQuery()
        query3.SQL.text = "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_TICARI_UNVAN' AND SUBE_KODU = " + appInfo.appSube_Kodu
        query3.Open()
        var vFirmaTicariUnvan = query3.FieldByName("VALUE_STR").AsString()

        query3.SQL.text = ("SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_WEB_SITESI' AND SUBE_KODU = " + appInfo.appSube_Kodu + " ")
        query3.Open()
        var vFirmaWebSitesi = query3.FieldByName("VALUE_STR").AsString()

        query3.SQL.text = "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_TELEFON' AND SUBE_KODU = " + appInfo.appSube_Kodu
        query3.Open()
        var vFirmaTelefonu = query3.FieldByName("VALUE_STR").AsString()

        query3.SQL.text = "SELECT VALUE_TEXT FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_ADRES' AND SUBE_KODU = " + appInfo.appSube_Kodu
        query3.Open()
        var vFirmaAdresi = query3.FieldByName("VALUE_TEXT").AsString()

        var baslikStr = " _____________________________________________\n"
        baslikStr += "               ÜRÜN TESLİM FİŞİ                 "
        baslikStr += "\n \u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\n"
        baslikStr += "  " + SonunaEkle(vFirmaTicariUnvan, 42, ' ') + "\n"

        // Addresses shorter than 42 characters go on one unindented line. Longer ones are cut into
        // indented 42-character lines. For example, a 100-character address gives 0–42, then
        // (100−1)/42 = 2 more: 42–84 and 84–100. An address of exactly 42 characters gives one
        // line.
        if (vFirmaAdresi.length < 42) {
            baslikStr += vFirmaAdresi.substring(0, vFirmaAdresi.length) + "\n"
        } else {
            baslikStr += "  " + vFirmaAdresi.substring(0, 42) + "\n"

            if (vFirmaAdresi.length > 42) {
                var vSatirSayisi = (vFirmaAdresi.length - 1) / 42
                for (i in 0 until vSatirSayisi) {
                    baslikStr += "  " + vFirmaAdresi.substring(42 * (i + 1), minOf(42 * (i + 2), vFirmaAdresi.length)) + "\n"
                }
            }
        }


        var vFirmaLogo = ""
        var vFirmaAdres = vFirmaLogo.take(20) + "\n      " + BasinaEkle(vFirmaLogo.drop(20).take(16), 34, ' ')

        // The website is padded to 21 characters, followed by "TEL: " and the phone number
        // left-padded to 16.
        baslikStr += "  " + SonunaEkle(vFirmaWebSitesi, 21, ' ') + "TEL: " + BasinaEkle(vFirmaTelefonu, 16, ' ')
        baslikStr += "\n"
        baslikStr += " _____________________________________________\n"
        baslikStr += "              BELGE BİLGİLERİ                  "
        baslikStr += "\n \u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\n"
        baslikStr += "  Belge Numarası    : " + belgeNumarasi
        baslikStr += "\n"
        baslikStr += "  Belge Tarihi      : " + belgeTarihi
        baslikStr += "\n"
        baslikStr += "  ETTN              : " + ettnNo
        baslikStr += "\n"
        baslikStr += "  Veren Depo        : " + vFirmaAdres
        baslikStr += "\n"
        baslikStr += " _____________________________________________\n"
        baslikStr += "                  ÜRÜN BİLGİLERİ               "
        baslikStr += "\n \u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\n"
        baslikStr += yaziciStoklar


        val builder = AlertDialog.Builder(appContext)
        val inflater = (appContext as Activity).layoutInflater
        val view = inflater.inflate(R.layout.yazici_dizayn, null)
        val dialog = builder.create()

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setView(view)


        // YaziciDizayn combines the header text with this form's child views and pnlList into the
        // final print string shown in the editor.
        val printStringDizayn = YaziciDizayn(baslikStr, getChildsForm(this.cl!!), pnlList)
        println(baslikStr)
        view.findViewById<BtEdit>(R.id.edtYazici).setText(printStringDizayn)



        view.findViewById<Button>(R.id.BtnYazdir).setOnClickListener {
            yazdir(printStringDizayn)

        }

        dialog.show()

        // Removing the key listener makes the preview read-only while keeping the text selectable.
        view.findViewById<BtEdit>(R.id.edtYazici).setTextSize(10F)
        view.findViewById<BtEdit>(R.id.edtYazici).setKeyListener(null)
    }

    /**
     * Checks the Bluetooth adapter. When the adapter is off, it asks the system to turn it on with
     * request code 0 and prints nothing, so the user must tap again. Otherwise it lists paired
     * device names and prints to the chosen one.
     */
    fun yazdir(yaziciStr: String) {

        var mmDevice: BluetoothDevice? = null
        try {
            val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (mBluetoothAdapter == null) {
                BtMes(appContext!!.getString(R.string.Bilgi), appContext!!.getString(R.string.Bluetooth_Adapter_Bulunamadi))
            } else {
                if (!mBluetoothAdapter.isEnabled) {
                    val enableBluetooth = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    (appContext as BtAltForm).startActivityForResult(enableBluetooth, 0)
                } else {
                    val pairedDevices = mBluetoothAdapter.bondedDevices

                    if (pairedDevices.size > 0) {
                        val liste = ArrayList<String>()
                        for (device in pairedDevices) {
                            liste.add(device.name)
                        }

                        val builder = AlertDialog.Builder(appContext)
                        val inflater = this.layoutInflater
                        val view = inflater.inflate(R.layout.yazici_liste, null)
                        val dialog = builder.create()

                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        dialog.setView(view)

                        val adapter = ArrayAdapter(this, android.R.layout.simple_expandable_list_item_1, liste)
                        view.findViewById<ListView>(R.id.lvYaziciListe).setAdapter(adapter)

                        view.findViewById<ListView>(R.id.lvYaziciListe).setOnItemClickListener { parent, view, position, id ->
                            (appContext as BtAltForm).ProgressStart(appContext!!.getString(R.string.Lutfen_Bekleyiniz))
                            try {


                                // The device is matched by name, so when two paired devices share
                                // a name, the first one in the set is used.
                                for (device in pairedDevices) {
                                    if (!(liste[position] == device.name)) {
                                        continue
                                    }
                                    mmDevice = device
                                    break
                                }
                                // yaz only starts its worker thread and returns. The progress stop
                                // and the dismiss therefore run at once, and connection errors
                                // inside that thread are reported by yaz itself.
                                try {

                                    yaz(mmDevice!!.address, yaziciStr)
                                    (appContext as BtAltForm).ProgressStop()
                                    dialog.dismiss()
                                } catch (e2: Exception) {
                                    BtMes(appContext!!.getString(R.string.Hata), appContext!!.getString(R.string.Bluetooth_Baglanti_Hata))
                                }

                            } finally {
                                (appContext as BtAltForm).ProgressStop()
                            }
                        }

                        dialog.show()
                    } else {
                        BtMes(appContext!!.getString(R.string.Bilgi),appContext!!.getString(R.string.Eslestirilmis_Bluetooth_Cihazi_Bulunamadi))
                    }
                }
            }
        } catch (e: Exception) {
            val a : String
            a = ">>"+e.message
            println(a)
            BtMes(appContext!!.getString(R.string.Hata), appContext!!.getString(R.string.Bluetooth_Baglanti_Hata))
        }
    }

    /**
     * Runs on a worker thread. It prints a 550×200 image first, then the text. The image is a
     * greyscale 200×200 QR code of ettnNo at x=200, between two copies of the logo scaled to
     * 200×200 at x=0 and x=400. The printer is driven in CPCL over a Bluetooth connection to
     * bAdress.
     */
    fun yaz(bAdress: String, icerik: String) {
        val vThread: Thread
        vThread = Thread(Runnable {
            ProgressStart("Belge Yazdırılıyor...")

            val multiFormatWriter = BarcodeEncoder()
            val bitMatrix = multiFormatWriter.encodeBitmap(ettnNo, BarcodeFormat.QR_CODE, 200, 200)
            val logoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.aaa)
            val resized = Bitmap.createScaledBitmap(logoIcon, 200, 200, false)

            val bmpBarcode = Bitmap.createBitmap(bitMatrix.width, bitMatrix.height, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmpBarcode)
            val sa = ColorMatrix()
            sa.setSaturation(0.0f)
            val p = Paint()
            p.colorFilter = ColorMatrixColorFilter(sa)
            c.drawBitmap(bitMatrix, 0f, 0f, p)

            var bmpCombined = Bitmap.createBitmap(550, 200, bmpBarcode.config)
            val comboImage = Canvas(bmpCombined)
            comboImage.drawBitmap(resized, 0f, 0f, p)
            comboImage.drawBitmap(bmpBarcode, 200f, 0f, p)
            comboImage.drawBitmap(resized, 400f, 0f, p)

            println(bAdress)
            val thePrinterConn = com.zebra.sdk.comm.BluetoothConnection(bAdress)
            var printer: ZebraPrinter
            try {
                Thread.sleep(500)
                thePrinterConn.open()

                printer = ZebraPrinterFactory.getInstance(PrinterLanguage.CPCL, thePrinterConn)
                var another = ZebraImageAndroid(bmpCombined)
                Thread.sleep(2000)
                // Prints the image at x=10, y=0. Width and height -1 keep the bitmap's own size.
                printer.printImage(another, 10, 0, -1, -1, false)


                var vIcerik = icerik.replace("ş","s").replace("Ş","s").replace("ü","u").replace("ö","o").replace("ğ","g").replace("ç","c").replace("Ü","u").replace("Ö","o").replace("Ğ","g").replace("Ç","c").replace("i","ı").replace("İ","ı")
                vIcerik = vIcerik.toUpperCase()
                val lines = BtDelimitter(vIcerik, '\n')
                for (line in lines) {
                    // Each line is encoded as windows-1254 and followed by CR and LF.
                    thePrinterConn.write(line.toByteArray(charset("windows-1254")))
                    thePrinterConn.write("\r".toByteArray(charset("windows-1254")))
                    thePrinterConn.write("\n".toByteArray(charset("windows-1254")))
                }

                Thread.sleep(500)
                thePrinterConn.close()
                ToastMessage("Yazdırma Tamamlandı...")
                // After printing, this activity is finished and a new MarketSatis is started,
                // which begins an empty sale.
                val intent = Intent(appContext, MarketSatis::class.java)
                this@MarketSatis.finish()
                startActivity(intent)
            } catch (e: ConnectionException) {
                // On a connection error, the connection is closed with errors ignored, the
                // progress is stopped, and the error message is shown on the UI thread.
                try {
                    thePrinterConn.close()
                } catch (e2: ConnectionException) {
                }
                ProgressStop()
                Log.d("ERROR - ", e.message.toString())
                runOnUiThread { BtMes(appContext!!.getString(R.string.Hata), appContext!!.getString(R.string.Bluetooth_Baglanti_Hata)) }
            }

        })

        vThread.start()
    }

    /**
     * A Kotlin object, so one copy per process holds the customer values. Other screens reach it
     * as MarketSatis.GlobalMarketCariBilgileri, independent of any activity instance.
     */
    object GlobalMarketCariBilgileri {
        var globalMarketCariAdi:String = ""
        var globalMarketCariKodu:String = ""
        var globalMarketCariRecNo:String = ""
    }

    /**
     * A single process-wide holder for the chosen salesperson's name and code, reached as
     * MarketSatis.GlobalMarketPlasiyerBilgileri.
     */
    object GlobalMarketPlasiyerBilgileri {
        var globalMarketPlasiyerAdi:String = ""
        var globalMarketPlasiyerKodu:String = ""
    }
}
