/*
 * Builds and runs the main menu screen. onCreate saves screen settings, then starts a background
 * thread that fills lisansKayit from the stored "Lisans" string, builds the menu grid through
 * AnaMenuOlustur, reads stock and account parameters and sets two flags. Meanwhile the calling
 * thread looks up the user's PLASIYER_KODU. onResume sends the user to SirketSube when DB_BACKUP
 * is set or an automatic database reset is pending. onStop and the back-button exit close every
 * open database in dbList, and the options menu opens a dialog for switching user or wiping the
 * database.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.PowerManager
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.Libs.CariParamOku
import com.obvatia.atikerp.Libs.DBThreadStop
import com.obvatia.atikerp.Libs.LisansDoldur
import com.obvatia.atikerp.Libs.StokParamOku
import com.obvatia.atikerp.Libs.cariPrm
import com.obvatia.atikerp.Libs.genelPrm
import com.obvatia.atikerp.Libs.lisansKayit
import com.obvatia.atikerp.Libs.otomatikVeriTabaniSifilaKontrol
import com.obvatia.atikerp.Libs.setVeriTabaniDelete
import com.obvatia.atikerp.Libs.stokParam
import com.obvatia.atikerp.adapters.AnaMenuAdapter
import com.obvatia.atikerp.adapters.MenuButonData
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.TUserSettings
import com.obvatia.bitekmobil.VeriKaydetInt
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.dbList
import com.obvatia.bitekmobil.sonBelgeGetir
import com.obvatia.bitekmobil.versionThrdKontrol
import kotlinx.android.synthetic.main.activity_ana_menu.*

class AnaMenu : BtAltForm() {
    var versionKontrol = true
    private var adapter: AnaMenuAdapter? = null
    // AnaMenuOlustur replaces this list on the background thread, and the UI thread later reads it
    // to build the adapter.
    private var menuVeriler:ArrayList<MenuButonData> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ana_menu)
        //Normal Rapor Aç
        VeriKaydetInt(1, "RaporGorunum")

        /* Bu iş için kullandığımız ekran ölçüsü değeri*/
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Saves the screen width in pixels under "WIDTH", measured after the screen is locked to
        // portrait.
        VeriKaydetInt(displayMetrics.widthPixels,"WIDTH")

        //Hata Yakalamak için kurduğumuz Throw
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(null,"AnaMenu") )
        cl = findViewById(R.id.clAnaMenu)
        title = getString(R.string.AtikERP_Tanim)
        lblBilgi.text = GirisBilgi()

        val powerManager = getSystemService(android.content.Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AtikERP")
        wakeLock.acquire(6_000_000)
        wakeLock.release()

        versionThrdKontrol = true
        // Loading runs off the UI thread, so the query steps here never block the screen. Every UI
        // change (progress start, adapter, progress stop) is posted back with runOnUiThread in
        // that order.
        Thread(Runnable {
            runOnUiThread{ ProgressStart("Ana Menü Oluşturuluyor..") }

            val dosyaInttmi: String = KayitliVeriString("Lisans")
            LisansDoldur(lisansKayit, dosyaInttmi)
            AnaMenuOlustur()
            StokParamOku(stokParam)
            CariParamOku(cariPrm)
            val qrySonBelgeYazdir = BtQuery()
            qrySonBelgeYazdir.sql.text = "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'SON_BELGE_KONTROL'"
            qrySonBelgeYazdir.Open()
            // The flag is true only if the row exists and VALUE_STR is exactly "E". A missing row
            // or any other value gives false.
            sonBelgeGetir = qrySonBelgeYazdir.Found() && qrySonBelgeYazdir.FieldByName("VALUE_STR").AsString() == "E"

            val qryUserSettings = BtQuery()
            qryUserSettings.sql.text = "SELECT VALUE_STR FROM TBLMOBKULYETKI WHERE PARAM = 'ONLINE_AKTARIM_VARMI' AND KULLANICI_NO =  "+appInfo.appUserID
            qryUserSettings.Open()
            // With no row for this user, onlineAktarimVarmi keeps whatever value it already had.
            if (qryUserSettings.Found()) {
                // Kullanıcı yetkilendirmasini burada alıyoruz
                val onlineAktarmiVarmi = qryUserSettings.FieldByName("VALUE_STR").AsString() == "E"
                appInfo.userSettings.onlineAktarimVarmi = onlineAktarmiVarmi
            }

            // ProgressStop is posted after the adapter post made inside AnaMenuOlustur, so the
            // progress indicator hides only after the grid is assigned and all parameters are
            // read.
            runOnUiThread {
                ProgressStop()
            }
        }).start()


        // Aralarinda otomatik olarak Plasiyer_Kodu eklenmesi icin
        val userSettings:TUserSettings = appInfo.userSettings

        // This lookup runs on the calling thread and does not wait for the background thread
        // above.
        var plasiyerKodu = ""
        val qryPlasiyer = SQLQuery("SELECT IFNULL(PLASIYER_KODU, '') AS PLASIYER_KODU FROM TBLPLASIYERSB WHERE PROGRAM_KULLANICI_NO = ${appInfo.appUserID}")
        if (qryPlasiyer.Found()) {
            qryPlasiyer.First()
            // The code is taken from the first row only, and only when rec_PLASIYER_UYGULAMASI is
            // 'E'. For example, with two rows "P1" and "P2" and 'E', plasiyerKodu becomes "P1".
            // With any other value the loop walks all rows and the code stays "".
            for(i in 0 until qryPlasiyer.RecordCount()) {
                if ((genelPrm.rec_PLASIYER_UYGULAMASI == 'E')) {
                    plasiyerKodu = qryPlasiyer.FieldByName("PLASIYER_KODU").AsString()
                    break
                }
                qryPlasiyer.Next()
            }
        }
        userSettings.rec_PLASIYER_KODU = plasiyerKodu

        //Çıkış Onayı için defaut değerini veriyoruz
        cikisKontrol = false
    }

    // Picks the menu numbers and names to show, builds the item list through MenuOlsutur, and
    // always attaches the adapter on the UI thread, since the method is called from the background
    // thread.
    fun AnaMenuOlustur() {
        val anaMenuNoList = LisansKontrol()
        val anaMenuAdlariList = LisansMenuAdiKontrol()
        val menuNoList = java.util.ArrayList<String>()
        val menuAdlariList = java.util.ArrayList<String>()
        //--------------KULLANICI DİZAYN KONTROLÜ---------------
        val qryKullaniciDizayn = BtQuery()
        qryKullaniciDizayn.sql.text = "SELECT MENU_NO,MENU_TEXT FROM TBLMOBANAMENUDIZAYN WHERE KULLANICI_NO = " + appInfo.appUserID+" ORDER BY MENU_SIRA"
        qryKullaniciDizayn.Open()

        // A user's saved design is used only when it has at least one row and the user ID is not
        // 1. User 1 always gets the licence-derived menu. Rows come in MENU_SIRA order, so that
        // order becomes the button order.
        if (qryKullaniciDizayn.Found() && qryKullaniciDizayn.RecordCount() >= 1 && appInfo.appUserID != 1) {
            menuVeriler.clear()
            if (qryKullaniciDizayn.Found()) {
                qryKullaniciDizayn.First()
                for(i in 0 until qryKullaniciDizayn.RecordCount()) {
                    menuNoList.add(qryKullaniciDizayn.FieldByName("MENU_NO").AsString())
                    menuAdlariList.add(qryKullaniciDizayn.FieldByName("MENU_TEXT").AsString())
                    qryKullaniciDizayn.Next()
                }
            }
            menuVeriler = MenuOlsutur(anaMenuNoList, menuNoList, menuAdlariList)
        } else {
            // Without a usable design, the licensed numbers serve both as the allowed list and as
            // the list to show, with the licensed names.
            menuVeriler = MenuOlsutur(anaMenuNoList, anaMenuNoList, anaMenuAdlariList)
        }

        /*----------DİZAYN KONTROLÜ SONU ---------------*/

        runOnUiThread {
            adapter = AnaMenuAdapter(this, menuVeriler)
            grdAnaMenu.adapter = adapter
        }
    }


    override fun onResume() {
        super.onResume()
        ProgressStop()

        // finish() does not return, so the method returns right after it and skips the reset check below.
        if (KayitliVeriBool("DB_BACKUP")) {
            val id = Intent(this, SirketSube::class.java)
            startActivity(id)
            finish()
            return
        }
        // This runs only when DB_BACKUP is false. The flag is cleared through setVeriTabaniDelete
        // before the activity moves to SirketSube.
        if (otomatikVeriTabaniSifilaKontrol()) {
            ToastMessage("Veri Tabanı Sıfırlama Aktif Halde")
            setVeriTabaniDelete()
            val id = Intent(appContext, SirketSube::class.java)
            this.finish()
            this.startActivity(id)
        }
    }

    override fun onStop() {
        super.onStop()
        try {
            // Every key in dbList that is still open is closed. Any exception while closing is
            // caught and ignored, so onStop always completes.
            if (dbList.size > 0) {
                dbList.keys
                        .forEach { headerName ->
                            if (headerName.isOpen) {
                                headerName.close()
                            }
                        }
            }
        }catch (e:Exception){}
    }

    //Geri tuşuna basıldığında
    override fun onBackPressed() {
        Sor(getString(R.string.Uyari), getString(R.string.Cikis_Mesaj), null, object : BtMesEventListener {
            override fun BtMesEvetClick() {
                // Uygulama çıkışında veritabanı bağlantısını kapatmaya çalışıyoruz.
                DBThreadStop()
                // Same closing pass as onStop. It runs after DBThreadStop so the databases are
                // closed once the thread stop has been requested.
                try {
                    if (dbList.size > 0) {
                        for (headerName in dbList.keys) {
                            if (headerName.isOpen) {
                                headerName.close()
                            }
                        }
                    }
                }catch (e:Exception){}
                // The process is ended right after finish, so no later lifecycle callbacks of this
                // activity can be relied on.
                this@AnaMenu.finish()
                android.os.Process.killProcess(android.os.Process.myPid())
                this@AnaMenu.moveTaskToBack(true)
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.ana_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // Only menu_ayarlar is handled here. Every item is still passed on to the superclass.
        when (item?.itemId) {
            R.id.menu_ayarlar -> {
                getAnaMenuAyarlar()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun getAnaMenuAyarlar() {
        // appContext must refer to an Activity, because its layout inflater is taken through a
        // cast that throws otherwise. The dialog cannot be cancelled by tapping outside, so it
        // closes only through its own buttons or the actions below.
        val builder: AlertDialog.Builder = AlertDialog.Builder(appContext)
        builder.setCancelable(false)

        val inflater = (appContext as Activity).layoutInflater
        val dialog_layout: View = inflater.inflate(R.layout.ana_menu_kisayol, null)

        builder.setView(dialog_layout)
        val dialog = builder.create()


        // Switching user asks once, then closes the dialog, opens Giris and finishes this screen.
        dialog_layout.findViewById<LinearLayout>(R.id.llKul).setOnClickListener {
            Sor(null, "Kullanıcı Değiştirilsin Mi?", null, object : BtMesEventListener{
                override fun BtMesEvetClick() {
                    dialog.dismiss()
                    val id = Intent(appContext, Giris::class.java)
                    this@AnaMenu.startActivity(id)
                    this@AnaMenu.finish()
                }

                override fun BtMesHayirClick() {}
            })
        }
        dialog_layout.findViewById<LinearLayout>(R.id.llVeri).setOnClickListener {
            Sor(null, "Veritabanını Temizlemek İstediğinize Emin Misiniz?", null, object : BtMesEventListener{
                override fun BtMesEvetClick() {
                    // Wiping takes two confirmations. The second names appInfo.appSirket and warns
                    // that records not yet transferred will be lost.
                    Sor(null, appInfo.appSirket + " Veritabanınıza Ait Tüm Kayıtlarınız Silinecek.\n" +
                            "Aktarılmamış Kayıtlarınız Varsa Önce DB Eşitle İşlemini Gerçekleştiriniz.\n" +
                            "Devam Edilsin Mi?", null, object : BtMesEventListener{
                        override fun BtMesEvetClick() {
                            setVeriTabaniDelete()
                            dialog.dismiss()
                            val id = Intent(appContext, SirketSube::class.java)
                            this@AnaMenu.finish()
                            this@AnaMenu.startActivity(id)
                        }
                    })
                }
            })
        }
        // The cancel control only dismisses the dialog and changes no state.
        dialog_layout.findViewById<TextView>(R.id.btnIptal).setOnClickListener { dialog.dismiss() }

        // If the dialog has no window, this throws before the background is set or the dialog is
        // shown.
        dialog.window ?: throw NullPointerException()
        // A transparent window background lets only the drawn shape of the inflated layout show.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

    }
}
