/*
 * Implements the login screen. onCreate asks for camera and storage permissions, starts push
 * notifications and restores the language, version label and field hints. onAttachedToWindow can
 * skip the form entirely when a saved user name exists and offline is set. A login tap runs on
 * worker threads. It first checks the phone date against the server date, then authenticates, logs
 * the attempt and stores the credentials and role. It then resolves the user and group numbers and
 * checks this device's Android key before SirketSube opens. Every BtQuery is polled in 50 ms
 * sleeps until serviceCheck is true, so the queries run strictly one after another, and results
 * pass between steps through saved preferences and appInfo.
 */
package com.obvatia.atikerp

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.onesignal.OneSignal
import java.text.SimpleDateFormat
import java.util.Calendar

class Giris : BtAltForm() {
    val matrix = ArrayList<ArrayList<Double>>()
    val cmatrix = ArrayList<ArrayList<Double>>()
    var count: Int = 0

    /**
     * The layout must be set before any findViewById call below, since every view lookup in this
     * class depends on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_giris)
        System.out.println("Giriş /")
        // The Boolean result is ignored. If both permissions are already granted, no request is
        // made and onRequestPermissionsResult never fires, so this screen simply stays open.
        checkAndRequestPermissions()
        // Replaces the default handler for uncaught exceptions on every thread, including the
        // login worker threads started from btnGirisClicked.
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(null, "Giris"))
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Shows push messages as system notifications even while the app is in the foreground, and
        // drops the subscription when the user turns notifications off.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init()
        OneSignal.setEmail(KayitliVeriString("LisansEPosta"))




        // Only the saved values "TR" and "EN" select a combo entry. Any other value, including an
        // empty one, leaves the combo at its layout default.
        if (KayitliVeriString("PrgDil") == "TR") {
            val combo = findViewById<BtComboBox>(R.id.comboDil)
            combo.SetSelection("TR", true)
        } else if (KayitliVeriString("PrgDil") == "EN") {
            val combo = findViewById<BtComboBox>(R.id.comboDil)
            combo.SetSelection("EN", true)
        }

        val tvVersiyon2 = findViewById<TextView>(R.id.tvVersiyon2)
        tvVersiyon2.text ="V" +  KayitliVeriString("Versiyon")

        var etKullID = findViewById<EditText>(R.id.KULLANICI_ADI)
        etKullID.hint = getString(R.string.Kullanici_Adi) + "..."
        var etKullPwd = findViewById<EditText>(R.id.KULLANICI_SIFRE)
        etKullPwd.hint = getString(R.string.Sifre) + "..."
    }

    /**
     * Collects only the permissions that are still missing. For example, if the camera is granted
     * and storage is not, a one-element array is requested. Returns true when nothing is missing.
     * Otherwise it returns false right after starting the request, and the answer arrives later in
     * onRequestPermissionsResult under REQUEST_ID_MULTIPLE_PERMISSIONS.
     */
    private fun checkAndRequestPermissions(): Boolean {
        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val writeExternalStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val listPermissionsNeeded = ArrayList<String>()
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }
        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toTypedArray(),
                    Giris.REQUEST_ID_MULTIPLE_PERMISSIONS)
            return false
        }
        return true
    }


    /**
     * Handles the permission answer. Success moves on to LisansGiris, a denial that can still be
     * asked again offers a retry, and any other denial offers the settings screen.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            Giris.REQUEST_ID_MULTIPLE_PERMISSIONS -> {
                // Both permissions start as granted so that one not included in this request,
                // because it was granted earlier, still passes. For example, if only storage was
                // requested and granted, both entries end up granted.
                val perms = HashMap<String, Int>()
                // Initialize the map with both permissions
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED)
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED)
                // Fill with actual results from user
                if (grantResults.size > 0) {
                    for (i in permissions.indices)
                        perms.put(permissions[i], grantResults[i])
                    // Check for both permissions
                    if (perms[Manifest.permission.CAMERA] == PackageManager.PERMISSION_GRANTED
                            && perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED) {
                        // process the normal flow
                        startActivity(Intent(this, LisansGiris::class.java))
                        finish()
                        //else any one or both the permissions are not granted
                    } else {
                        // The rationale flag is true after a plain denial and false after "don't
                        // ask again". So a retry dialog is shown only while asking again can still
                        // work, and otherwise the user is sent toward the settings screen.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showDialogOK("Service Permissions are required for this app",
                                    DialogInterface.OnClickListener { dialog, which ->
                                        when (which) {
                                            DialogInterface.BUTTON_POSITIVE -> checkAndRequestPermissions()
                                            DialogInterface.BUTTON_NEGATIVE -> finish()
                                        }
                                    })
                        } else {
                            explain("You need to give some mandatory permissions to continue. Do you want to go to app settings?")
                        }
                    }
                }
            }
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument: positive asks
     * again, negative closes the activity.
     */
    private fun showDialogOK(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show()
    }

    /**
     * Yes opens this package's app details page in system settings without finishing the activity,
     * so the user can come back to it. Cancel finishes the activity.
     */
    private fun explain(msg: String) {
        val dialog = android.support.v7.app.AlertDialog.Builder(this)
        dialog.setMessage(msg)
                .setPositiveButton("Yes", DialogInterface.OnClickListener { paramDialogInterface, paramInt ->
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName))
                    startActivity(intent)

                })
                .setNegativeButton("Cancel", DialogInterface.OnClickListener { paramDialogInterface, paramInt -> finish() })
        dialog.show()
    }

    /**
     * Runs once the window is attached, after onCreate has built the views. KullaniciAdiKontrol is
     * evaluated first, so it fills the fields from storage even when offline is false.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (this.KullaniciAdiKontrol() && offline) {
            appInfo.userSettings.USUPER_USER = KayitliVeriBool("KullaniciAdmin")
            appInfo.appUserName = KayitliVeriString("KullaniciAdi")
            appInfo.appUserPwd = KayitliVeriString("KullaniciSifre")
            // toIntOrNull with let leaves the current appInfo value untouched when the saved text
            // is empty or not numeric.
            KayitliVeriString("GrupKodu").toIntOrNull()?.let { appInfo.userSettings.Rec_GRUP_KODU = it }
            KayitliVeriString("KullaniciNo").toIntOrNull()?.let { appInfo.appUserID = it }
            val intent = Intent(appContext, SirketSube::class.java)
            finish()
            startActivity(intent)
        }

    }

    /**
     * Returns true only for a non-empty saved user name. In that case it also copies the saved
     * name and password into appInfo and into both input fields.
     */
    private fun KullaniciAdiKontrol(): Boolean {
        val KullaniciAdi = KayitliVeriString("KullaniciAdi").toString()

        if(KullaniciAdi.isNotEmpty()) {
            appInfo.appUserName = KullaniciAdi
            appInfo.appUserPwd = KayitliVeriString("KullaniciSifre")
            findViewById<EditText>(R.id.KULLANICI_ADI).setText(KullaniciAdi)
            findViewById<EditText>(R.id.KULLANICI_SIFRE).setText(KayitliVeriString("KullaniciSifre"))
            return true
        }

        return false
    }

    /**
     * Set when the activity object is created, so the 750 ms window in btnGirisClicked is also
     * measured from creation until the first login starts.
     */
    private var girisSonClick = SystemClock.elapsedRealtime()

    /**
     * Entry point for the login button. All network work happens on worker threads, and UI changes
     * go back through runOnUiThread.
     */
    fun btnGirisClicked(view: View) {

        // The phone's local date, in year-month-day form, is sent to the server for comparison.
        val fmt = SimpleDateFormat("yyyy-MM-dd")
        val cal = Calendar.getInstance()
        val sistemTarih = fmt.format(cal.time.time)

        Thread {
        val SQLSys = BtQuery()
        SQLSys.btUseWebServis = true
        SQLSys.sirket = "BITEK"
        // The server returns 1 when its own current date equals the phone date and 0 when it does
        // not.
        SQLSys.SQL.text = "SELECT CASE WHEN CONVERT(DATE,GETDATE(),104) = '$sistemTarih' THEN 1 ELSE 0 END AS AYNI_GUN_MU"
        SQLSys.Open()
        while(!SQLSys.serviceCheck){
            Thread.sleep(50)
        }

        var sysDate = ""
        // sysDate is filled only for a found row with errorCode "0". If the query fails, sysDate
        // stays empty, which is not "0", so the login continues.
        if(SQLSys.Found() && SQLSys.errorCode == "0"){
            // Keeps the text before any '+' and replaces 'T' with a space. A plain result such as
            // "0" or "1" comes through unchanged.
            sysDate = BtDelimitter(SQLSys.FieldByName("AYNI_GUN_MU").AsString(),'+')[0].toString().replace("T"," ")
        }

        // A date mismatch shows a message, and its OK button closes every activity in the task.
        if(sysDate == "0") {
            runOnUiThread { BtMes("Telefon tarihini kontrol ediniz ! Sistem tarihi ile aynı değil... ", null, null, object : BtMesEventListener {
                override fun BtMesTamamClick() {
                    finishAffinity()
                }
            }) }
        }
        else {
            // Debounce: the login goes ahead only if more than 750 ms have passed since
            // girisSonClick. For example, if the last value was 1000 and now is 1600, the gap is
            // 600, so the tap is dropped without any message.
            if (SystemClock.elapsedRealtime() - girisSonClick > 750) {
                Thread {
                    girisSonClick = SystemClock.elapsedRealtime()


                    // An empty user name or password shows an error and ends only this inner
                    // thread. The outer thread has already reached its end.
                    if (findViewById<EditText>(R.id.KULLANICI_ADI).text.toString().length == 0 || findViewById<EditText>(R.id.KULLANICI_SIFRE).text.toString().length == 0) {
                        runOnUiThread {
                            BtMes(getString(R.string.Hata), getString(R.string.Kullanici_AdiSifre_Bos_Hata), null, this@Giris)
                        }
                        return@Thread
                    }

                    ProgressStart(getString(R.string.Giris_Yapiliyor))//Giriş Yapılıyor

                    val SQLGiris = BtQuery()
                    SQLGiris.btUseWebServis = true
                    SQLGiris.kullAdi = findViewById<EditText>(R.id.KULLANICI_ADI).text.toString()
                    SQLGiris.kullSifre = findViewById<EditText>(R.id.KULLANICI_SIFRE).text.toString()
                    SQLGiris.sirket = "BITEK"

                    // The query text is the literal "KULLANICI", while the credentials travel in
                    // kullAdi and kullSifre. Success is judged only by errorCode being "0".
                    SQLGiris.SQL.text = "KULLANICI"

                    SQLGiris.Open()
                    while (!SQLGiris.serviceCheck) {
                        Thread.sleep(50)
                    }

                    if (SQLGiris.errorCode == "0") {
                        //Kullanıcı Giriş Yaptı
                        val SQLGirisLog = BtQuery()
                        SQLGirisLog.btUseWebServis = true
                        // When the saved "LOKAL SERVIS2" flag is set, the log goes to the
                        // non-central service and needs the user's credentials and company.
                        SQLGirisLog.centerServiceDB = !KayitliVeriBool("LOKAL SERVIS2")
                        if (SQLGirisLog.centerServiceDB == false) {

                            SQLGirisLog.kullAdi = findViewById<EditText>(R.id.KULLANICI_ADI).text.toString()
                            SQLGirisLog.kullSifre = findViewById<EditText>(R.id.KULLANICI_SIFRE).text.toString()
                            SQLGirisLog.sirket = "BITEK"

                        }


                        // Writes a success row whose log text is "BASARILI_" plus the user name.
                        // Single quotes are doubled, so o'neil is stored as o''neil.
                        SQLGirisLog.SQL.text = "INSERT INTO TBLMOBILGIRISLOG(" +
                                "SIPARIS_NUMARASI, " +
                                "IMEI_NO, " +
                                "TARIH, " +
                                "GIRIS_LOG, " +
                                "REC_VERSION" +
                                ") VALUES(" +
                                "'" + KayitliVeriString("SiparisNumarasi") + "', " +
                                "'" + KayitliVeriString("ImeiNo") + "'," +
                                "GETDATE(), " +
                                "'BASARILI_" + findViewById<EditText>(R.id.KULLANICI_ADI).text.toString().replace("'", "''") + "', " +
                                "'" + KayitliVeriString("Versiyon") + "')"

                        SQLGirisLog.Open()
                        while (!SQLGirisLog.serviceCheck) {
                            Thread.sleep(50)
                        }

                        run {
                            // The credentials are saved first and then read back, so appInfo holds
                            // exactly the stored values used by later auto-login in
                            // onAttachedToWindow.
                            VeriKaydetString(findViewById<EditText>(R.id.KULLANICI_ADI).text.toString(),"KullaniciAdi")
                            VeriKaydetString(findViewById<EditText>(R.id.KULLANICI_SIFRE).text.toString(),"KullaniciSifre")
                            appInfo.appUserName = KayitliVeriString("KullaniciAdi")
                            appInfo.appUserPwd = KayitliVeriString("KullaniciSifre")
                            VeriKaydetString(System.currentTimeMillis().toString(),"SonGirisZaman")

                            // Only ROL_SEVIYE "E" grants admin. Any other value clears the saved
                            // flag and USUPER_USER.
                            if (SQLGiris.getFieldByName("ROL_SEVIYE") == "E") {
                                VeriKaydetBool(true,"KullaniciAdmin")
                                appInfo.userSettings.USUPER_USER = true
                            } else {
                                VeriKaydetBool(false,"KullaniciAdmin")
                                appInfo.userSettings.USUPER_USER = false
                            }

                            //Kullanıcı numarasını çekmemiz lazım
                            val SQLKullaniciNo = BtQuery()
                            SQLKullaniciNo.btUseWebServis = true
                            SQLKullaniciNo.sirket = "BITEK"

                            // If MODEL_KODU is set, it replaces the user number and takes that
                            // model user's group, while REAL_KUL_NO always keeps the user's own
                            // number. For example, user 12 with MODEL_KODU 5 gets KULLANICI_NO 5,
                            // user 5's GRUP_KODU, and REAL_KUL_NO 12.
                            SQLKullaniciNo.SQL.text = "SELECT \n" +
                                    "CASE ISNULL(MODEL_KODU, '') WHEN '' THEN KULLANICI_NO\n" +
                                    "ELSE MODEL_KODU\n" +
                                    "END AS KULLANICI_NO, \n" +
                                    "CASE ISNULL(MODEL_KODU, '') WHEN '' THEN GRUP_KODU\n" +
                                    "ELSE (SELECT GRUP_KODU FROM TBLLOGINMAS B WHERE B.KULLANICI_NO = A.MODEL_KODU)  \n" +
                                    "END AS GRUP_KODU,KULLANICI_NO AS REAL_KUL_NO\n" +
                                    "FROM TBLLOGINMAS A WHERE DBO.AyoDecodeUser(KULLANICI_ISIM) = '" + KayitliVeriString("KullaniciAdi").replace("'", "''") + "'"
                            SQLKullaniciNo.Open()
                            while (!SQLKullaniciNo.serviceCheck) {
                                Thread.sleep(50)
                            }


                            // When no matching user row is found, the progress indicator stops and
                            // the screen stays open with no message.
                            if (SQLKullaniciNo.Found()) {

                                VeriKaydetString(SQLKullaniciNo.getFieldByName("REAL_KUL_NO"),"KullaniciNo")
                                VeriKaydetString(SQLKullaniciNo.getFieldByName("KULLANICI_NO"),"RolModel")
                                VeriKaydetString(SQLKullaniciNo.getFieldByName("GRUP_KODU"),"GrupKodu")
                                // A missing or non-numeric group becomes 0. The user number on the
                                // next line goes through Integer.parseInt instead, which throws
                                // NumberFormatException on such text.
                                appInfo.userSettings.Rec_GRUP_KODU = KayitliVeriString("GrupKodu").toIntOrNull() ?: 0
                                appInfo.appUserID = Integer.parseInt(KayitliVeriString("KullaniciNo"))

                                // The device check is skipped when the saved license e-mail
                                // contains the fixed marker string or the user number is 1.
                                if (KayitliVeriString("LisansEPosta").indexOf("examplevendor") != -1 || appInfo.appUserID == 1) {
                                    runOnUiThread { ProgressStop()
                                    val intent = Intent(appContext, SirketSube::class.java)
                                    finish()
                                    startActivity(intent) }

                                }
                                //ANDROID KEY KONTROLU//
                                else {

                                    //Cihazın Id Numarası
                                    var android_id = Settings.Secure.getString(this@Giris.contentResolver, Settings.Secure.ANDROID_ID)

                                    val SQLANDROIDKEYKontrol = BtQuery()
                                    SQLANDROIDKEYKontrol.btUseWebServis = true
                                    SQLANDROIDKEYKontrol.sirket = "BITEK"

                                    // Looks for a row binding this user to this device's Android
                                    // ID.
                                    SQLANDROIDKEYKontrol.SQL.text = "SELECT KULL_NO, KULL_ADI, ANDROID_KEY, ONAY FROM TBLMOBAKTIFCIHAZ  WHERE KULL_NO = " + appInfo.appUserID + " AND ANDROID_KEY = '" + android_id + "'"

                                    SQLANDROIDKEYKontrol.Open()
                                    while (!SQLANDROIDKEYKontrol.serviceCheck) {
                                        Thread.sleep(50)
                                    }

                                    // A known device goes on only if its ONAY is "E". Any other
                                    // value shows the message and closes the task.
                                    if (SQLANDROIDKEYKontrol.Found()) {
                                        if (SQLANDROIDKEYKontrol.getFieldByName("ONAY") == "E") {
                                            runOnUiThread { ProgressStop()
                                            val intent = Intent(appContext, SirketSube::class.java)
                                            finish()
                                            startActivity(intent) }
                                        } else {
                                            runOnUiThread { BtMes("Bu kullanıcı farklı bir cihaza tanımlanmış lütfen sistem yöneticinize başvurun." ,null,null,object:BtMesEventListener{
                                                override fun BtMesTamamClick() {
                                                    ProgressStop()
                                                    finishAffinity()
                                                }
                                            }) }
                                        }

                                    } else {
                                        // This device is unknown, so the code checks whether the
                                        // user already has some other approved device.
                                        val SQLANDROIDONAYKontrol = BtQuery()
                                        SQLANDROIDONAYKontrol.btUseWebServis = true
                                        SQLANDROIDONAYKontrol.sirket = "BITEK"

                                        SQLANDROIDONAYKontrol.SQL.text = "SELECT KULL_NO, KULL_ADI, ANDROID_KEY, ONAY FROM TBLMOBAKTIFCIHAZ  WHERE KULL_NO = " + appInfo.appUserID + " AND ONAY = 'E'"

                                        SQLANDROIDONAYKontrol.Open()
                                        while (!SQLANDROIDONAYKontrol.serviceCheck) {
                                            Thread.sleep(50)
                                        }

                                        // The user already has an approved device elsewhere. This
                                        // device is registered with ONAY 'H' and the app closes
                                        // after the message.
                                        if (SQLANDROIDONAYKontrol.Found()) {
                                            //OnayBekliyor

                                            val SQLANDROIDKEYEKLE = BtQuery()
                                            SQLANDROIDKEYEKLE.btUseWebServis = true
                                            SQLANDROIDKEYEKLE.sirket = "BITEK"

                                            // The VALUES list has no column list, so its order
                                            // must match the column order of TBLMOBAKTIFCIHAZ.
                                            SQLANDROIDKEYEKLE.SQL.text = "INSERT INTO TBLMOBAKTIFCIHAZ VALUES (GETDATE(),'" + appInfo.appUserID.toString() + "_AtikERP_" + appInfo.appUserName.replace("'", "''") + "' , " +
                                                    appInfo.appUserID + ", GETDATE(), '" + appInfo.appUserID.toString() + "_AtikERP_" + appInfo.appUserName.replace("'", "''") + "', " +
                                                    appInfo.appUserID + " , 'R',NULL,'" + appInfo.versiyon + "'," + appInfo.appUserID + ",'" + appInfo.appUserName.replace("'", "''") + "', '" + android_id + "', 'H' )"

                                            SQLANDROIDKEYEKLE.Open()
                                            while (!SQLANDROIDKEYEKLE.serviceCheck) {
                                                Thread.sleep(50)
                                            }
                                            runOnUiThread { BtMes("Bu kullanıcı farklı bir cihaza tanımlanmış lütfen sistem yöneticinize başvurun." ,null,null,object:BtMesEventListener{
                                                override fun BtMesTamamClick() {
                                                    ProgressStop()
                                                    finishAffinity()
                                                }
                                            }) }

                                        } else {

                                            val SQLANDROIDKEYEKLE = BtQuery()
                                            SQLANDROIDKEYEKLE.btUseWebServis = true
                                            SQLANDROIDKEYEKLE.sirket = "BITEK"

                                            SQLANDROIDKEYEKLE.SQL.text = "INSERT INTO TBLMOBAKTIFCIHAZ VALUES (GETDATE(),'" + appInfo.appUserID.toString() + "_AtikERP_" + appInfo.appUserName.replace("'", "''") + "' , " +
                                                    appInfo.appUserID + ", GETDATE(), '" + appInfo.appUserID.toString() + "_AtikERP_" + appInfo.appUserName.replace("'", "''") + "', " +
                                                    appInfo.appUserID + " , 'R',NULL,'" + appInfo.versiyon + "'," + appInfo.appUserID + ",'" + appInfo.appUserName.replace("'", "''") + "', '" + android_id + "', 'E' )"

                                            SQLANDROIDKEYEKLE.Open()
                                            while (!SQLANDROIDKEYEKLE.serviceCheck) {
                                                Thread.sleep(50)
                                            }


                                            runOnUiThread { ProgressStop()
                                            val intent = Intent(appContext, SirketSube::class.java)
                                            finish()
                                            startActivity(intent) }

                                        }
                                    }
                                }
                            } else {
                                runOnUiThread { ProgressStop() }
                            }
                        }
                    } else {
                        // Failed login. When the local service is in use, the log query identifies
                        // itself as "LocalService" rather than with the rejected credentials.
                        val SQLGirisLog = BtQuery()
                        SQLGirisLog.btUseWebServis = true
                        SQLGirisLog.centerServiceDB = !KayitliVeriBool("LOKAL SERVIS2")
                        if (SQLGirisLog.centerServiceDB == false) {

                            SQLGirisLog.kullAdi = "LocalService"
                            SQLGirisLog.sirket = "BITEK"

                        }
                        // Logs the failed attempt as "HATALI_" plus the typed user name, with
                        // quotes doubled the same way as the success row.
                        SQLGirisLog.SQL.text = "INSERT INTO TBLMOBILGIRISLOG(" +
                                "SIPARIS_NUMARASI, " +
                                "IMEI_NO, " +
                                "TARIH, " +
                                "GIRIS_LOG, " +
                                "REC_VERSION" +
                                ") VALUES(" +
                                "'" + KayitliVeriString("SiparisNumarasi") + "', " +
                                "'" + KayitliVeriString("ImeiNo") + "'," +
                                "GETDATE(), " +
                                "'HATALI_" + findViewById<EditText>(R.id.KULLANICI_ADI).text.toString().replace("'", "''") + "', " +
                                "'" + KayitliVeriString("Versiyon") + "')"

                        SQLGirisLog.Open()
                        while (!SQLGirisLog.serviceCheck) {
                            Thread.sleep(50)
                        }

                        // Shows the error, sets the button and both fields to enabled so another
                        // attempt can be made, and stops the progress indicator.
                        runOnUiThread {
                            Toast.makeText(appContext, "Kullanıcı Adı ya da Şifre Hatalı", Toast.LENGTH_LONG).show()
                            var btnGiris = findViewById<Button>(R.id.btnGiris)
                            btnGiris.isEnabled = true
                            var etKullanici = findViewById<EditText>(R.id.KULLANICI_ADI)
                            var etSifre = findViewById<EditText>(R.id.KULLANICI_SIFRE)
                            etKullanici.isEnabled = true
                            etSifre.isEnabled = true

                            ProgressStop()
                        }
                    }
                }.start()
            }


        }
        }.start()

    }

    companion object {

        private val SPLASH_TIME_OUT = 2000
        /**
         * Request code 1, matched in onRequestPermissionsResult. The setter is private, so no
         * other class can change it.
         */
        var REQUEST_ID_MULTIPLE_PERMISSIONS = 1
            private set
    }

    /**
     * Toggles password visibility. Only the exact class-text-plus-password combination counts as
     * hidden and switches to plain text. Any other input type, such as one carrying extra flags,
     * switches to the hidden combination.
     */
    fun btnSifreGosterClicked(view: View) {
        if(findViewById<EditText>(R.id.KULLANICI_SIFRE).inputType == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD){
            findViewById<EditText>(R.id.KULLANICI_SIFRE).inputType = InputType.TYPE_CLASS_TEXT
        }else{
            findViewById<EditText>(R.id.KULLANICI_SIFRE).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }

    }

}
