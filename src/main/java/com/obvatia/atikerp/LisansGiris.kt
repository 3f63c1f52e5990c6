/*
 * Decides at start whether this device may enter the app: it either checks an earlier registration
 * against the web services, or shows a form for first registration. Each network step runs on a
 * background thread. The thread starts a BitekWebServer or BtQuery call, then polls a flag every
 * 50 ms until a result arrives: the "Baglanti" key or the query's serviceCheck. UI changes go
 * through runOnUiThread. An approved device gets its service URLs and the "LOKAL SERVIS"/"LOKAL
 * SERVIS2" flags saved before Giris opens; otherwise the activation message card stays shown.
 * btnKayitOlClicked validates the form, checks the order credentials in TBLWEBSERVICESSB and
 * inserts a TBLMOBILCIHAZ row, and the permission helpers request camera, storage and fine
 * location together.
 */
package com.obvatia.atikerp

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.Toast
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtCheck
import com.obvatia.atikerp.Libs.LocalParamsInit
import com.obvatia.bitekmobil.BitekWebServer
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.EPostaKontrol
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.ImeiNumber
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import kotlinx.android.synthetic.main.activity_lisans_giris.*

class LisansGiris : BtAltForm() {

    // Filled from ImeiNumber() in onCreate. It is written unchanged into IMEI_NO by the
    // registration insert.
    private var imeiNumber = ""
    // These four hold the form values captured at the start of btnKayitOlClicked, after any demo
    // substitution. The registration thread and its success handler read them from here.
    private var kullaniciSiparisNumarasi = ""
    private var kullaniciSiparisSifresi = ""
    private var kullaniciEPosta = ""
    private var kullaniciTelNo = ""
    private val TAG = "tag"

    companion object {
        /**
         * Request code given to requestPermissions and matched again in
         * onRequestPermissionsResult. The setter is private, so other classes can only read it.
         */
        var REQUEST_ID_MULTIPLE_PERMISSIONS = 1
            private set
        private const val SPLASH_TIME_OUT = 2000
    }

    // Builds the screen with every form control hidden, then picks a background flow by
    // IlkGirisKontrol. A device with a saved order number is checked against the services; any
    // other device gets the registration form once a connection test passes. The refresh button
    // restarts the activity with its own intent, which repeats the whole check.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lisans_giris)

