/*
 * Shows one CRM record, either a customer or a prospective customer, selected by the stored
 * "CrmNo" value. onCreate reads the stored flags, builds three tabs and calls MusteriBilgi to fill
 * the labels, the account-movement list and the balance panel from local SQL queries. It then
 * opens the contacts grid and wires a floating action menu whose handlers pass values to other
 * screens. If the record has a KONUM value, LocManagerSetup keeps ziyaretKontrol updated from
 * network location fixes, with onResume re-registering and onStop removing the listener. The share
 * menu item turns the label texts and cariHRVeriler into a PDF, so it depends on MusteriBilgi
 * having run.
 */
package com.obvatia.atikerp.crm

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TabHost
import android.widget.TextView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtLabel
import com.obvatia.atikerp.Fatura
import com.obvatia.atikerp.Libs.FATURA_BELGE_TIPI
import com.obvatia.atikerp.Libs.GetCariRecID
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtAltFormEventListener
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.CalculationByDistance
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.PDFOlustur
import com.obvatia.bitekmobil.PDFPaylas
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.TarihDuzenle
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.google.android.gms.maps.model.LatLng
import java.text.SimpleDateFormat
import java.util.Date

class CRMMusteriBilgi : BtAltForm() {

    /**
     * Read from the stored "AdayMusteri" flag in onCreate. When true, the movements tab and
     * balance panel are hidden, MusteriBilgi skips both account queries, and FabMenu never touches
     * the order and offer buttons.
     */
    var aday = false
    private var cariHRAdapter: CRMCariHareketAdapter? = null
    /**
     * Only MusteriBilgi appends to this list and nothing clears it. PDFPaylas prints whatever the
     * list holds.
     */
    private val cariHRVeriler = ArrayList<CariHRData>()
    /**
     * Used as the CRM_NO filter in every query here, and written out as "CRMKayitCrmNo" for the
     * edit screen.
     */
    private var crmNo = ""
    private var firstResume = false
    private var plasiyerKodu = ""
    /**
     * Stays "" until MusteriBilgi finds the record. The balance queries and the offer and order
     * handoffs use it, so an unfound record sends an empty code.
     */
    private var cariKodu = ""
    /**
     * The local val of the same name in onCreate shadows this field. The field stays null until
     * LocManagerSetup runs, and onResume relies on that null.
     */
    private var locationManager: LocationManager? = null
    private var locationListener: LocationListener? = null
    /**
     * False until the first location fix arrives, then rewritten on every update. It stays false
     * if location tracking is never set up.
     */
    var ziyaretKontrol = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crm_musteri_bilgi)

        // The default handler applies to the whole process, so from here on any uncaught exception
        // on any thread goes to ExceptYakala, tagged with the stored CRM number.
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(null, "CRM Bilgi: " + KayitliVeriString("CrmNo")))
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        findViewById<BtLabel>(R.id.lblBilgi).text = GirisBilgi()

        // This local copy is used only for the provider check below and is not kept.
        val locationManager = (appContext as Activity).getSystemService(Context.LOCATION_SERVICE) as LocationManager

        try {
            // The prompt appears only when both the GPS and network providers are off. Confirming
            // opens the system location settings with request code 0. Any exception from the check
            // is caught, and the screen goes on loading.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Sor(null, "GPS'niz Kapalı İken Ziyaret İşlemi Gerçekleştiremezsiniz. GPS Ayarlarına Yönlendirilsin Mi?", null, object : BtMesEventListener {
                    override fun BtMesEvetClick() {
                        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0)
                    }
                })
            }
        } catch (e: Exception) {

        }


        // These must be read before the tabs are built, because the title, tab visibility and
        // colors below depend on crmNo and aday.
        crmNo = KayitliVeriString("CrmNo")
        plasiyerKodu = appInfo.userSettings.rec_PLASIYER_KODU
        aday = KayitliVeriBool("AdayMusteri")

        // A TabHost found by id needs setup() before addTab. The tabs get indexes 0, 1 and 2 in
        // the order they are added.
        findViewById<TabHost>(R.id.tabHost).setup()

        var ts = findViewById<TabHost>(R.id.tabHost).newTabSpec("Bilgiler")
        ts.setContent(R.id.Bilgiler)
        ts.setIndicator("Bilgiler")
        findViewById<TabHost>(R.id.tabHost).addTab(ts)

        ts = findViewById<TabHost>(R.id.tabHost).newTabSpec("Yetkililer")
        ts.setContent(R.id.Yetkililer)
        ts.setIndicator("Yetkililer")
        findViewById<TabHost>(R.id.tabHost).addTab(ts)

        ts = findViewById<TabHost>(R.id.tabHost).newTabSpec("Hareketler")
        ts.setContent(R.id.Hareketler)
        ts.setIndicator("Hareketler")
        findViewById<TabHost>(R.id.tabHost).addTab(ts)

        if (aday) {
            title = "$crmNo - Aday Müşteri"
            // To hide the movements tab, the code selects index 2 so that currentTabView is that
            // tab's indicator, hides it, then returns to tab 0 so the user starts on Bilgiler.
            // This depends on Hareketler being the third tab added.
            findViewById<TabHost>(R.id.tabHost).currentTab = 2
            findViewById<TabHost>(R.id.tabHost).currentTabView.visibility = View.GONE
            findViewById<TabHost>(R.id.tabHost).currentTab = 0

            findViewById<LinearLayout>(R.id.llBakiye).visibility = View.GONE

        } else {
            title = "$crmNo - Müşteri"
        }

        findViewById<LinearLayout>(R.id.llBilgiBack).setBackgroundColor(ContextCompat.getColor(appContext!!, if (aday) R.color.adday_color else R.color.musteri_color))


        // This must run before the button handlers can be used, because it sets cariKodu, which
        // the offer and order handoffs pass on.
        MusteriBilgi()

        // The grid's rows are later read back by PDFPaylas, so the column names here are the keys
        // that method looks up.
        findViewById<BtGrid>(R.id.GrdYetkililer).btSQL!!.text = "SELECT YETKILI_ISIM, YETKILI_GOREVI, YETKILI_TELEFON, YETKILI_CEP_TEL, YETKILI_EPOSTA FROM TBLCRM_YETKILI WHERE CRM_NO = '$crmNo'"
        findViewById<BtGrid>(R.id.GrdYetkililer).phoneDisplayList.add("YETKILI_TELEFON")
        findViewById<BtGrid>(R.id.GrdYetkililer).phoneDisplayList.add("YETKILI_CEP_TEL")
        findViewById<BtGrid>(R.id.GrdYetkililer).mailDisplayList.add("YETKILI_EPOSTA")
        findViewById<BtGrid>(R.id.GrdYetkililer).Open()

        findViewById<FloatingActionButton>(R.id.fabCRM).setOnClickListener {
            // The button acts as a toggle keyed on fabCRMNot. Opening shows fabCRMNot first and
            // closing hides it last, so the menu counts as open while any part of a close is still
            // running.
            FabMenu(findViewById<FloatingActionButton>(R.id.fabCRMNot).visibility !== View.VISIBLE)
        }

        findViewById<FloatingActionButton>(R.id.fabCRMTeklif).setOnClickListener {
            TeklifClicked()
        }

        findViewById<TextView>(R.id.tvCRMTeklif).setOnClickListener {
            TeklifClicked()
        }

        findViewById<FloatingActionButton>(R.id.fabCRMSiparis).setOnClickListener {
            SiparisClicked()
        }

        findViewById<TextView>(R.id.tvCRMSiparis).setOnClickListener {
            SiparisClicked()
        }

        findViewById<FloatingActionButton>(R.id.fabCRMYolTarifi).setOnClickListener {
            YolTarifiClicked()
        }

        findViewById<TextView>(R.id.tvCRMYolTarifi).setOnClickListener {
            YolTarifiClicked()
        }

        findViewById<FloatingActionButton>(R.id.fabCRMZiyaret).setOnClickListener {
            ZiyaretClicked()
        }

        findViewById<TextView>(R.id.tvCRMZiyaret).setOnClickListener {
            ZiyaretClicked()
        }

        findViewById<FloatingActionButton>(R.id.fabCRMNot).setOnClickListener {
            NotClicked()
        }

        findViewById<TextView>(R.id.tvCRMNot).setOnClickListener {
            NotClicked()
        }

        findViewById<FloatingActionButton>(R.id.fabCRMDuzenle).setOnClickListener {
            DuzenleClicked()
        }

        findViewById<TextView>(R.id.tvCRMDuzenle).setOnClickListener {
            DuzenleClicked()
        }

        findViewById<TabHost>(R.id.tabHost).setOnTabChangedListener {
            // Switching tabs always closes the menu, because FabMenu defaults to false.
            FabMenu()
        }

        // Location tracking is set up only when the record has a non-empty KONUM.
        val BtQry = SQLQuery("SELECT KONUM FROM TBLCRM_KAYIT WHERE CRM_NO = '$crmNo'")

        if (BtQry.Found() && BtQry.FieldByName("KONUM").AsString().isNotEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and later, coarse location must be granted at runtime before
                // requesting updates. Otherwise setup waits for the ActivityResult callback, and
                // runs only for request code 0 with RESULT_OK. The GPS settings request above also
                // uses code 0.
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocManagerSetup(BtQry)
                } else {
                    setBtAltFormEventListener(object : BtAltFormEventListener {
                        override fun ActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
                            super.ActivityResult(requestCode, resultCode, intent)
                            if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
                                LocManagerSetup(BtQry)
                            }
                        }
                    })
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 0)
                }
            } else
                LocManagerSetup(BtQry)
        }
    }

    // Tracks whether the device is close enough to the customer's stored location ("lat;lng")
    fun LocManagerSetup(qry: BtQuery) {
        // KONUM is split on ';' as "lat;lng", so "41.01;28.97" becomes LatLng(41.01, 28.97). A
        // value without ';' or with non-numeric parts throws here.
        val musteriLoc = LatLng(BtDelimitter(qry.FieldByName("KONUM").AsString(), ';')[0].toDouble(), BtDelimitter(qry.FieldByName("KONUM").AsString(), ';')[1].toDouble())
        // The manager and listener are stored in fields so that onResume can re-register them and
        // onStop can remove them.
        locationManager = (getSystemService(Context.LOCATION_SERVICE)) as LocationManager
        locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                val konumLoc = LatLng(location.latitude, location.longitude)
                val mesafe = CalculationByDistance(konumLoc, musteriLoc)

                // The test is strictly less than 1, in whatever unit CalculationByDistance
                // returns. For example, 0.4 gives true and 1.0 gives false. Each fix overwrites
                // the previous result.
                ziyaretKontrol = mesafe < 1
            }

            override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}

            override fun onProviderEnabled(provider: String) {}

            override fun onProviderDisabled(provider: String) {}
        }

        // Only the network provider is used, with minimum time and distance both 0, so every fix
        // it produces is delivered to the listener.
        locationManager!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)
    }


    /**
     * Runs up to three queries in order: the record details, then for non-prospects the account
     * movements and the balance summary. Each query is closed before the next one opens.
     */
    fun MusteriBilgi() {

        val BtQry = BtQuery()

        BtQry.sql.text = "SELECT * FROM TBLCRM_KAYIT WHERE CRM_NO = '$crmNo'"
        BtQry.Open()
        if (BtQry.Found()) {

            findViewById<BtLabel>(R.id.CRM_NO).text = BtQry.FieldByName("CRM_NO").AsString()
            findViewById<BtLabel>(R.id.KISI_ADI).text = BtQry.FieldByName("KISI_ADI").AsString() + " " + BtQry.FieldByName("KISI_SOYADI").AsString()
            val evTel = BtQry.FieldByName("EV_TELEGON").AsString()
            val isTel = BtQry.FieldByName("IS_TELEFON").AsString()
            // Shows EV_TELEGON if it is non-empty, otherwise IS_TELEFON, otherwise an empty
            // string. GSM_TELEFON has its own label.
            findViewById<BtLabel>(R.id.TELEFON).text = if (evTel.isNotEmpty()) evTel else if (isTel.isNotEmpty()) isTel else ""
            findViewById<BtLabel>(R.id.EPOSTA).text = BtQry.FieldByName("EPOSTA").AsString()
            findViewById<BtLabel>(R.id.GSM_TELEFON).text = BtQry.FieldByName("GSM_TELEFON").AsString()
            findViewById<BtLabel>(R.id.ACIK_ADRESI).text = BtQry.FieldByName("ACIK_ADRESI").AsString()
            cariKodu = BtQry.FieldByName("CARI_KODU").AsString()
            // Prospects, and customers without a code, get an empty label. PDFPaylas reads this
            // label text rather than cariKodu.
            findViewById<BtLabel>(R.id.CARI_KODU).text = if (aday || cariKodu.isEmpty()) "" else "Cari Kodu: $cariKodu"
        }
        BtQry.Close()

        if (!aday) {

            val BtQry2 = BtQuery()

            // ISLEM_ADI comes from TBLCARIISLEM by matching BELGE_TIPI. BAKIYE is BORC minus
            // ALACAK with nulls taken as 0. Rows are filtered by branch code and by the record id
            // from GetCariRecID, and sorted by date, then REC_NO.
            BtQry2.sql.text = "SELECT REC_NO, TARIH, (SELECT ISLEM_ADI FROM TBLCARIISLEM WHERE HR.BELGE_TIPI = ISLEM_BELGE_TIPI) AS ISLEM_ADI, EVRAK_NO, VADE_TARIH, BORC, ALACAK, KAYIT_ACIKLAMA, IFNULL(BORC,0)-IFNULL(ALACAK,0) AS BAKIYE, BELGE_NO, BELGE_TIPI, MODUL_KOD FROM TBLCARIHR HR WHERE 1 = 1 "
            BtQry2.sql.Add("AND SUBE_KODU = " + appInfo.getAppSube_Kodu() + " ")
            BtQry2.sql.Add("AND CARI_KODU_RECID = " + GetCariRecID(cariKodu) + " ORDER BY TARIH, REC_NO")
            BtQry2.Open()

            if (BtQry2.Found()) {
                // The "no record" text is hidden only when rows exist. With no rows, the list gets
                // no adapter and the text stays visible.
                findViewById<TextView>(R.id.tvKayitBulunumadi).visibility = View.GONE

                if (BtQry2.Found()) {
                    BtQry2.First()
                    // The loop starts at First and calls Next once per row, for RecordCount rows.
                    for (i in 0 until BtQry2.RecordCount()) {
                        val cariData = CariHRData()

                        cariData.evrakNo = BtQry2.FieldByName("EVRAK_NO").AsString()
                        // Only the part before 'T' is passed to TarihDuzenle, so a date-time value
                        // keeps just its date part. An empty split result gives "".
                        cariData.tarih = if (BtDelimitter(BtQry2.FieldByName("TARIH").AsString(), 'T').size > 0) TarihDuzenle(BtDelimitter(BtQry2.FieldByName("TARIH").AsString(), 'T')[0]) else ""
                        cariData.vTarih = if (BtDelimitter(BtQry2.FieldByName("VADE_TARIH").AsString(), 'T').size > 0) TarihDuzenle(BtDelimitter(BtQry2.FieldByName("VADE_TARIH").AsString(), 'T')[0]) else ""
                        cariData.islem = BtQry2.FieldByName("ISLEM_ADI").AsString()
                        cariData.aciklama = BtQry2.FieldByName("KAYIT_ACIKLAMA").AsString()
                        // Both values are for the single row, not a running total. bakiye is
                        // computed in Kotlin and bakiye2 comes from SQL with nulls as 0. For
                        // example, BORC 150 and ALACAK 40 give 110 in both.
                        cariData.bakiye = BtFloatToStrOnd((BtQry2.FieldByName("BORC").AsFloat() - BtQry2.FieldByName("ALACAK").AsFloat()).toString())
                        cariData.bakiye2 = BtFloatToStrOnd(BtQry2.FieldByName("BAKIYE").AsFloat().toString())
                        cariHRVeriler.add(cariData)
                        BtQry2.Next()
                    }
                }
                cariHRAdapter = CRMCariHareketAdapter(appContext as Activity, cariHRVeriler)
                findViewById<ListView>(R.id.lvCariHareket).adapter = cariHRAdapter
            }
            BtQry2.Close()

            val BtQry3 = BtQuery()

            BtQry3.sql.text = "SELECT \n"
            // At most one of the two columns is non-zero. For example, totals of 500 debit and 200
            // credit give BORC_BAKIYE 300 and ALACAK_BAKIYE 0. Equal totals give 0 for both.
            BtQry3.sql.Add("CASE WHEN IFNULL(BORC_TOPLAM,0)>IFNULL(ALACAK_TOPLAM,0) THEN IFNULL(BORC_TOPLAM,0)-IFNULL(ALACAK_TOPLAM,0) ELSE 0 END AS BORC_BAKIYE,\n")
            BtQry3.sql.Add("CASE WHEN IFNULL(BORC_TOPLAM,0)<IFNULL(ALACAK_TOPLAM,0) THEN IFNULL(ALACAK_TOPLAM,0)-IFNULL(BORC_TOPLAM,0) ELSE 0 END AS ALACAK_BAKIYE\n")
            BtQry3.sql.Add("FROM TBLCARISB WHERE CARI_KODU = '$cariKodu'")
            BtQry3.Open()

            if (BtQry3.Found()) {
                // Credit is checked first. When both values are 0, the labels are cleared but the
                // panel stays visible. With no TBLCARISB row, the whole panel is hidden.
                if (BtQry3.FieldByName("ALACAK_BAKIYE").AsFloat() > 0) {
                    findViewById<BtLabel>(R.id.tvCariBakiye2).text = "Alacak Bakiye"
                    findViewById<BtLabel>(R.id.tvCariBakiyeMiktar2).text = BtFloatToStrOnd(BtQry3.FieldByName("ALACAK_BAKIYE").AsFloat().toString())
                } else if (BtQry3.FieldByName("BORC_BAKIYE").AsFloat() > 0) {
                    findViewById<BtLabel>(R.id.tvCariBakiye2).text = "Borç Bakiye"
                    findViewById<BtLabel>(R.id.tvCariBakiyeMiktar2).text = BtFloatToStrOnd(BtQry3.FieldByName("BORC_BAKIYE").AsFloat().toString())
                } else {
                    findViewById<BtLabel>(R.id.tvCariBakiye2).text = ""
                    findViewById<BtLabel>(R.id.tvCariBakiyeMiktar2).text = ""
                }
            } else {
                findViewById<LinearLayout>(R.id.llBakiye).visibility = View.GONE
            }
            BtQry3.Close()
        }
    }

    // Shows or hides the action buttons one after another with a short delay
    fun FabMenu(acKapa: Boolean = false) {
        // INVISIBLE keeps each button's layout space, so the positions don't shift while items
        // appear one by one.
        val i = if (acKapa) View.VISIBLE else View.INVISIBLE

        if (acKapa) {
            // The worker thread does the 100 ms sleeps so they don't block the UI thread. Every
            // visibility change is posted back with runOnUiThread. Opening goes from Not up to
            // Teklif; closing runs in reverse.
            Thread(Runnable {
                runOnUiThread {
                    findViewById<FloatingActionButton>(R.id.fabCRMNot).visibility = i
                    findViewById<TextView>(R.id.tvCRMNot).visibility = i
                }
                Thread.sleep(100)

                runOnUiThread {
                    findViewById<FloatingActionButton>(R.id.fabCRMDuzenle).visibility = i
                    findViewById<TextView>(R.id.tvCRMDuzenle).visibility = i
                }
                Thread.sleep(100)

                runOnUiThread {
                    findViewById<FloatingActionButton>(R.id.fabCRMZiyaret).visibility = i
                    findViewById<TextView>(R.id.tvCRMZiyaret).visibility = i
                }
                Thread.sleep(100)

                runOnUiThread {
                    findViewById<FloatingActionButton>(R.id.fabCRMYolTarifi).visibility = i
                    findViewById<TextView>(R.id.tvCRMYolTarifi).visibility = i
                }

                if (!aday) {
                    Thread.sleep(100)
                    runOnUiThread {
                        findViewById<FloatingActionButton>(R.id.fabCRMSiparis).visibility = i
                        findViewById<TextView>(R.id.tvCRMSiparis).visibility = i
                    }
                    Thread.sleep(100)

                    runOnUiThread {
                        findViewById<FloatingActionButton>(R.id.fabCRMTeklif).visibility = i
                        findViewById<TextView>(R.id.tvCRMTeklif).visibility = i
                    }
                }
            }).start()

        } else {
            Thread(Runnable {
                if (!aday) {
                    runOnUiThread {
                        findViewById<FloatingActionButton>(R.id.fabCRMTeklif).visibility = i
                        findViewById<TextView>(R.id.tvCRMTeklif).visibility = i
                    }
                    Thread.sleep(100)

                    runOnUiThread {
                        findViewById<FloatingActionButton>(R.id.fabCRMSiparis).visibility = i
                        findViewById<TextView>(R.id.tvCRMSiparis).visibility = i
                    }
                    Thread.sleep(100)
                }

                runOnUiThread {
                    findViewById<FloatingActionButton>(R.id.fabCRMYolTarifi).visibility = i
                    findViewById<TextView>(R.id.tvCRMYolTarifi).visibility = i
                }
                Thread.sleep(100)

                runOnUiThread {
                    findViewById<FloatingActionButton>(R.id.fabCRMZiyaret).visibility = i
                    findViewById<TextView>(R.id.tvCRMZiyaret).visibility = i
                }
                Thread.sleep(100)

                // Duzenle and Not are posted back to back with no pause, so they hide together at
                // the end of a close.
                runOnUiThread {
                    findViewById<FloatingActionButton>(R.id.fabCRMDuzenle).visibility = i
                    findViewById<TextView>(R.id.tvCRMDuzenle).visibility = i
                }

                runOnUiThread {
                    findViewById<FloatingActionButton>(R.id.fabCRMNot).visibility = i
                    findViewById<TextView>(R.id.tvCRMNot).visibility = i
                }
            }).start()
        }
    }

    fun TeklifClicked() {
        // The document type is set on a shared global, and the account and salesperson codes are
        // stored as values, before Fatura is started. The only difference from SiparisClicked is
        // the type value, which is 21 there.
        FATURA_BELGE_TIPI = 31
        VeriKaydetString(cariKodu, "FaturaCariKodu")
        VeriKaydetString(plasiyerKodu, "FaturaPlasiyerKodu")
        startActivity(Intent(appContext, Fatura::class.java))
        FabMenu()
    }

    fun SiparisClicked() {
        FATURA_BELGE_TIPI = 21
        VeriKaydetString(cariKodu, "FaturaCariKodu")
        VeriKaydetString(plasiyerKodu, "FaturaPlasiyerKodu")
        startActivity(Intent(appContext, Fatura::class.java))
        FabMenu()
    }

    fun NotClicked() {
        // Each launch handler also closes the menu after starting the screen.
        startActivity(Intent(appContext, CRMNot::class.java))
        FabMenu()
    }

    fun ZiyaretClicked() {
        // This handler does not read ziyaretKontrol.
        startActivity(Intent(appContext, CRMSurec::class.java))
        FabMenu()
    }

    fun DuzenleClicked() {
        // Stored under "CRMKayitCrmNo", a different key from the "CrmNo" this screen reads in
        // onCreate.
        VeriKaydetString(crmNo, "CRMKayitCrmNo")
        startActivity(Intent(appContext, CRMMusteri::class.java))
        FabMenu()
    }

    fun YolTarifiClicked() {
        val BtQry = BtQuery()

        // KONUM is queried again here, so this works even when location tracking was never set up.
        BtQry.sql.text = "SELECT KONUM FROM TBLCRM_KAYIT WHERE CRM_NO = '$crmNo'"
        BtQry.Open()
        if (BtQry.Found()) {
            if (BtQry.FieldByName("KONUM").AsString().isNotEmpty()) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The URI has the form "geo:0,0?q=lat,lng (label)", with the label taken from
                    // the stored "Cari" value. For example, "41.01;28.97" with label X gives
                    // "geo:0,0?q=41.01,28.97 (X)".
                    intent.data = Uri.parse("geo:0,0?q=" + BtDelimitter(BtQry.FieldByName("KONUM").AsString(), ';')[0] + "," + BtDelimitter(BtQry.FieldByName("KONUM").AsString(), ';')[1] + " (" + KayitliVeriString("Cari") + ")")
                    // The intent starts only if some app can handle it. Otherwise nothing is
                    // shown, and a malformed KONUM ends in the error message instead.
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent)
                    }
                } catch (ex: Exception) {
                    BtMes("Hata", ex.message.toString())
                }
            } else
                BtMes("Müşteri Konum Kaydı Bulunamadı...")
        } else
            BtMes("Müşteri Konum Kaydı Bulunamadı...")
        BtQry.Close()

        // The menu closes whether or not a location was found.
        FabMenu()
    }

    /**
     * The PDF is built from the current label texts and cariHRVeriler, not from new queries, so it
     * shows exactly what MusteriBilgi loaded. The file name is crmNo, "_" and a timestamp that
     * uses hyphens instead of colons.
     */
    fun PDFPaylas() {
        val dateFormat = SimpleDateFormat("dd-MM-yyyy HH-mm-ss")
        val dateStr = "" + dateFormat.format(Date())
        val FileName = crmNo + "_" + dateStr
        var pdfContent = ""
        pdfContent += "$crmNo  - ${findViewById<BtLabel>(R.id.KISI_ADI).text}\n"
        if (!aday && findViewById<BtLabel>(R.id.CARI_KODU).text.isNotEmpty()) {
            pdfContent += "Cari Kodu: ${findViewById<BtLabel>(R.id.CARI_KODU).text}\n"
        }
        if (findViewById<BtLabel>(R.id.TELEFON).text.isNotEmpty()) {
            pdfContent += "Telefon: ${findViewById<BtLabel>(R.id.TELEFON).text}\n"
        }
        if (findViewById<BtLabel>(R.id.EPOSTA).text.isNotEmpty()) {
            pdfContent += "E-Posta: ${findViewById<BtLabel>(R.id.EPOSTA).text}\n"
        }
        if (findViewById<BtLabel>(R.id.GSM_TELEFON).text.isNotEmpty()) {
            pdfContent += "GSM Telefon: ${findViewById<BtLabel>(R.id.GSM_TELEFON).text}\n"
        }
        if (findViewById<BtLabel>(R.id.ACIK_ADRESI).text.isNotEmpty()) {
            pdfContent += "Açık Adresi: ${findViewById<BtLabel>(R.id.ACIK_ADRESI).text}\n"
        }
        if (!aday && findViewById<BtLabel>(R.id.tvCariBakiye2).text.isNotEmpty() && findViewById<BtLabel>(R.id.tvCariBakiyeMiktar2).text.isNotEmpty())
            pdfContent += "${findViewById<BtLabel>(R.id.tvCariBakiye2).text}: ${findViewById<BtLabel>(R.id.tvCariBakiyeMiktar2).text}\n"

        pdfContent += "\n\n\n--------------------------------------------\n\n\n"

        // Rows come from the grid's loaded data. Missing fields print as "-", except the name
        // parts, which print as "".
        if (findViewById<BtGrid>(R.id.GrdYetkililer).RecordCount() > 0) {
            pdfContent += "Yetkililer\n\n"
            for (i in 0 until findViewById<BtGrid>(R.id.GrdYetkililer).RecordCount()) {
                findViewById<BtGrid>(R.id.GrdYetkililer).getRowByIndex(i)?.let { row ->
                    val yetkiliIsim = row["YETKILI_ISIM"]
                    val yetkiliSoyisim = row["YETKILI_SOYISIM"]
                    val yetkiliTelefon = row["YETKILI_TELEFON"]
                    val yetkiliCepTel = row["YETKILI_CEP_TEL"]
                    val yetkiliEposta = row["YETKILI_EPOSTA"]
                    val yetkiliGorevi = row["YETKILI_GOREVI"]
                    pdfContent += "Yetkili İsim: ${yetkiliIsim ?: ""} ${yetkiliSoyisim ?: ""}\nYetkili Telefon: ${yetkiliTelefon ?: "-"}\nYetkili Cep Tel: ${yetkiliCepTel ?: "-"}\nYetkili Eposta: ${yetkiliEposta ?: "-"}\nYetkili Görevi: ${yetkiliGorevi ?: "-"}\n\n------------------------------------------\n\n"
                }
            }
        }
        if (!aday && cariHRVeriler.size > 0) {
            pdfContent += "\n\n\n--------------------------------------------\n\n\n"
            pdfContent += "Cari Hareketleri\n\n"
            for (cariHR in cariHRVeriler) {
                pdfContent += "${cariHR.evrakNo}Tarih: ${cariHR.tarih}\nİşlem: ${cariHR.islem}\nVade Tarihi: ${cariHR.vTarih}\nTutar: ${cariHR.bakiye}\nBakiye: ${cariHR.bakiye2}\nAçıklama: ${cariHR.aciklama}\n\n--------------------------------------------\n\n"
            }
        }

        // Newlines become '|', which is passed to PDFOlustur as its separator, so any '|' already
        // in a field value is also treated as a break.
        pdfContent = pdfContent.replace("\n", "|")

        PDFOlustur(pdfContent, FileName, FileName, '|')

        // The same file name is used both to create and to share the PDF.
        PDFPaylas(FileName)
    }

    public override fun onResume() {
        // Updates removed in onStop are re-registered here. If LocManagerSetup never ran, both
        // fields are null and nothing happens.
        super.onResume()
        if (locationManager != null && locationListener != null)
            locationManager!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)
    }

    public override fun onStop() {
        super.onStop()
        // The safe call skips this when LocManagerSetup never ran.
        locationManager?.removeUpdates(locationListener)
    }

    public override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.crm_bilgi_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    public override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.menu_paylas -> {
                // On API 23 and later, the PDF needs write storage permission. If it is missing,
                // the PDF is deferred to a listener that runs it only for request code 0 with
                // RESULT_OK. Below API 23, it is created directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) === PackageManager.PERMISSION_GRANTED) {
                        PDFPaylas()
                    } else {
                        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
                        setBtAltFormEventListener(object : BtAltFormEventListener {
                            override fun ActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
                                super.ActivityResult(requestCode, resultCode, intent)
                                if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
                                    PDFPaylas()
                                }
                            }
                        })
                    }
                } else {
                    PDFPaylas()
                }
            }
        }

        // All items, including share, fall through to the base class result.
        return super.onOptionsItemSelected(item)
    }
}
