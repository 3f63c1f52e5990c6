/*
 * Runs the startup screen: it stores the OS version, then chooses the next screen from saved
 * settings. Without a stored order number it opens LisansGiris straight away. Otherwise a
 * background thread performs a connection handshake through the "Baglanti" setting and polls it
 * every 50 ms. If the result is "-", the thread uses the stored credentials and may register the
 * device. On any other result it checks the device's approval in the center database and stores
 * the service URLs and flags. Every screen change or UI update is posted back with runOnUiThread.
 */
package com.obvatia.atikerp

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BitekWebServer
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.ImeiNumber
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo

class AtikErpSplash : BtAltForm() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_atik_erp_splash)
        // Sets the default handler for uncaught exceptions on every thread, so it also covers the
        // background thread started below.
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(formAdi = "AtikErpSplash"))
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Writes the current OS release whenever the stored value is empty or differs from it, so
        // "MobilVersiyon" always follows the device after an OS update.
        if(KayitliVeriString("MobilVersiyon").isEmpty() || KayitliVeriString("MobilVersiyon") != android.os.Build.VERSION.RELEASE)
            VeriKaydetString(Build.VERSION.RELEASE, "MobilVersiyon")

        ImeiNumber()
        // IlkGirisKontrol is true only when an order number has been saved, so a device without
        // one skips all network work and goes to LisansGiris.
        if(IlkGirisKontrol())
        {
            // Everything below blocks with sleep loops, so it runs on its own thread and touches
            // views only through runOnUiThread.
            Thread {
                // Setting "*" before starting the server marks the handshake as pending, and the
                // loop below waits until something replaces it. With "LOKAL SERVIS2" set, the
                // value is replaced with "-" right here, so the loop ends at once.
                VeriKaydetString("*", "Baglanti")
                val server = BitekWebServer()
                if (KayitliVeriBool("LOKAL SERVIS2"))
                    VeriKaydetString("-", "Baglanti")
                else
                    server.execute("1")
                while (KayitliVeriString("Baglanti") == "*")
                    Thread.sleep(50)
                if (KayitliVeriString("Baglanti") == "-") {
                    run {

                        // Continues with saved data when user name, license and companies are all
                        // non-empty, or when a license exists and "LOKAL SERVIS2" is on. The !!
                        // operators throw if any stored string comes back null.
                        if ((KayitliVeriString("KullaniciAdi")!!.isNotEmpty() && KayitliVeriString("Lisans")!!.isNotEmpty() && KayitliVeriString("Sirketler")!!.isNotEmpty()) || (KayitliVeriString("Lisans")!!.isNotEmpty() && KayitliVeriBool("LOKAL SERVIS2"))) {

                            if (KayitliVeriBool("LOKAL SERVIS2")) {

                                //Lokal servis ise mobil cihaz kontrol ediliyor
                                appInfo.appSiparisNumarasi = KayitliVeriString("SiparisNumarasi")
                                appInfo.appSiparisSifresi = KayitliVeriString("SiparisSifresi")
                                appInfo.appUserImei = KayitliVeriString("ImeiNo")

                                // Looks up this IMEI in TBLMOBILCIHAZ through the local service
                                // and inserts a row with the order number when none is found, so
                                // the device is registered before login.
                                val squery = BtQuery()
                                squery.btUseWebServis = true
                                squery.sirket = "BITEK"
                                squery.kullAdi = "LocalService"
                                squery.sql.text = "SELECT * FROM TBLMOBILCIHAZ WHERE IMEI_NO = '${sqlMetin(appInfo.appUserImei)}'"
                                squery.Open()

                                // The query's result is read only after serviceCheck turns true,
                                // so Found() is not called before the response arrives.
                                while (!squery.serviceCheck)
                                    Thread.sleep(50)
                                if (!squery.Found()) {
                                    val uquery = BtQuery()
                                    uquery.btUseWebServis = true
                                    uquery.sirket = "BITEK"
                                    uquery.kullAdi = "LocalService"
                                    uquery.sql.text = "INSERT INTO TBLMOBILCIHAZ(REC_DATE, REC_UPDATE, REC_CHANGED, SIPARIS_NUMARASI, IMEI_NO) VALUES(GETDATE(), GETDATE(), 'R', '${sqlMetin(appInfo.appSiparisNumarasi)}','${sqlMetin(appInfo.appUserImei)}')"
                                    uquery.Open()

                                    while (!uquery.serviceCheck)
                                        Thread.sleep(50)
                                }

                            }

                            // Posted to the UI thread because finish and startActivity must not
                            // run on this worker thread.
                            runOnUiThread {
                                val giris = Intent(appContext, Giris::class.java)
                                finish()
                                startActivity(giris)
                            }
                        } else {

                            // No usable saved login, so the handshake is repeated with "0". A "-"
                            // result shows an error whose OK button ends the process. Any other
                            // result leaves the splash open, and this branch does nothing more.
                            VeriKaydetString("*", "Baglanti")
                            BitekWebServer().execute("0")
                            while (KayitliVeriString("Baglanti") == "*")
                                Thread.sleep(50)
                            if (KayitliVeriString("Baglanti") == "-") {

                                // Finishes the activity and kills the process when the user
                                // confirms the error dialog.
                                val l: BtMesEventListener = object:BtMesEventListener {
                                    override fun BtMesTamamClick() {
                                        finish()
                                        android.os.Process.killProcess(android.os.Process.myPid())
                                        moveTaskToBack(true)
                                    }
                                }

                                runOnUiThread {
                                    BtMes(
                                        baslik = getString(R.string.Hata),
                                        mesaj = "Servis Bağlantısı Sağlanamadı...\n${getString(R.string.Baglanti_Sagladiktan_Sonra_Tekrar_Deneyiniz)}",
                                        mListener = l
                                    )
                                }
                            }
                        }
                    }
                } else {

                    //Bitek Login'de önce Onay Kontrol Ediliyor
                    appInfo.appSiparisNumarasi = KayitliVeriString("SiparisNumarasi")
                    appInfo.appSiparisSifresi = KayitliVeriString("SiparisSifresi")
                    appInfo.appUserImei = KayitliVeriString("ImeiNo")

                    // The ISNULL defaults make a missing approval read as 'H' and a missing local
                    // flag as 'H'. The row must match both the order number and the IMEI.
                    val query = BtQuery()
                    query.btUseWebServis = true
                    query.centerServiceDB = true
                    query.sql.text =
                        "SELECT ISNULL(ONAY, 'H') AS ONAY, ISNULL(BILDIRIM_ID, '') AS BILDIRIM_ID, ISNULL(LOKAL_MI, 'H') AS LOKAL_MI FROM TBLMOBILCIHAZ WHERE SIPARIS_NUMARASI = '${sqlMetin(appInfo.appSiparisNumarasi)}' AND IMEI_NO = '${sqlMetin(appInfo.appUserImei)}'"
                    query.Open()
                    while (!query.serviceCheck)
                        Thread.sleep(50)
                    if (query.Found()) {
                        // Only ONAY equal to "E" counts as approved. Any other value, including
                        // the 'H' default, shows the activation message further down.
                        if (query.getFieldByName("ONAY") == "E") {

                            // When the device row itself is marked local, the local URL and
                            // license come from TBLWEBSERVICESSB and are stored under the "2"
                            // keys. "LOKAL SERVIS2" is set to true, so the next launch takes the
                            // shortcut at the top of the thread.
                            if (query.FieldByName("LOKAL_MI").AsString() == "E") {
                                val query2 = BtQuery()
                                query2.btUseWebServis = true
                                query2.centerServiceDB = true
                                query2.sql.text =
                                    "SELECT LOKAL_SERVIS_URL, LISANS FROM TBLWEBSERVICESSB WHERE SIPARIS_NUMARASI = '${sqlMetin(appInfo.appSiparisNumarasi)}'"
                                query2.Open()
                                while (!query2.serviceCheck)
                                    Thread.sleep(50)
                                // Stays empty when TBLWEBSERVICESSB has no row for the order, and
                                // that empty value is what gets stored and split below.
                                var servisURL = ""
                                if (query2.Found()) {
                                    servisURL =
                                        query2.FieldByName("LOKAL_SERVIS_URL").AsString()
                                    VeriKaydetString(
                                        query2.FieldByName("LISANS").AsString(),
                                        "Lisans"
                                    )
                                }

                                VeriKaydetString(servisURL, "LocalServiceURL2")
                                val check = BtDelimitter(servisURL, '/')[2]
                                VeriKaydetString(check.toString(), "LocalServiceCheck2")
                                VeriKaydetBool(true, "LOKAL SERVIS2")

                                VeriKaydetString(
                                    "http://login.vendor.example/WebServicesASMX/CenterService.asmx",
                                    "CenterServiceURL"
                                )

                                VeriKaydetString(
                                    "login.vendor.example",
                                    "CenterServiceCheck"
                                )

                                // Turns off the order-level local flag so that only the
                                // device-level local setup is used.
                                VeriKaydetBool(false, "LOKAL SERVIS")

                            } else {

                                //Lokal servis kullanılıyorsa cihaz BITEK veritabanına ekleniyor
                                val query2 = BtQuery()
                                query2.btUseWebServis = true
                                query2.centerServiceDB = true
                                query2.sql.text =
                                    "SELECT ISNULL(LOKAL_MI, 'H') AS LOKAL_MI, SERVIS_URL, LISANS FROM TBLWEBSERVICESSB WHERE SIPARIS_NUMARASI = '${sqlMetin(appInfo.appSiparisNumarasi)}'"
                                query2.Open()
                                while (!query2.serviceCheck)
                                    Thread.sleep(50)
                                // The license is stored before LOKAL_MI is checked, so both
                                // branches below keep it.
                                VeriKaydetString(
                                    query2.FieldByName("LISANS").AsString(),
                                    "Lisans"
                                )
                                // When the order uses a local service, the IMEI is registered in
                                // the BITEK database through that service unless it is already
                                // there. Then both the center and the local service URLs are
                                // saved, and "LOKAL SERVIS" is set to true.
                                if (query2.getFieldByName("LOKAL_MI") == "E") {

                                    val bquery = BtQuery()
                                    bquery.btUseWebServis = true
                                    bquery.sirket = "BITEK"
                                    bquery.kullAdi = "LocalService"
                                    bquery.sql.text =
                                        "SELECT * FROM BITEK..TBLMOBILCIHAZ WHERE IMEI_NO = '${sqlMetin(appInfo.appUserImei)}'"
                                    bquery.Open()

                                    while (!bquery.serviceCheck)
                                        Thread.sleep(50)
                                    // Inserts only when no row exists, so running this on each
                                    // launch does not create duplicate IMEI rows.
                                    if (!bquery.Found()) {
                                        val uquery = BtQuery()
                                        uquery.btUseWebServis = true
                                        uquery.sirket = "BITEK"
                                        uquery.kullAdi = "LocalService"
                                        uquery.sql.text =
                                            "INSERT INTO BITEK..TBLMOBILCIHAZ(IMEI_NO) VALUES('${sqlMetin(appInfo.appUserImei)}')"
                                        uquery.Open()

                                        while (!uquery.serviceCheck)
                                            Thread.sleep(50)
                                    }

                                    VeriKaydetString(
                                        "http://login.vendor.example/WebServicesASMX/CenterService.asmx",
                                        "CenterServiceURL"
                                    )
                                    VeriKaydetString(
                                        "login.vendor.example",
                                        "CenterServiceCheck"
                                    )

                                    VeriKaydetString(
                                        query2.getFieldByName("SERVIS_URL"),
                                        "LocalServiceURL"
                                    )
                                    val check =
                                        BtDelimitter(query2.getFieldByName("SERVIS_URL"), '/')[2]
                                    // Same element-2 split as for the "2" keys, here taken from
                                    // SERVIS_URL.
                                    VeriKaydetString(check.toString(), "LocalServiceCheck")
                                    VeriKaydetBool(true, "LOKAL SERVIS")

                                } else {
                                    // Not local: only the center service settings are kept, and
                                    // "LOKAL SERVIS" is cleared so an earlier local setup is not
                                    // used.
                                    VeriKaydetString(
                                        "http://login.vendor.example/WebServicesASMX/CenterService.asmx",
                                        "CenterServiceURL"
                                    )
                                    VeriKaydetString(
                                        "login.vendor.example",
                                        "CenterServiceCheck"
                                    )

                                    VeriKaydetBool(false, "LOKAL SERVIS")
                                }

                            }

                            // Stops the progress indicator before leaving for Giris on the
                            // approved path.
                            runOnUiThread {
                                ProgressStop()
                                val giris = Intent(appContext, Giris::class.java)
                                finish()
                                startActivity(giris)
                            }
                        } else {
                            // The device has a row but is not approved. The form is hidden and the
                            // activation message and approval card are shown in its place.
                            runOnUiThread {

                                val mesaj = findViewById<TextView>(R.id.tvAktivasyonMesaj)
                                mesaj.visibility = View.VISIBLE

                                val crdOnay = findViewById<LinearLayout>(R.id.crdOnay)
                                crdOnay.visibility = View.VISIBLE

                                val scrollEdit = findViewById<ScrollView>(R.id.scrollEdit)
                                scrollEdit.visibility = View.GONE

                                ProgressStop()

                            }
                        }
                    } else {
                        // No device row for this order and IMEI: shows the same activation view as
                        // the unapproved case.
                        runOnUiThread {

                            val mesaj = findViewById<TextView>(R.id.tvAktivasyonMesaj)
                            mesaj.visibility = View.VISIBLE

                            val crdOnay = findViewById<LinearLayout>(R.id.crdOnay)
                            crdOnay.visibility = View.VISIBLE

                            val scrollEdit = findViewById<ScrollView>(R.id.scrollEdit)
                            scrollEdit.visibility = View.GONE

                            ProgressStop()

                        }
                    }

                }
            }.start()
        }else{
            // onCreate already runs on the UI thread, so this block runs at once.
            runOnUiThread {
                ProgressStop()
                val login = Intent(appContext, LisansGiris::class.java)
                finish()
                startActivity(login)
            }
        }

    }

    /**
     * The stored order number is the only sign of a completed first setup.
     */
    private fun IlkGirisKontrol() : Boolean
    {
        return KayitliVeriString("SiparisNumarasi")!!.isNotEmpty()
    }

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal, for example
     * O'Neil becomes O''Neil. A null argument becomes the text "null", because Kotlin's toString
     * on a null value returns that.
     */
    private fun sqlMetin(deger: Any?): String
    {
        return deger.toString().replace("'", "''")
    }
}