        // Sets ExceptYakala as the default handler, so it also covers the background threads
        // started further down.
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(null, "Lisans Giris"))
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        cl = findViewById(R.id.clLisansGiris)
        LocalParamsInit()

        // For example, Android release "9" is shown as "V9".
        val androidVersion = "V" + Build.VERSION.RELEASE
        tvVersiyon2.setText(androidVersion)
        val lutfenBekleyin = getString(R.string.Lutfen_Bekleyiniz)
        // The progress indicator stays up until a branch calls ProgressStop. The two branches that
        // end in a BtMes error never call it.
        ProgressStart(lutfenBekleyin)

        // Permits all operations for this thread, so StrictMode does not flag the network work
        // that some branches below run inside runOnUiThread blocks.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
            StrictMode.setThreadPolicy(policy)
        }
        // Order number, password, e-mail, phone, the register button, the local-service row and
        // the activation message all start hidden. Each branch below shows only what its outcome
        // needs.
        SIPARIS_NUMARASI.visibility = View.INVISIBLE
        SIPARIS_SIFRESI.visibility = View.INVISIBLE
        EPOSTA.visibility = View.INVISIBLE
        TEL_NO.visibility = View.INVISIBLE
        btnKayitOl.visibility = View.INVISIBLE
        llLokalMi.visibility = View.INVISIBLE
        tvAktivasyonMesaj.visibility = View.INVISIBLE

        imeiNumber = ImeiNumber()

        // Saves the current Android release under "MobilVersiyon" whenever the saved value differs
        // or is empty. Registration later sends this value as SURUM.
        if (KayitliVeriString("MobilVersiyon").isEmpty() || KayitliVeriString("MobilVersiyon") != Build.VERSION.RELEASE) {
            VeriKaydetString(Build.VERSION.RELEASE, "MobilVersiyon")
        }

        // True only when "SiparisNumarasi" is non-empty, which the registration success path
        // saves.
        if(IlkGirisKontrol()) {
            Thread {
                // "*" marks a pending result, and the loop below waits until something replaces
                // it.
                VeriKaydetString("*", "Baglanti")

                val server = BitekWebServer()
                // With "LOKAL SERVIS2" set, no server call is made. "-" is written at once, which
                // sends the flow into the stored-data branch below.
                if (KayitliVeriBool("LOKAL SERVIS2")) {
                    VeriKaydetString("-", "Baglanti")
                } else {
                    // The result comes back only through the "Baglanti" key. Other calls in this
                    // class pass "0" instead of "1".
                    server.execute("1")
                }

                // Bağlantı sonucu gelene kadar bekle
                while (KayitliVeriString("Baglanti") == "*") {
                    Thread.sleep(50)
                }

                // "-" leads to the branch that relies on saved values. Any other value leads to
                // the approval check on the center service further down.
                if (KayitliVeriString("Baglanti") == "-") {
                    runOnUiThread {
                        // Passes when user name, license and companies are all saved, or when a
                        // license is saved and "LOKAL SERVIS2" is true. For example, a saved
                        // "Lisans" with "LOKAL SERVIS2" true passes even if "KullaniciAdi" is
                        // empty.
                        if ((KayitliVeriString("KullaniciAdi").length > 0 && KayitliVeriString("Lisans").length > 0
                                    && KayitliVeriString("Sirketler").length > 0)
                            || KayitliVeriString("Lisans").length > 0 && KayitliVeriBool("LOKAL SERVIS2")
                        ) {
                            if (KayitliVeriBool("LOKAL SERVIS2")) {
                                // appInfo is refilled from the saved keys before the queries below
                                // read it.
                                appInfo.appSiparisNumarasi = KayitliVeriString("SiparisNumarasi")
                                appInfo.appSiparisSifresi = KayitliVeriString("SiparisSifresi")
                                appInfo.appUserImei = KayitliVeriString("ImeiNo")

                                // Looks up this IMEI through the web service as company "BITEK"
                                // and user "LocalService". If no row exists, it inserts one with
                                // the order number and IMEI.
                                val deviceQuery = BtQuery()
                                deviceQuery.btUseWebServis = true
                                deviceQuery.sirket = "BITEK"
                                deviceQuery.kullAdi = "LocalService"
                                deviceQuery.SQL.text = "SELECT * FROM TBLMOBILCIHAZ WHERE IMEI_NO = '" + appInfo.appUserImei + "'"
                                deviceQuery.Open()

                                // Open returns before the answer arrives, and serviceCheck turns
                                // true once it has. Every query in this class waits on this flag
                                // before Found or any field is read.
                                while (!deviceQuery.serviceCheck) {
                                    Thread.sleep(50)
                                }

                                if (!deviceQuery.Found()) {
                                    val deviceQuery = BtQuery()
                                    deviceQuery.btUseWebServis = true
                                    deviceQuery.sirket = "BITEK"
                                    deviceQuery.kullAdi = "LocalService"
                                    deviceQuery.SQL.text = "INSERT INTO TBLMOBILCIHAZ(REC_DATE, REC_UPDATE, REC_CHANGED, SIPARIS_NUMARASI, IMEI_NO) VALUES(GETDATE(), GETDATE(), 'R', '"+ appInfo.appSiparisNumarasi +"','"+ appInfo.appUserImei +"')"
                                    deviceQuery.Open()

                                    while (!deviceQuery.serviceCheck) {
                                        Thread.sleep(50)
                                    }
                                }
                            }

                            // The activity is finished before Giris starts, so going back from
                            // Giris does not return here.
                            val intent = Intent(appContext, Giris::class.java)
                            finish()
                            startActivity(intent)

                        } else {
                            // When the saved values are not enough, the connection is tested
                            // again. Only a "-" result shows the error; any other result leaves
                            // the screen as it is.
                            VeriKaydetString("*", "Baglanti")
                            BitekWebServer().execute("0")

                            while (KayitliVeriString("Baglanti") == "*") {
                                Thread.sleep(50)
                            }
                            if (KayitliVeriString("Baglanti") == "-") {

                                // The OK handler on the error message finishes the activity and
                                // kills the app's process.
                                val btMesEventListener = object : BtMesEventListener {
                                    override fun BtMesTamamClick() {
                                        finish()
                                        android.os.Process.killProcess(android.os.Process.myPid())
                                        moveTaskToBack(true)
                                    }
                                }
                                BtMes(getString(R.string.Hata), "Servis Bağlantısı Sağlanamadı...\n" + getString(R.string.Baglanti_Sagladiktan_Sonra_Tekrar_Deneyiniz), null, null, btMesEventListener)
                            }
                        }
                    }
                } else {
                    // Reached for any "Baglanti" value other than "-". The device row on the
                    // center service decides whether access is granted.
                    appInfo.appSiparisNumarasi = KayitliVeriString("SiparisNumarasi")
                    appInfo.appSiparisSifresi = KayitliVeriString("SiparisSifresi")
                    appInfo.appUserImei = KayitliVeriString("ImeiNo")

                    val deviceQuery = BtQuery()
                    deviceQuery.btUseWebServis = true
                    deviceQuery.centerServiceDB = true
                    // The ISNULL defaults make a missing ONAY or LOKAL_MI read as 'H', so only an
                    // explicit 'E' counts as approved or local.
                    deviceQuery.SQL.text = "SELECT ISNULL(ONAY, 'H') AS ONAY, ISNULL(BILDIRIM_ID, '') AS BILDIRIM_ID, ISNULL(LOKAL_MI, 'H') AS LOKAL_MI FROM TBLMOBILCIHAZ WHERE SIPARIS_NUMARASI = '" + appInfo.appSiparisNumarasi + "' AND IMEI_NO = '" + appInfo.appUserImei + "'"
                    deviceQuery.Open()

                    while (!deviceQuery.serviceCheck) {
                        Thread.sleep(50)
                    }

                    // With no row, or with ONAY other than 'E', the user is left on the activation
                    // card with the form hidden.
                    if (deviceQuery.Found()) {
                        if (deviceQuery.getFieldByName("ONAY") == "E") {
                            // When the device row itself is marked local, the order's local
                            // service URL and license are read and stored under the keys ending in
                            // "2".
                            if (deviceQuery.FieldByName("LOKAL_MI").AsString() == "E") {
                                val serviceCheck = BtQuery()
                                serviceCheck.btUseWebServis = true
                                serviceCheck.centerServiceDB = true
                                serviceCheck.SQL.text = "SELECT LOKAL_SERVIS_URL, LISANS FROM TBLWEBSERVICESSB WHERE SIPARIS_NUMARASI = '" + appInfo.appSiparisNumarasi + "'"
                                serviceCheck.Open()

                                while (!serviceCheck.serviceCheck) {
                                    Thread.sleep(50)
                                }

                                // Stays empty when no row is found. In that case
                                // "LocalServiceURL2" is saved empty and BtDelimitter receives an
                                // empty string.
                                var lisansServis = ""

                                if (serviceCheck.Found()) {
                                    lisansServis = serviceCheck.FieldByName("LOKAL_SERVIS_URL").AsString()
                                    VeriKaydetString(serviceCheck.FieldByName("LISANS").AsString(), "Lisans")
                                }

                                VeriKaydetString(lisansServis, "LocalServiceURL2")
                                // Stores element 2 of BtDelimitter's result for '/'. The index
                                // requires that result to have at least three elements.
                                VeriKaydetString(BtDelimitter(lisansServis, '/')[2].toString(), "LocalServiceCheck2")

                                // With this flag true, the next start skips the connection test
                                // and takes the stored-data path above. "LOKAL SERVIS" is cleared
                                // below, so only one of the two flags is set by this branch.
                                VeriKaydetBool(true, "LOKAL SERVIS2")

                                // The fixed center service URL and its host are saved on every
                                // approved path.
                                VeriKaydetString("http://center.example/WebServicesASMX/CenterService.asmx", "CenterServiceURL")
                                VeriKaydetString("center.example", "CenterServiceCheck")

                                VeriKaydetBool(false, "LOKAL SERVIS")
                            } else {
                                // The device row is not local here, so the order's own LOKAL_MI in
                                // TBLWEBSERVICESSB decides. "LOKAL SERVIS2" is not changed
                                // anywhere in this branch.
                                val serviceCheck = BtQuery()
                                serviceCheck.btUseWebServis = true
                                serviceCheck.centerServiceDB = true
                                serviceCheck.SQL.text = "SELECT ISNULL(LOKAL_MI, 'H') AS LOKAL_MI, SERVIS_URL, LISANS FROM TBLWEBSERVICESSB WHERE SIPARIS_NUMARASI = '" + appInfo.appSiparisNumarasi + "'"
                                serviceCheck.Open()

                                while (!serviceCheck.serviceCheck) {
                                    Thread.sleep(50)
                                }

                                // The license is saved without a Found check, unlike the local
                                // branch above.
                                VeriKaydetString(serviceCheck.FieldByName("LISANS").AsString(), "Lisans")

                                // When the order is local, the IMEI is made sure to exist in
                                // BITEK..TBLMOBILCIHAZ, and the local URL and "LOKAL SERVIS" true
                                // are stored. Otherwise only the center URL is saved and "LOKAL
                                // SERVIS" is false.
                                if (serviceCheck.getFieldByName("LOKAL_MI") == "E") {
                                    val deviceQuery = BtQuery()
                                    deviceQuery.btUseWebServis = true
                                    deviceQuery.sirket = "BITEK"
                                    deviceQuery.kullAdi = "LocalService"
                                    deviceQuery.SQL.text = "SELECT * FROM BITEK..TBLMOBILCIHAZ WHERE IMEI_NO = '" + appInfo.appUserImei + "'"
                                    deviceQuery.Open()

                                    while (!deviceQuery.serviceCheck) {
                                        Thread.sleep(50)
                                    }

                                    if (!deviceQuery.Found()) {
                                        val deviceQuery = BtQuery()
                                        deviceQuery.btUseWebServis = true
                                        deviceQuery.sirket = "BITEK"
                                        deviceQuery.kullAdi = "LocalService"
                                        // This insert writes only IMEI_NO, unlike the stored-data
                                        // branch's insert, which also writes dates, REC_CHANGED
                                        // and the order number.
                                        deviceQuery.SQL.text = "INSERT INTO BITEK..TBLMOBILCIHAZ(IMEI_NO) VALUES('" + appInfo.appUserImei + "')"
                                        deviceQuery.Open()

                                        while (!deviceQuery.serviceCheck) {
                                            Thread.sleep(50)
                                        }
                                    }

                                    VeriKaydetString("http://center.example/WebServicesASMX/CenterService.asmx", "CenterServiceURL")
                                    VeriKaydetString("center.example", "CenterServiceCheck")
                                    VeriKaydetString(serviceCheck.getFieldByName("SERVIS_URL"), "LocalServiceURL")
                                    VeriKaydetString(BtDelimitter(serviceCheck.getFieldByName("SERVIS_URL"), '/')[2].toString(), "LocalServiceCheck")

                                    VeriKaydetBool(true, "LOKAL SERVIS")
                                }
                                else {
                                    VeriKaydetString("http://center.example/WebServicesASMX/CenterService.asmx", "CenterServiceURL")
                                    VeriKaydetString("center.example", "CenterServiceCheck")

                                    VeriKaydetBool(false, "LOKAL SERVIS")
                                }
                            }

                            // Both approved sub-branches end here: the progress indicator stops
                            // and Giris opens.
                            runOnUiThread {
                                ProgressStop()
                                val intent = Intent(appContext, Giris::class.java)
                                finish()
                                startActivity(intent)
                            }
                        }
                        else {
                            runOnUiThread {
                                tvAktivasyonMesaj.visibility = View.VISIBLE
                                crdOnay.visibility = View.VISIBLE
                                scrollEdit.visibility = View.GONE
                                ProgressStop()
                            }
                        }
                    }
                    else {
                        runOnUiThread {
                            tvAktivasyonMesaj.visibility = View.VISIBLE
                            crdOnay.visibility = View.VISIBLE
                            scrollEdit.visibility = View.GONE
                            ProgressStop()
                        }
                    }
                }
            }.start()
        }
        else {
            // First-run path, which only tests the connection. A "-" result ends the app through
            // an error message; any other result shows the registration form.
            Thread{
                VeriKaydetString("*", "Baglanti")
                BitekWebServer().execute("0")

                // Reads "Baglanti" with no pause between checks until it is no longer "*".
                while (KayitliVeriString("Baglanti") == "*") {

                }
                if (KayitliVeriString("Baglanti") == "-") {
                    runOnUiThread {
                        val btMesEventListener = object : BtMesEventListener {
                            override fun BtMesTamamClick() {
                                finish()
                                android.os.Process.killProcess(android.os.Process.myPid())
                                moveTaskToBack(true)
                            }
                        }
                        BtMes(getString(R.string.Hata), getString(R.string.Internet_Baglanti_Bulunamadi) + "\n" + getString(R.string.Baglanti_Sagladiktan_Sonra_Tekrar_Deneyiniz), null, null, btMesEventListener)
                    }
                }
                else {
                    runOnUiThread {
                        ProgressStop()
                        // Shows the four inputs and the register button, and hides the activation
                        // card. The local-service row is not shown here.
                        SIPARIS_NUMARASI.visibility = View.VISIBLE
                        SIPARIS_SIFRESI.visibility = View.VISIBLE
                        EPOSTA.visibility = View.VISIBLE
                        TEL_NO.visibility = View.VISIBLE
                        btnKayitOl.visibility = View.VISIBLE
                        tvAktivasyonMesaj.visibility = View.INVISIBLE
                        crdOnay.visibility = View.GONE
                        scrollEdit.visibility = View.VISIBLE
                    }
                }
            }.start()
        }
        // Restarts with this activity's own intent, so onCreate runs the full check again.
        btnSayfayıYenile.setOnClickListener {
            finish()
            startActivity(intent)
        }
    }


    // Copies the form fields and requires all four to be filled and the e-mail accepted by
    // EPostaKontrol. It then checks the order credentials on a background thread. Only a count of
    // exactly one leads to the device insert, and on success the credentials are saved for later
    // starts.
    fun btnKayitOlClicked(view: View) {
        kullaniciSiparisNumarasi = SIPARIS_NUMARASI.text.toString()
        kullaniciSiparisSifresi = SIPARIS_SIFRESI.text.toString()
        kullaniciEPosta = EPOSTA.text.toString()
        kullaniciTelNo = TEL_NO.text.toString()

        // Demo kodu girildiğinde sabit demo hesap bilgileri kullanılır
        if(kullaniciSiparisNumarasi == "284537"){
            kullaniciSiparisNumarasi = "DEMO_SIPARIS_NUMARASI"
            kullaniciSiparisSifresi = "DEMO_SIPARIS_SIFRESI"
            // This demo e-mail value is compared again below to insert the device already
            // approved.
            kullaniciEPosta = "demo.user@mail.example"
            kullaniciTelNo = "5550100"
        }

        if (kullaniciSiparisNumarasi.isNotEmpty() && kullaniciSiparisSifresi.isNotEmpty() && kullaniciEPosta.isNotEmpty() && kullaniciTelNo.isNotEmpty()) {

            // A rejected e-mail only shows a toast; the fields stay editable.
            if (!EPostaKontrol(kullaniciEPosta)) {
                Toast.makeText(appContext, getString(R.string.E_Posta_Hatali), Toast.LENGTH_LONG).show()
            } else {
                val kayitYapiliyor = getString(R.string.Kayit_Yapiliyor)
                ProgressStart(kayitYapiliyor)

                // The inputs are disabled while the thread runs. The "not found" path enables them
                // again, and the success path hides them.
                SIPARIS_NUMARASI.isEnabled = false
                SIPARIS_SIFRESI.isEnabled = false
                EPOSTA.isEnabled = false
                TEL_NO.isEnabled = false
                btnKayitOl.isEnabled = false

                Thread {
                    val serviceAddCheck = BtQuery()
                    serviceAddCheck.btUseWebServis = true
                    serviceAddCheck.centerServiceDB = true
                    // Values typed by the user pass through sqlMetin. PROGRAM_KODU = 1 limits the
                    // match to that program's rows.
                    serviceAddCheck.SQL.text = "SELECT COUNT(*) AS LISANS_KONTROL FROM TBLWEBSERVICESSB WHERE SIPARIS_NUMARASI = '" + sqlMetin(kullaniciSiparisNumarasi) + "' AND SIPARIS_SIFRESI = '" + sqlMetin(kullaniciSiparisSifresi) + "' AND  PROGRAM_KODU = 1"
                    serviceAddCheck.Open()

                    while (!serviceAddCheck.serviceCheck) {
                        Thread.sleep(50)
                    }

                    if (serviceAddCheck.Found()) {
                        val lisansKayitliMi = serviceAddCheck.getFieldByName("LISANS_KONTROL")

                        // COUNT(*) comes back as text. For example, two matching rows give "2" and
                        // are rejected the same way as "0".
                        if (lisansKayitliMi != "1") {
                            runOnUiThread {
                                ProgressStop()
                                Toast.makeText(appContext, getString(R.string.Siparis_No_Kayit_Bulunamadi), Toast.LENGTH_LONG).show()
                                SIPARIS_NUMARASI.isEnabled = true
                                SIPARIS_SIFRESI.isEnabled = true
                                EPOSTA.isEnabled = true
                                TEL_NO.isEnabled = true
                                btnKayitOl.isEnabled = true
                            }
                        } else {
                            // The normal insert leaves ONAY unset, so the device waits for
                            // approval on the next start. LOKAL_MI takes cbLokalMi's
                            // btValueChecked or btValueUnChecked, and SURUM comes from
                            // "MobilVersiyon".
                            val InsertBirimQry = BtQuery()
                            InsertBirimQry.btUseWebServis = true
                            InsertBirimQry.centerServiceDB = true
                            InsertBirimQry.SQL.text = "INSERT INTO TBLMOBILCIHAZ(" + "SIPARIS_NUMARASI, IMEI_NO, TEL_NO, EPOSTA, BILDIRIM_ONAY, LOKAL_MI, SURUM) VALUES('" + sqlMetin(kullaniciSiparisNumarasi) + "', '" + imeiNumber + "', '" + sqlMetin(kullaniciTelNo) + "', '" + sqlMetin(kullaniciEPosta) + "', 'E', '" + (if (findViewById<BtCheck>(R.id.cbLokalMi).isChecked) findViewById<BtCheck>(R.id.cbLokalMi).btValueChecked else findViewById<BtCheck>(R.id.cbLokalMi).btValueUnChecked) + "', '" + KayitliVeriString("MobilVersiyon") + "')"

                            // For the demo e-mail, the insert also writes ONAY 'E', so the device
                            // counts as approved at once.
                            if (kullaniciEPosta == "demo.user@mail.example") {
                                InsertBirimQry.SQL.text = "INSERT INTO TBLMOBILCIHAZ(" + "SIPARIS_NUMARASI, IMEI_NO, TEL_NO, EPOSTA,ONAY, BILDIRIM_ONAY, LOKAL_MI, SURUM) VALUES('" + sqlMetin(kullaniciSiparisNumarasi) + "', '" + imeiNumber + "', '" + sqlMetin(kullaniciTelNo) + "', '" + sqlMetin(kullaniciEPosta) + "','E', 'E', '" + (if (findViewById<BtCheck>(R.id.cbLokalMi).isChecked) findViewById<BtCheck>(R.id.cbLokalMi).btValueChecked else findViewById<BtCheck>(R.id.cbLokalMi).btValueUnChecked) + "', '" + KayitliVeriString("MobilVersiyon") + "')"
                            }
                            InsertBirimQry.Open()

                            while (!InsertBirimQry.serviceCheck) {
                                Thread.sleep(50)
                            }

                            // An errorCode of "0" counts as success. The saved "SiparisNumarasi"
                            // makes IlkGirisKontrol true on later starts, and the screen switches
                            // to the activation card.
                            if (InsertBirimQry.errorCode == "0") {
                                runOnUiThread {
                                    ProgressStop()
                                    VeriKaydetString(kullaniciSiparisNumarasi, "SiparisNumarasi")
                                    VeriKaydetString(kullaniciSiparisSifresi, "SiparisSifresi")
                                    VeriKaydetString(kullaniciEPosta, "LisansEPosta")

                                    appInfo.appSiparisNumarasi = kullaniciSiparisNumarasi
                                    appInfo.appSiparisSifresi = kullaniciSiparisSifresi
                                    SIPARIS_NUMARASI.visibility = View.INVISIBLE
                                    SIPARIS_SIFRESI.visibility = View.INVISIBLE
                                    EPOSTA.visibility = View.INVISIBLE
                                    TEL_NO.visibility = View.INVISIBLE
                                    llLokalMi.visibility = View.INVISIBLE
                                    btnKayitOl.visibility = View.INVISIBLE

                                    tvAktivasyonMesaj.visibility = View.VISIBLE
                                    crdOnay.visibility = View.VISIBLE
                                    scrollEdit.visibility = View.GONE
                                }
                            } else {
                                runOnUiThread {
                                    // Any other errorCode shows error 0103.
                                    BtMes(getString(R.string.Hata), getString(R.string.Bir_Hata_Olustu) + "\n" + getString(R.string.Hata_Kodu) + ": 0103")
                                }
                            }
                        }
                    }
                }.start()
            }
        } else {
            Toast.makeText(appContext, getString(R.string.Lutfen_Tum_Bilgileri_Eksiksiz_Doldurunuz), Toast.LENGTH_LONG).show()
        }
    }

    // SQL metni içine konan değerdeki tek tırnakları kaçırır
    private fun sqlMetin(deger: String): String {
        // Doubles each single quote, so O'Brien becomes O''Brien inside a quoted SQL literal.
        return deger.replace("'", "''")
    }

    // Returns true only when camera, external storage and fine location are all granted already.
    // Otherwise it requests the missing ones in one call and returns false, and the answer arrives
    // in onRequestPermissionsResult.
    private fun checkAndRequestPermissions(): Boolean {
        val permissionCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val permissionExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val permissionLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)

        val listPermissionsNeeded = ArrayList<String>()

        if(permissionCamera != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.CAMERA)

        if(permissionExternalStorage != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if(permissionLocation != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION)

        if (listPermissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toTypedArray(), REQUEST_ID_MULTIPLE_PERMISSIONS)
            return false
        }
        return true
    }

    // Handles only REQUEST_ID_MULTIPLE_PERMISSIONS. When all three permissions are granted it
    // restarts this activity; when some are denied it either asks again through a dialog or offers
    // the app settings.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Log.d(TAG, "Permission callback called-------")
        when (requestCode) {
            REQUEST_ID_MULTIPLE_PERMISSIONS -> {

                val perms = HashMap<String, Int>()
                // Initialize the map with all three permissions
                perms[Manifest.permission.CAMERA] = PackageManager.PERMISSION_GRANTED
                // Permissions left out of the request were already granted, so defaulting all
                // three to granted lets the results below overwrite only those that were asked.
                perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED
                perms[Manifest.permission.ACCESS_FINE_LOCATION] = PackageManager.PERMISSION_GRANTED

                // An empty grantResults, as from an interrupted request, leaves everything
                // unchanged and shows no dialog.
                if (grantResults.isNotEmpty()) {
                    for (i in permissions.indices)
                        perms[permissions[i]] = grantResults[i]
                    // Check for all three permissions
                    if (perms[Manifest.permission.CAMERA] == PackageManager.PERMISSION_GRANTED
                            && perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED
                            && perms[Manifest.permission.ACCESS_FINE_LOCATION] == PackageManager.PERMISSION_GRANTED
                    ) {
                        // All granted: a fresh LisansGiris is started and this one finishes.
                        Log.d(TAG, "sms & location services permission granted")
                        //İzinler verildiğinde yapılması gereken işlemler.
                        startActivity(Intent(this, LisansGiris::class.java))
                        finish()
                    } else {
                        Log.d(TAG, "Some permissions are not granted ask again ")
                        //permission is denied (this is the first time, when "never ask again" is not checked) so ask again explaining the usage of permission
                        // shouldShowRequestPermissionRationale will return true
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)){
                            //Show dialog explaining why we need the permission and ask again
                            showDialogOK("Service Permissions are required for this app", DialogInterface.OnClickListener {
                                dialog, which ->
                                when (which) {
                                    // OK requests the missing permissions again, and Cancel
                                    // finishes the activity.
                                    DialogInterface.BUTTON_POSITIVE -> checkAndRequestPermissions()

                                    DialogInterface.BUTTON_NEGATIVE ->
                                        // quit the app.
                                        finish()
                                }
                            })
                        }
                        //permission is denied (and never ask again is  checked) shouldShowRequestPermissionRationale will return false
                        else {
                            // No rationale is expected for any of the three permissions, so the
                            // user is offered the app's settings screen instead.
                            explain("You need to give some mandatory permissions to continue. Do you want to go to app settings?")

                        }
                    }
                }
            }
        }
    }

    // Both buttons share one listener, which tells them apart by the `which` value.
    private fun showDialogOK(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show()
    }

    // "Yes" opens this package's app details in system settings; "Cancel" finishes the activity.
    // This dialog comes from the support v7 AlertDialog, unlike the one in showDialogOK.
    private fun explain(msg: String) {
        val dialog = android.support.v7.app.AlertDialog.Builder(this)
        dialog.setMessage(msg)
                .setPositiveButton("Yes") { dialog, which ->
                    startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)))
                }
                .setNegativeButton("Cancel") { dialog, which ->
                    finish()
                }
        dialog.show()
    }

    private fun IlkGirisKontrol(): Boolean{
        // Only a non-empty "SiparisNumarasi" counts as a previous registration, whatever the other
        // keys hold.
        return KayitliVeriString("SiparisNumarasi").isNotEmpty()
    }

    private fun btnSifreGosterClicked(view: View?){
        // Switches between a masked and a plain text field. The check compares the exact combined
        // flags, so any other inputType switches to masked.
        if (SIPARIS_SIFRESI.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)){
            SIPARIS_SIFRESI.inputType = InputType.TYPE_CLASS_TEXT
        }
        else {
            SIPARIS_SIFRESI.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
    }

}
