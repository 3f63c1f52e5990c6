/*
 * Builds a three-tab report screen that lists customer records together with the latest process of
 * their representative, then plots the stored locations on a map. The report button runs on a
 * worker thread. It checks the salesperson code through a web query when one is typed, copies the
 * filters into fields, writes the grid's SQL and polls the grid until its service call finishes
 * before opening the list tab. The map button reads the grid rows into two sets of parallel
 * coordinate lists, passes the permission and GPS checks, and hands off to MapSetup, which draws
 * one marker per list entry. The map therefore shows only what the last report loaded, and its
 * button appears only when that report returned rows.
 */
package com.obvatia.atikerp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TabHost
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtAltFormEventListener
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtUseWebServis
import com.obvatia.bitekmobil.ServiceCheck
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.getAppContext
import com.obvatia.bitekmobil.getLastKnownLocation
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

/**
 * Tabs are indexed 0 filter, 1 list and 2 map. The list and map headers stay hidden until their
 * content exists, so every change of currentTab in this class is paired with a visibility change
 * of currentTabView.
 */
class PlasiyerKonumRapor : BtAltForm() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Form açılış işlemleri.
        setContentView(R.layout.activity_plasiyer_konum_rapor)

        //Constraint Layout atanıyor.
        setCl(findViewById(R.id.clPlasiyerKonumRapor))

        val lblBilgi = findViewById<BtLabel>(R.id.lblBilgi)

        lblBilgi.text = GirisBilgi()

        title = "Plasiyer Konum Raporu"

        val tab = findViewById<TabHost>(R.id.tabHostPKR)

        // setup() must run before addTab when the TabHost is found by id rather than hosted by a
        // TabActivity.
        tab.setup()

        //Tab sayfaları oluşturuluyor.
        val filtre = findViewById<TabHost>(R.id.tabHostPKR).newTabSpec(this.getString(R.string.Filtre))

        filtre.setContent(R.id.Filtre)
        filtre.setIndicator(this.getString(R.string.Filtre))

        findViewById<TabHost>(R.id.tabHostPKR).addTab(filtre)

        val liste=findViewById<TabHost>(R.id.tabHostPKR).newTabSpec("Liste")

        liste.setContent(R.id.Liste)
        liste.setIndicator("Liste")

        findViewById<TabHost>(R.id.tabHostPKR).addTab(liste)

        val harita=findViewById<TabHost>(R.id.tabHostPKR).newTabSpec("Harita")

        harita.setContent(R.id.Harita)
        harita.setIndicator("Harita")

        findViewById<TabHost>(R.id.tabHostPKR).addTab(harita)

        // currentTabView is the indicator of the selected tab, so each tab is selected briefly
        // just to hide its header. Ending on 0 leaves only the filter header visible and the
        // filter page open.
        tab.currentTab = 2
        findViewById<TabHost>(R.id.tabHostPKR).currentTabView!!.visibility = View.INVISIBLE

        tab.currentTab = 1
        findViewById<TabHost>(R.id.tabHostPKR).currentTabView!!.visibility = View.INVISIBLE

        tab.currentTab = 0

        //Plasiyer Edit event'ı oluşturuluyor.
        findViewById<BtEdit>(R.id.PLASIYER_KODU).setBtEditEventListener(object :
            BtEditEventListener {
            // Runs when focus leaves the salesperson code edit. An empty code skips the lookup, so
            // the name field keeps its current text.
            override fun BtExit() {
                if (findViewById<BtEdit>(R.id.PLASIYER_KODU).BtDataText().isNotEmpty()) {
                    // The name is cleared first so that a stale name never stays beside a new code
                    // while the lookup runs or after it fails.
                    findViewById<BtEdit>(R.id.PLASIYER_ADI).SetText("")

                    // The web query and its wait loop block, so they run on a worker thread, and
                    // widgets are touched again only inside runOnUiThread.
                    Thread {
                        //Query nesnesi oluşturuluyor.
                        val Plasiyer = BtQuery()
                        Plasiyer.BtUseWebServis = true
                        //SQL komut satırı yazılıyor ve sorgu açılıyor.
                        Plasiyer.sql.text =
                            "SELECT PLASIYER_ADI FROM TBLPLASIYERSB WHERE PLASIYER_KODU = '${sqlText(findViewById<BtEdit>(
                                R.id.PLASIYER_KODU
                            ).BtDataText())}'"
                        // Open starts the request and returns before the answer arrives.
                        // ServiceCheck turns true once the call is done and is checked every 50 ms
                        // with no time limit.
                        Plasiyer.Open()
                        //Service Check işlemi tamamlanana kadar bekle.
                        while (!Plasiyer.ServiceCheck) {
                            Thread.sleep(50)
                        }
                        //Kayıt bulunamama durumunda işlemler.
                        runOnUiThread {
                            // Found is false when no row matched the typed code, and the message
                            // repeats that code.
                            if (!Plasiyer.Found())
                                BtMes("Plasiyer Kodu Hatalı: ${findViewById<BtEdit>(R.id.PLASIYER_KODU).BtDataText()}")
                            else
                                findViewById<BtEdit>(R.id.PLASIYER_ADI).SetText(Plasiyer.FieldByName("PLASIYER_ADI").AsString())
                        }
                    }.start()
                }
            }
        })

        findViewById<BitekBt>(R.id.BtnILRehber).setBitekBtEventListener(object : BitekBtEventListener {
            // After a province is chosen through the guide, the district guide's query is narrowed
            // to districts whose province code belongs to that province name. sqlText doubles any
            // quote inside the name, so O'Ba becomes O''Ba.
            override fun BtAfterGuide() {
                findViewById<BitekBt>(R.id.BtnILCERehber).setBtSQL("SELECT ILCE_ISIM, ILCE_KODU FROM BITEK_ILCELER WHERE IL_KODU = (SELECT IL_KODU FROM BITEK_ILLER WHERE IL_ISIM = '${sqlText(findViewById<BtEdit>(R.id.IL).BtDataText())}')")
            }
        })

        //Filtre temizle butonunun click event'ı.
        findViewById<Button>(R.id.BtnFiltreTemizle).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // The district guide query is reset too, so after clearing the filters it no
                // longer lists only the districts of the earlier province.
                findViewById<BtPanel>(R.id.PnlFiltre).BtClearValues()
                findViewById<BitekBt>(R.id.BtnILCERehber).setBtSQL("")
            }
        })

        findViewById<Button>(R.id.BtnHarita).setOnClickListener(object : View.OnClickListener{
            // Rebuilds the marker data from the grid on each click, and all eight lists are
            // cleared so repeated clicks never duplicate markers. Entries at the same index in the
            // lat, long, title and snippet lists describe one marker, so those lists must grow
            // together.
            override fun onClick(p0: View?) {
                srcMarkerLatList.clear()
                srcMarkerLongList.clear()
                srcMarkerTitleList.clear()
                srcMarkerSnippetList.clear()

                markerLatList.clear()
                markerLongList.clear()
                markerTitleList.clear()
                markerSnippetList.clear()

                for (i in 0 until findViewById<BtGrid>(R.id.GrdListe).RecordCount()) {
                    //Süreç Konumları doluysa
                    if (!findViewById<BtGrid>(R.id.GrdListe).getRowByIndex(i)?.get("SUREC_KONUM").isNullOrEmpty()) {
                        // Rows whose process location is null or empty add no process marker. The
                        // value is read as latitude;longitude, so "41.01;28.97" gives lat 41.01
                        // and long 28.97.
                        srcMarkerLatList.add(BtDelimitter(
                            findViewById<BtGrid>(R.id.GrdListe).getRowByIndex(i)!!.get("SUREC_KONUM")!!,
                            ';'
                        )[0].toDouble())
                        srcMarkerLongList.add(BtDelimitter(
                            findViewById<BtGrid>(R.id.GrdListe).getRowByIndex(i)!!.get("SUREC_KONUM")!!,
                            ';'
                        )[1].toDouble())

                        // The process marker title is the salesperson name and the process date on
                        // two lines, and a missing value becomes an empty string.
                        srcMarkerTitleList.add("${findViewById<BtGrid>(R.id.GrdListe).getRowByIndex(i)?.get("PLASIYER_ADI") ?: ""}\n${findViewById<BtGrid>(R.id.GrdListe).getRowByIndex(i)?.get("TARIH") ?: ""}")
                        srcMarkerSnippetList.add("")
                    }

                    //Crm Konumu Doluysa.
                    if (!findViewById<BtGrid>(R.id.GrdListe).getRowByIndex(i)?.get("CRM_KONUM").isNullOrEmpty()) {
                        // The customer's own stored location gives a second, independent marker,
                        // so one row can add zero, one or two markers.
                        markerLatList.add(BtDelimitter(findViewById<BtGrid>(R.id.GrdListe).getRowByIndex(i)!!.get("CRM_KONUM")!!, ';')[0].toDouble())
                        markerLongList.add(BtDelimitter(findViewById<BtGrid>(R.id.GrdListe).getRowByIndex(i)!!.get("CRM_KONUM")!!, ';')[1].toDouble())

                        markerTitleList.add("${findViewById<BtGrid>(R.id.GrdListe).getRowByIndex(i)?.get("CRM_ADI") ?: ""}")
                        markerSnippetList.add("")
                    }
                }

                    // From Android 6.0 location is a runtime permission. Older versions grant it
                    // at install, so the else branch goes straight to the GPS check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Only coarse location is checked here. The my-location layer and the
                        // network provider updates in MapSetup run only after this check has
                        // passed.
                        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            //locationManager nesnesi oluşturuluyor.
                            val locationManager = (getAppContext() as Activity).getSystemService(LOCATION_SERVICE) as LocationManager

                            // Any exception from the provider check or the prompt is caught and
                            // dropped, and in that case nothing is drawn.
                            try {
                                //Eğer GPS kapalıysa kullanıcıyı konum ayarlarına yönlendir.
                                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                    // With GPS off, the user is asked to open the location
                                    // settings. Declining the prompt leaves the map untouched.
                                    Sor(getString(R.string.Onay), getString(R.string.GPS_Kapali_Hata_Ayarlar_Yonlendirme), null, object : BtMesEventListener{
                                        override fun BtMesEvetClick() {
                                            // This handler is registered before the settings
                                            // screen starts, so it is in place when the result for
                                            // request code 0 returns. resultCode is not consulted;
                                            // the GPS provider state is read again instead, and
                                            // MapSetup runs only if GPS is now on.
                                            setBtAltFormEventListener(object : BtAltFormEventListener{
                                                override fun ActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                                                    super.ActivityResult(requestCode, resultCode, data)
                                                    if (requestCode == 0 && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                                                        MapSetup()
                                                }
                                            })
                                            startActivityForResult(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0)
                                        }
                                    })
                                } else {
                                    MapSetup()
                                }
                            } catch(ex: Exception) {}
                        }
                        else {
                            // Registered ahead of the permission request. The grant is also
                            // handled in onRequestPermissionsResult below, which calls MapSetup
                            // for the same request code 0.
                            setBtAltFormEventListener(object : BtAltFormEventListener{
                                override fun ActivityResult(
                                    requestCode: Int,
                                    resultCode: Int,
                                    data: Intent?
                                ) {
                                    super.ActivityResult(requestCode, resultCode, data)
                                    if (requestCode == 0 && resultCode == RESULT_OK) {
                                        //Harita atamasını yap.
                                        MapSetup()
                                    }
                                }
                            })

                            // Request code 0 is shared with the settings activity started above,
                            // and every result path tests for 0.
                            requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 0)
                        }
                    } else {
                        //locationManager nesnesi oluşturuluyor.
                        val locationManager = (getAppContext() as Activity).getSystemService(LOCATION_SERVICE) as LocationManager

                        // Same GPS check and settings prompt as the Android 6.0+ branch, without a
                        // permission check.
                        try {
                            //Eğer GPS kapalıysa kullanıcıyı konum ayarlarına yönlendir.
                            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                Sor(getString(R.string.Onay), getString(R.string.GPS_Kapali_Hata_Ayarlar_Yonlendirme), null, object : BtMesEventListener{
                                    override fun BtMesEvetClick() {
                                        setBtAltFormEventListener(object : BtAltFormEventListener{
                                            override fun ActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                                                super.ActivityResult(requestCode, resultCode, data)
                                                if (requestCode == 0 && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                                                    MapSetup()
                                            }
                                        })
                                        startActivityForResult(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0)
                                    }
                                })
                            } else {
                                MapSetup()
                            }
                        } catch(ex: Exception) {}
                    }
            }
        })

        findViewById<BitekBt>(R.id.BtnRapor).setBitekBtEventListener(object : BitekBtEventListener{
            // The whole report, validation included, runs on one worker thread because both the
            // salesperson lookup and the grid load are awaited by polling.
            override fun BtAfterClick() {
                // Set to false only when a typed salesperson code is not found. An empty code
                // leaves it true, and the report then covers every salesperson.
                var PlasiyerKontrol = true

                Thread {
                    // Hides the map header and returns to the filter page before reloading, so a
                    // map built from the previous rows cannot be reached from its tab.
                    runOnUiThread {
                        findViewById<TabHost>(R.id.tabHostPKR).currentTab = 2
                        findViewById<TabHost>(R.id.tabHostPKR).currentTabView!!.visibility = View.INVISIBLE
                        findViewById<TabHost>(R.id.tabHostPKR).currentTab = 0
                    }

                    //Plasiyer Adı boşaltılıyor.
                    if (findViewById<BtEdit>(R.id.PLASIYER_KODU).BtDataText().isNotEmpty()) {
                        // Same lookup as in BtExit, done inline here so that a failed lookup can
                        // stop the report.
                        runOnUiThread { findViewById<BtEdit>(R.id.PLASIYER_ADI).SetText("") }

                        //Query nesnesi oluşturuluyor.
                        val Plasiyer = BtQuery()
                        Plasiyer.BtUseWebServis = true
                        //SQL komut satırı yazılıyor ve sorgu açılıyor.
                        Plasiyer.sql.text =
                            "SELECT PLASIYER_ADI FROM TBLPLASIYERSB WHERE PLASIYER_KODU = '${sqlText(findViewById<BtEdit>(
                                R.id.PLASIYER_KODU
                            ).BtDataText())}'"
                        Plasiyer.Open()
                        //Service Check işlemi tamamlanana kadar bekle.
                        while (!Plasiyer.ServiceCheck) {
                            Thread.sleep(50)
                        }
                        //Kayıt bulunamama durumunda işlemler.
                        if (!Plasiyer.Found()) {
                            runOnUiThread { BtMes("Plasiyer Kodu Hatalı: ${findViewById<BtEdit>(R.id.PLASIYER_KODU).BtDataText()}") }
                            PlasiyerKontrol = false
                        }
                        else
                            runOnUiThread { findViewById<BtEdit>(R.id.PLASIYER_ADI).SetText(Plasiyer.FieldByName("PLASIYER_ADI").AsString()) }
                    }

                    // The filter panel's BtCheckUnBoundFields must also return true. Otherwise no
                    // query runs and the tabs stay as set above.
                    if (PlasiyerKontrol &&
                        findViewById<BtPanel>(R.id.PnlFiltre).BtCheckUnBoundFields()) {

                        // Filter values are copied into fields before the SQL is built. Each
                        // expression yields the edit text itself, and an empty filter adds no
                        // condition below.
                        plasiyerF = if (findViewById<BtEdit>(R.id.PLASIYER_KODU).BtDataText().isNotEmpty()) findViewById<BtEdit>(
                            R.id.PLASIYER_KODU
                        ).BtDataText() else ""
                        ulkeF = if (findViewById<BtEdit>(R.id.ULKE).BtDataText().isNotEmpty()) findViewById<BtEdit>(
                            R.id.ULKE
                        ).BtDataText() else ""
                        ilF = if (findViewById<BtEdit>(R.id.IL).BtDataText().isNotEmpty()) findViewById<BtEdit>(
                            R.id.IL
                        ).BtDataText() else ""
                        ilceF = if (findViewById<BtEdit>(R.id.ILCE).BtDataText().isNotEmpty()) findViewById<BtEdit>(
                            R.id.ILCE
                        ).BtDataText() else ""
                        basTarF = if (findViewById<BtEdit>(R.id.BASTAR).BtDataText().isNotEmpty()) findViewById<BtEdit>(
                            R.id.BASTAR
                        ).BtDataText() else ""
                        bitTarF = if (findViewById<BtEdit>(R.id.BITTAR).BtDataText().isNotEmpty()) findViewById<BtEdit>(
                            R.id.BITTAR
                        ).BtDataText() else ""

                        // Column names to show, in the order the SQL returns them. baslikTextList
                        // gives the header caption at the same index, so the two lists must stay
                        // aligned.
                        var baslikSorguList = arrayListOf<String>()
                        baslikSorguList.add("CRM_NO")
                        baslikSorguList.add("CRM_ADI")
                        baslikSorguList.add("IL")
                        baslikSorguList.add("ILCE")
                        baslikSorguList.add("ULKE")
                        baslikSorguList.add("PLASIYER_KODU")
                        baslikSorguList.add("PLASIYER_ADI")
                        baslikSorguList.add("SUREC_TIPI")
                        baslikSorguList.add("TARIH")
                        baslikSorguList.add("SUREC_KAYIT_NO")
                        baslikSorguList.add("CRM_KONUM")
                        baslikSorguList.add("SUREC_KONUM")

                        var baslikTextList = arrayListOf<String>()
                        baslikTextList.add("Crm No")
                        baslikTextList.add("Crm Adı")
                        baslikTextList.add("İl")
                        baslikTextList.add("İlçe")
                        baslikTextList.add("Ülke")
                        baslikTextList.add("Plasiyer Kodu")
                        baslikTextList.add("Plasiyer Adı")
                        baslikTextList.add("Süreç Tipi")
                        baslikTextList.add("Tarih")
                        baslikTextList.add("Süreç Kayıt No")
                        baslikTextList.add("Crm Konum")
                        baslikTextList.add("Süreç Konum")

                        // The two location columns are hidden in the grid but stay in its rows,
                        // where the map button reads them by name.
                        var innvList = arrayListOf<String>()
                        innvList.add("CRM_KONUM")
                        innvList.add("SUREC_KONUM")

                        // For each customer, the inner query sets KAYIT_NO to the highest
                        // TBLCRM_SUREC REC_NO whose responsible person is the customer's
                        // representative within the date filter, or -1 when there is none. Each
                        // CASE then yields '' for -1 and otherwise the process salesperson, type,
                        // date and time, number and location. An end date alone gives
                        // SUREC_BAS_TARIH <= end, a start date alone gives >= start, and both give
                        // BETWEEN. With a salesperson filter, rows with an empty PLASIYER_KODU are
                        // kept beside matching ones, while country, province and district compare
                        // exact text.
                        findViewById<BtGrid>(R.id.GrdListe).btSQL.text = "SELECT * FROM (" +
                                "SELECT CRM.CRM_NO, CRM.CRM_ADI, ISNULL(CRM.ADRES_IL, '') AS IL, ISNULL(CRM.ADRES_ILCE, '') AS ILCE, ISNULL(CRM.ADRES_ULKE, '') AS ULKE" +
                                "\n,CASE CRM.KAYIT_NO" +
                                "\n\tWHEN -1 THEN ''" +
                                "\n\tELSE (SELECT PLASIYER_KODU FROM TBLPLASIYERSB WHERE PLASIYER_KODU = (SELECT SUREC_SORUMLU_SICILNO FROM TBLCRM_SUREC WHERE REC_NO = CRM.KAYIT_NO))" +
                                "\n\tEND AS PLASIYER_KODU" +
                                "\n,CASE CRM.KAYIT_NO" +
                                "\n\tWHEN -1 THEN ''" +
                                "\n\tELSE (SELECT PLASIYER_ADI FROM TBLPLASIYERSB WHERE PLASIYER_KODU = (SELECT SUREC_SORUMLU_SICILNO FROM TBLCRM_SUREC WHERE REC_NO = CRM.KAYIT_NO))" +
                                "\n\tEND AS PLASIYER_ADI" +
                                "\n,CASE CRM.KAYIT_NO" +
                                "\n\tWHEN -1 THEN ''" +
                                "\n\tELSE (SELECT SUREC_ADI FROM TBLCRM_SRCSB WHERE SUREC_TIPI = (SELECT SUREC_TIPI FROM TBLCRM_SUREC WHERE REC_NO = CRM.KAYIT_NO))" +
                                "\n\tEND AS SUREC_TIPI" +
                                "\n,CASE CRM.KAYIT_NO" +
                                "\n\tWHEN -1 THEN ''" +
                                "\n\tELSE (SELECT CONVERT(VARCHAR, SUREC_BAS_TARIH, 104) + ' ' + SUREC_BAS_SAAT FROM TBLCRM_SUREC WHERE REC_NO = CRM.KAYIT_NO)" +
                                "\n\tEND AS TARIH" +
                                "\n,CASE CRM.KAYIT_NO " +
                                "\n\tWHEN -1 THEN ''" +
                                "\n\tELSE CONVERT(VARCHAR, CRM.KAYIT_NO)" +
                                "\n\tEND AS SUREC_KAYIT_NO" +
                                "\n,CRM.KONUM AS CRM_KONUM" +
                                "\n,CASE CRM.KAYIT_NO " +
                                "\n\tWHEN -1 THEN ''" +
                                "\n\tELSE (SELECT REC_LOCATION FROM TBLCRM_SUREC WHERE REC_NO = CRM.KAYIT_NO)" +
                                "\n\tEND AS SUREC_KONUM" +
                                "\nFROM (" +
                                    "SELECT SB.CRM_NO, (SB.KISI_ADI + ' ' + SB.KISI_SOYADI) AS CRM_ADI, ADRES_IL, ADRES_ILCE, ADRES_ULKE, TEMSILCI_KODU, KONUM, " +
                                        "\nISNULL((SELECT TOP 1 ISNULL(REC_NO, -1) FROM TBLCRM_SUREC WHERE CRM_NO = SB.CRM_NO AND SUREC_SORUMLU_SICILNO = SB.TEMSILCI_KODU ${if (basTarF.isEmpty() && bitTarF.isEmpty()) " " else if (basTarF.isEmpty()) "AND SUREC_BAS_TARIH <= '${sqlText(bitTarF)}' " else if (bitTarF.isEmpty()) "AND SUREC_BAS_TARIH >= '${sqlText(basTarF)}' " else "AND SUREC_BAS_TARIH BETWEEN '${sqlText(basTarF)}' AND '${sqlText(bitTarF)}' "} ORDER BY REC_NO DESC), -1) AS KAYIT_NO" +
                                    "\nFROM TBLCRM_KAYIT SB) AS CRM WHERE 1=1 ${if (plasiyerF.isNotEmpty()) "AND CRM.TEMSILCI_KODU = '${sqlText(plasiyerF)}'" else ""}) RAPOR" +
                                "\n" +
                                "WHERE 1 = 1" +
                                "\n" +
                                    "${if (plasiyerF.isNotEmpty()) " AND (ISNULL(RAPOR.PLASIYER_KODU, '') = '${sqlText(plasiyerF)}' OR ISNULL(RAPOR.PLASIYER_KODU, '') = '')\n" else ""}" +
                                    "${if (ulkeF.isNotEmpty()) " AND RAPOR.ULKE = '${sqlText(ulkeF)}'\n" else ""}" +
                                    "${if (ilF.isNotEmpty()) " AND RAPOR.IL = '${sqlText(ilF)}'\n" else ""}" +
                                    "${if (ilceF.isNotEmpty()) " AND RAPOR.ILCE = '${sqlText(ilceF)}'\n" else ""}" +
                                    "ORDER BY RAPOR.CRM_NO"

                        findViewById<BtGrid>(R.id.GrdListe).baslikSorguList = baslikSorguList
                        findViewById<BtGrid>(R.id.GrdListe).baslikTextList = baslikTextList
                        findViewById<BtGrid>(R.id.GrdListe).baslikInvisibleList = innvList
                        findViewById<BtGrid>(R.id.GrdListe).btColorChangeable = true
                        findViewById<BtGrid>(R.id.GrdListe).redKosulField = "TARIH"
                        findViewById<BtGrid>(R.id.GrdListe).redKosulDeger = "="

                        // Open returns before the rows arrive. serviceCheck is polled every 50 ms,
                        // and RecordCount is read only after it turns true.
                        findViewById<BtGrid>(R.id.GrdListe).Open()

                        while (!findViewById<BtGrid>(R.id.GrdListe).serviceCheck) {
                            Thread.sleep(50)
                        }

                        // The map button is shown only when the report returned rows, since the
                        // map is built from those rows.
                        runOnUiThread {
                            (findViewById<Button>(R.id.BtnHarita)).visibility = if (findViewById<BtGrid>(R.id.GrdListe).RecordCount() > 0) View.VISIBLE else View.INVISIBLE
                            // Opening the list tab and showing its header presents the new rows.
                            findViewById<TabHost>(R.id.tabHostPKR).currentTab = 1
                            findViewById<TabHost>(R.id.tabHostPKR).currentTabView!!.visibility = View.VISIBLE
                        }
                    }
                }.start()
            }
        })
    }

    //SQL metnine gömülecek değerdeki tek tırnaklar kaçırılıyor.
    private fun sqlText(value: String): String = value.replace("'", "''")

    /**
     * Called only after the permission and GPS checks pass. Starts network location updates, asks
     * for the map, and in the MapReady handler redraws all markers from the lists filled by the
     * map button before opening the map tab.
     */
    fun MapSetup() {
        // Starts from the last known location, which the listener below overwrites with each
        // network fix.
        var xLocation = getLastKnownLocation()

        //LocationManager nesnesi oluşturuluyor ve location nesnesinden eriş. kurulumu yapılıyor.
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A listener left from an earlier call is removed first, so repeated map clicks keep only
        // one listener registered.
        locationListener?.let { locationManager!!.removeUpdates(it) }

        locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                xLocation = location
            }

            override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }

        // Uses the network provider with zero minimum time and distance, so every fix reaches the
        // listener.
        locationManager!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)

        var mMap: GoogleMap? = null

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // Requests the map asynchronously. The drawing happens in the MapReady handler registered
        // next, which receives the map object.
        mapFragment.getMapAsync(this as OnMapReadyCallback)

        setBtAltFormEventListener(object : BtAltFormEventListener{
            override fun MapReady(p0: GoogleMap?) {
                // A null map draws nothing and leaves the tabs as they were.
                if (p0 != null) {
                    mMap = p0

                    // The my-location layer needs location permission, which is granted on every
                    // path that leads to this method.
                    mMap!!.isMyLocationEnabled = true

                    try {
                        // Markers from an earlier map click are removed from the map and
                        // forgotten, so only the current report's positions are shown.
                        if (markerList.isNotEmpty()) {
                            for (marker in markerList)
                                marker.remove()
                            markerList.clear()
                        }

                        // mevcutYer stays null when no location is known, and the markers are
                        // still drawn.
                        val mevcutYer = xLocation?.let { LatLng(it.latitude, it.longitude) }

                        // Customer locations use the plcrm icon. The long, title and snippet lists
                        // are read at the same index, so they must be as long as markerLatList.
                        if (markerLatList.isNotEmpty()) {
                            val size = markerLatList.size
                            for (i in 0 until size) {
                                val location = LatLng(markerLatList[i], markerLongList[i])

                                val marker = MarkerOptions()
                                    .position(location)
                                    .title(markerTitleList[i])
                                    .snippet(markerSnippetList[i])
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.plcrm))

                                markerList.add(mMap!!.addMarker(marker))
                            }
                        }

                        // Process locations use the plsr icon and are drawn after the customer
                        // markers. markerList holds both kinds so that the next call can remove
                        // all of them.
                        if (srcMarkerLatList.isNotEmpty()) {
                            val size = srcMarkerLatList.size
                            for (i in 0 until size) {
                                val location = LatLng(srcMarkerLatList[i], srcMarkerLongList[i])

                                val marker = MarkerOptions()
                                    .position(location)
                                    .title(srcMarkerTitleList[i])
                                    .snippet(srcMarkerSnippetList[i])
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.plsr))

                                markerList.add(mMap!!.addMarker(marker))
                            }
                        }
                    } catch (ex: Exception) {
                        // An exception stops drawing at that point, and markers already added stay
                        // on the map.
                        ex.printStackTrace()
                    }
                    finally {
                        // The finally block opens the map tab and shows its header even when
                        // drawing failed part way.
                        runOnUiThread {
                            findViewById<TabHost>(R.id.tabHostPKR).currentTab = 2
                            findViewById<TabHost>(R.id.tabHostPKR).currentTabView!!.visibility = View.VISIBLE
                        }
                    }
                }
            }
        })
    }

    /**
     * Customer location markers filled by the map button from CRM_KONUM. The four lists are
     * indexed together, one entry per marker.
     */
    private var markerLatList = mutableListOf<Double>()
    private var markerLongList = mutableListOf<Double>()
    private var markerTitleList = mutableListOf<String>()
    private var markerSnippetList = mutableListOf<String>()

    /**
     * Process location markers filled from SUREC_KONUM, indexed together in the same way.
     */
    private var srcMarkerLatList = mutableListOf<Double>()
    private var srcMarkerLongList = mutableListOf<Double>()
    private var srcMarkerTitleList = mutableListOf<String>()
    private var srcMarkerSnippetList = mutableListOf<String>()

    /**
     * Markers currently on the map, kept so that MapSetup can remove them before redrawing.
     */
    private var markerList = mutableListOf<Marker>()

    /**
     * Request code 0 matches the coarse location request from the map button. Only the first
     * result is checked because only one permission was asked for.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 0 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            MapSetup()
    }

    /**
     * Location updates stop when the screen is no longer visible and start again only through
     * another MapSetup call.
     */
    override fun onStop() {
        super.onStop()

        locationManager?.removeUpdates(locationListener)
    }

    /**
     * Set in MapSetup and kept as fields, so onStop and the next MapSetup call can remove the same
     * listener.
     */
    private var locationListener: LocationListener? = null
    private var locationManager: LocationManager? = null

    /**
     * Filter values of the last report run, written on the report thread just before the grid SQL
     * is built from them.
     */
    var plasiyerF = ""
    var ulkeF = ""
    var ilF = ""
    var ilceF = ""
    var basTarF = ""
    var bitTarF = ""
}
