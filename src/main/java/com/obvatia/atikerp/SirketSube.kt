/*
 * Shows the companies (and, if the system uses branches, the branches) the user may open, and
 * stores the chosen ones before starting AnaMenu. onCreate fills newDataSet with company/year
 * pairs, either from a web-service query or, when offline, from the cached "Sirketler" preference.
 * SirketListeDuzenle then builds the year list and the company list. Picking a company leads to
 * Subeler, through OfflineDB first when no local database stamp exists yet. Subeler reads branch
 * settings from the local database, with AcikSubeler limiting non-admin users. Shared preferences
 * and appInfo carry the selections from step to step.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.PowerManager
import android.support.constraint.ConstraintLayout
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.atikerp.Libs.DBCreateWithCor
import com.obvatia.atikerp.Libs.DBThreadStop
import com.obvatia.atikerp.Libs.GenelParamOku
import com.obvatia.atikerp.Libs.dbServiceCheck
import com.obvatia.atikerp.Libs.genelPrm
import com.obvatia.atikerp.Libs.withProgress
import com.obvatia.bitekmobil.AradakileriGetir
import com.obvatia.bitekmobil.BtComboBoxEventListener
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.DBList
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.VeriKaydetInt
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.toArrayList
import kotlin.ranges.until

class SirketSube : BtAltForm() {

    /**
     * Holds the selected position in the year combo box, not a year; it indexes yilListe, which is
     * sorted newest first.
     */
    private var dbYil: Int = 0

    /**
     * One company row from TBLSIRKETSB; dbYil stays a string, and an empty one is turned into "0"
     * by SirketListeDuzenle.
     */
    internal class Table{
        internal var sirket: String = ""
        var dbYil: String = ""
    }
    private var newDataSet = ArrayList<Table>()
    /**
     * Distinct years found in newDataSet; after sorting it is in descending order and lines up
     * with the combo box positions.
     */
    val yilListe = ArrayList<Int>()
    /**
     * Company names currently in the list view; a click position indexes this list directly, so it
     * must be rebuilt together with the adapter.
     */
    val sirketler = ArrayList<String>()

    /**
     * Branch codes parsed by AcikSubeler, joined into the "AcikSubeler" preference.
     */
    private var acikSubeList = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sirket_sube)
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(formAdi = "Sirket Sube"))
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val pm: PowerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock: PowerManager.WakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AtikERP")
        wakeLock.acquire(100 * 60 * 1000L)
        wakeLock.release()


        // The progress dialog started here is stopped by SirketListeDuzenle, DBYilDegis, Subeler
        // or the empty-result branch, depending on the path taken.
        setCl(findViewById<ConstraintLayout>(R.id.clSirketSube))
        ProgressStart(getString(R.string.Sirketler_Yukleniyor))
        if (!offline) {
            val mainIntegerRunnable = Runnable {
                // Kontrol sürümü eskiyse ya da sıfırlama istendiyse yerel veritabanları silinir
                if (KayitliVeriInt("VeritabanıSıfırlaKontrol") < 15 || KayitliVeriBool("VT_Sifirla")) {
                    VeriKaydetBool(false, "VT_Sifirla")
                    ProgressStop()
                    val dbListe = DBList()
                    for (dbname in dbListe) {
                        if(KayitliVeriString("Son_DB_Guncelleme_$dbname").isNotEmpty()) {
                            if (!dbname.contains("-journal") && !dbname.contains("-wal")) {
                                // DBCreateWithCor works on appInfo.appSirket, so the company is
                                // switched to each file name in turn and cleared afterwards.
                                appInfo.appSirket = dbname
                                withProgress = true
                                DBCreateWithCor()
                                // Polls every 50 ms until the database service reports it is
                                // finished; this blocks only the background thread.
                                while (!dbServiceCheck)
                                    Thread.sleep(50)
                                withProgress = false
                            }
                        }
                        if(!dbname.contains("-journal") && !dbname.contains("-wal") && !dbname.contains("-shm"))
                        {
                            val query1 = BtQuery(dbname)
                            query1.DeleteDB()
                            VeriKaydetString("", "Son_DB_Guncelleme_$dbname")
                        }
                    }
                    appInfo.appSirket = ""
                }
                // Stored after the check, so the version reset runs only once until the flag is
                // set again.
                VeriKaydetInt(15, "VeritabanıSıfırlaKontrol")

                val qrySirketler = BtQuery()
                qrySirketler.btUseWebServis = true
                // The company list is read through the web service from the "BITEK" database, not
                // from a company database.
                qrySirketler.sirket = "BITEK"
                // Admins get every company with PROGRAM_KODU 1; other users only get companies
                // listed for their KullaniciNo in TBLLOGINDBS.
                var sql =
                    if (KayitliVeriBool("KullaniciAdmin")) "SELECT SIRKET,DBYIL FROM TBLSIRKETSB WHERE PROGRAM_KODU = 1"
                    else "SELECT SIRKET,DBYIL FROM TBLSIRKETSB WHERE PROGRAM_KODU = 1 AND SIRKET IN " +
                            "(SELECT KULLANICI_DB FROM TBLLOGINDBS WHERE KULLANICI_NO = '${KayitliVeriString("KullaniciNo")}')"
                qrySirketler.SQL.text = sql
                qrySirketler.Open()
                while (!qrySirketler.serviceCheck)
                    Thread.sleep(50)
                if (qrySirketler.Found()) {
                    var sirketSb = ""
                    // Reads the current row and then moves on. The cache string collects
                    // "SIRKET:DBYIL;" pairs, for example "A:2024;B:2023;".
                    for (i in 0 until qrySirketler.RecordCount()) {
                        newDataSet.add(Table())
                        newDataSet[i].sirket = qrySirketler.getFieldByName("SIRKET")
                        newDataSet[i].dbYil = qrySirketler.getFieldByName("DBYIL")

                        val sSyl = qrySirketler.getFieldByName("SIRKET")
                        val sDbyil = qrySirketler.getFieldByName("DBYIL")
                        sirketSb += "$sSyl:$sDbyil;"
                        qrySirketler.Next()
                    }
                    // The length minus one covers everything but the trailing ';', giving the
                    // cached form the offline branch parses.
                    VeriKaydetString(GetString(sirketSb, 0, sirketSb.length - 1), "Sirketler")
                    SirketListeDuzenle()
                } else {
                    // With no companies only the progress is stopped, and the list stays empty.
                    ProgressStop()
                }
            }
            Thread(mainIntegerRunnable).start()
        } else {
            // Offline çalışıyorsa
            if (KayitliVeriString("Sirketler").isEmpty()) {
                //Bir kere bile internete bağlanılmamış.
                val okl = object : BtMesEventListener {
                    override fun BtMesTamamClick() {
                        this@SirketSube.finish()
                        android.os.Process.killProcess(android.os.Process.myPid())
                        this@SirketSube.moveTaskToBack(true)
                    }
                }
                BtMes(getString(
                    R.string.Hata), getString(R.string.Internet_Baglanti_Bulunamadi) + "\n" + getString(R.string.Baglanti_Sagladiktan_Sonra_Tekrar_Deneyiniz),
                    mListener = okl)
            } else {
                // This local list shadows the member sirketler; the member is filled later by
                // SirketListeDuzenle or DBYilDegis.
                val sirketler = KayitliVeriString("Sirketler").toArrayList(';')
                for (i in sirketler.indices) {
                    newDataSet.add(Table())
                    // Each cached entry "NAME:YEAR" splits into company and year; an entry without
                    // ':' has no index 1.
                    newDataSet[i].sirket = sirketler[i].BtDelimitter(':')[0]
                    newDataSet[i].dbYil = sirketler[i].BtDelimitter(':')[1]
                }
                SirketListeDuzenle()
            }
        }

        val lvSirketListe = findViewById<ListView>(R.id.lvSirketListe)
        lvSirketListe.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                ProgressStart("Şirket Yükleniyor...")
                // The same name is saved as both "Sirket" and "DBName" and set as the active
                // company for the following database calls.
                VeriKaydetString(sirketler[position], "Sirket")
                VeriKaydetString(sirketler[position], "DBName")
                appInfo.appSirket = sirketler[position]
                // A non-empty update stamp means a local database exists and branches can be read
                // at once. Offline without one is a fatal error, and online without one builds the
                // database first.
                if (KayitliVeriString("Son_DB_Guncelleme_${appInfo.appSirket}").isNotEmpty()) {
                    Subeler()
                } else if (offline) {
                    val okl = object : BtMesEventListener {
                        override fun BtMesTamamClick() {
                            this@SirketSube.finish()
                            android.os.Process.killProcess(android.os.Process.myPid())
                            this@SirketSube.moveTaskToBack(true)
                        }
                    }
                    BtMes(getString(
                        R.string.Hata), getString(R.string.Internet_Baglanti_Bulunamadi) + "\n" + getString(R.string.Baglanti_Sagladiktan_Sonra_Tekrar_Deneyiniz),
                        mListener = okl)
                } else {
                    OfflineDB()
                }
            }
        }

        val spnSirketYil = findViewById<BtComboBox>(R.id.spnSirketYil)
        spnSirketYil.setBtComboBoxEventListener(object : BtComboBoxEventListener {
            override fun BtAfterChange() {
                // Stores the position, then DBYilDegis refilters the company list for yilListe at
                // that position.
                dbYil = (findViewById<BtComboBox>(R.id.spnSirketYil)).selectedItemPosition
                DBYilDegis()
            }
        })
    }

    /**
     * Creates the local database for appInfo.appSirket on a background thread and waits for the
     * service flag before moving on to Subeler.
     */
    internal fun OfflineDB() {
        val mainIntegerRunnable = Runnable {
            DBCreateWithCor()
            while (!dbServiceCheck)
                Thread.sleep(50)
            Subeler()
        }
        Thread(mainIntegerRunnable).start()
    }

    internal fun Subeler() {

        // Runs the local database reads off the UI thread; UI changes and navigation are posted
        // back with runOnUiThread.
        Thread(Runnable {
            var bSubeli = false
            // Only a stored 'E' turns on branch mode; a missing row or any other value leaves it
            // off.
            var qrySubeAyar = SQLQuery("SELECT IFNULL(VALUE_STR, 'H') AS VALUE_STR FROM ATBLPROGPRMS" +
                " WHERE MODUL = 'PROGPARAM' AND PARAM = 'SUBELI_SISTEM'")
            if (qrySubeAyar.Found())
                bSubeli = qrySubeAyar.FieldByName("VALUE_STR").AsString() == "E"
            appInfo.subeSettings.subeliSistem = bSubeli

            // Looks up the sales-rep code for the logged-in user, falling back to the literal
            // "BOŞ" when no row exists.
            val qKullanici = SQLQuery("SELECT IFNULL(PLASIYER_KODU, '') AS PLASIYER_KODU FROM TBLPLASIYERSB " +
                "WHERE PROGRAM_KULLANICI_NO = ${appInfo.appUserID}")
            if (qKullanici.Found())
                appInfo.userSettings.rec_PLASIYER_KODU = qKullanici.FieldByName("PLASIYER_KODU").AsString()
            else
                appInfo.userSettings.rec_PLASIYER_KODU = "BOŞ"

            if (bSubeli) {
                val qrySube = BtQuery()
                // For non-admins, AcikSubeler runs synchronously on this thread and leaves
                // "AcikSubeler" as a comma list, "*" or empty. Both "*" and empty load every
                // branch.
                val sSQL = if (KayitliVeriBool("KullaniciAdmin"))
                        "SELECT SUBE_KODU, SUBE_ADI FROM TBLSUBELER"
                    else {
                        AcikSubeler()
                        if (KayitliVeriString("AcikSubeler").isNotEmpty() && KayitliVeriString("AcikSubeler") != "*")
                            "SELECT SUBE_KODU, SUBE_ADI FROM TBLSUBELER WHERE SUBE_KODU IN (${KayitliVeriString("AcikSubeler")})"
                        else
                            "SELECT SUBE_KODU, SUBE_ADI FROM TBLSUBELER "
                    }
                // The branch query is opened on the UI thread after the progress dialog is
                // stopped.
                runOnUiThread(Runnable {
                ProgressStop()
                qrySube.SQL.text = sSQL
                qrySube.Open()
                if (qrySube.Found()) {
                    appInfo.subeSettings.appSubeSayisi = qrySube.RecordCount()
                    val sSube = ArrayList<String>()
                    for (i in 0 until qrySube.RecordCount()) {
                        // Builds entries as "NAME (CODE)", for example "Merkez (3)". The code is
                        // parsed back from the parentheses, so the format must keep them.
                        sSube.add(
                            qrySube.FieldByName("SUBE_ADI").AsString() +
                                    " (${qrySube.FieldByName("SUBE_KODU").AsString()})"
                        )
                        qrySube.Next()
                    }
                    // A single branch is chosen automatically; for "Merkez (3)" the branch code
                    // becomes 3 before the general parameters are read.
                    if (sSube.size == 1) {
                        VeriKaydetString(sSube[0], "AppSube")
                        appInfo.appSube_Kodu = AradakileriGetir(sSube[0], '(', ')')[0].toInt()
                        GenelParamOku(genelPrm)
                        val formAnaMenu = Intent(appContext, AnaMenu::class.java)
                        startActivity(formAnaMenu)
                        finish()
                    } else {
                        // With several branches a title-less dialog lists them, and the chosen one
                        // is stored the same way as the single-branch case.
                        val builder = AlertDialog.Builder(appContext)
                        val viewInflated: View = (appContext as Activity).layoutInflater.inflate(R.layout.sube_secim, null)
                        val dialog = builder.create()
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        dialog.setView(viewInflated)

                        val arrayAdapter: ArrayAdapter<String> = ArrayAdapter(appContext as Activity, android.R.layout.simple_expandable_list_item_1, sSube)
                        val lvSube = viewInflated.findViewById<ListView>(R.id.lvSubeler)
                        lvSube.adapter = arrayAdapter
                        lvSube.onItemClickListener = object : AdapterView.OnItemClickListener {
                            override fun onItemClick(adpt: AdapterView<*>?, v: View?, position: Int, id: Long) {
                                VeriKaydetString(sSube[position], "AppSube")
                                appInfo.appSube_Kodu = AradakileriGetir(sSube[position], '(', ')')[0].toInt()
                                GenelParamOku(genelPrm)
                                dialog.dismiss()
                                val formAnaMenu = Intent(appContext, AnaMenu::class.java)
                                startActivity(formAnaMenu)
                                finish()
                            }
                        }
                        dialog.show()
                    }
                }
                else
                {
                    // When no branch is found, OK stops the database thread, deletes the local
                    // company database and its stamp, then restarts this activity so the data is
                    // rebuilt.
                    val okl = object : BtMesEventListener {
                        override fun BtMesTamamClick() {
                            DBThreadStop()
                            val query1 = BtQuery(appInfo.appSirket)
                            query1.DeleteDB()
                            VeriKaydetString("", "Son_DB_Guncelleme_${appInfo.appSirket}")
                            val formMain3 = Intent(appContext, SirketSube::class.java)
                            finish()
                            startActivity(formMain3)
                        }
                    }
                    BtMes("Hata","Şubeler Bulunamadı...",mListener = okl)
                }
                qrySube.Close()
                })
            }
            else
            {
                // Without branch mode the branch is stored as "0" with code 0 before opening
                // AnaMenu.
                runOnUiThread(Runnable {
                ProgressStop()
                VeriKaydetString("0", "AppSube")
                appInfo.appSube_Kodu = 0
                GenelParamOku(genelPrm)
                val formAnaMenu = Intent(appContext, AnaMenu::class.java)
                startActivity(formAnaMenu)
                finish()
                })
            }
        }).start()
    }

    /**
     * Loads the user's allowed branches from the web service for the company in the "Sirket"
     * preference. run() executes on the caller's thread, so the polling blocks the caller.
     */
    internal fun AcikSubeler() {
        val mainIntegerRunnable = Runnable {
            // Cleared first so repeated calls do not accumulate codes.
            acikSubeList.clear()
            val dataSource = BtQuery()
            dataSource.btUseWebServis = true
            val sql = "SELECT VALUE_STR FROM TBLMOBKULYETKI WHERE PARAM LIKE '%ACIK_SUBELER%' AND KULLANICI_NO = '${KayitliVeriString("KullaniciNo")}'"
            dataSource.sirket = KayitliVeriString("Sirket")
            dataSource.SQL.text = sql
            dataSource.Open()
            while (!dataSource.serviceCheck)
                Thread.sleep(50)

            // Only a successful call touches the preference; on any other error code the previous
            // "AcikSubeler" value stays.
            if (dataSource.errorCode == "0") {
                VeriKaydetString("", "AcikSubeler")
                if (!dataSource.FieldIsNull("VALUE_STR")) {
                    if(dataSource.getFieldByName("VALUE_STR") == "*")
                    {
                        VeriKaydetString("*", "AcikSubeler")
                    }
                    else {
                        // A value such as "Merkez (1);Depo (4)" gives codes 1 and 4, joined below
                        // as "1,4".
                        for (item in dataSource.getFieldByName("VALUE_STR").BtDelimitter(';')) {
                            acikSubeList.add(AradakileriGetir(item, '(', ')')[0])
                        }
                    }
                }
                var sX = ""
                for (i in 0 until acikSubeList.size) {
                    sX += acikSubeList[i]
                    if (i != acikSubeList.size - 1)
                        sX += ","
                }
                // Written only when codes were found, so a "*" or the empty reset above is kept
                // otherwise.
                if (acikSubeList.size != 0) {
                    VeriKaydetString(sX, "AcikSubeler")
                }
            }
        }
        mainIntegerRunnable.run()
    }

    /**
     * Collects distinct years from newDataSet, then updates the UI: it auto-selects a single
     * company and either shows the year combo box or lists all companies.
     */
    private fun SirketListeDuzenle() {
        val dSetSize = newDataSet.size
        for (i in 0 until dSetSize) {
            // Empty years become "0" so toInt() and the year grouping work; a non-numeric year
            // would still throw here.
            if (newDataSet[i].dbYil == "") {
                newDataSet[i].dbYil = "0"
            }
            var bYilVar = false
            for (k in 0 until yilListe.size) {
                if (yilListe[k] == newDataSet[i].dbYil.toInt()) {
                    bYilVar = true
                    break
                }
            }
            if (!bYilVar) {
                yilListe.add(newDataSet[i].dbYil.toInt())
            }
        }
        runOnUiThread(Runnable {

            // A single company is opened directly, following the same rules as a list click.
            if (newDataSet.size == 1) {
                VeriKaydetString(newDataSet[0].sirket, "Sirket")
                VeriKaydetString(newDataSet[0].sirket, "DBName")
                appInfo.appSirket = newDataSet[0].sirket
                if (KayitliVeriString("Son_DB_Guncelleme_${appInfo.appSirket}").isNotEmpty()) {
                    Subeler()
                } else if (offline) {
                    val okl = object : BtMesEventListener {
                        override fun BtMesTamamClick() {
                            this@SirketSube.finish()
                            android.os.Process.killProcess(android.os.Process.myPid())
                            this@SirketSube.moveTaskToBack(true)
                        }
                    }
                    BtMes(getString(
                        R.string.Hata), getString(R.string.Internet_Baglanti_Bulunamadi) + "\n" + getString(R.string.Baglanti_Sagladiktan_Sonra_Tekrar_Deneyiniz),
                        mListener = okl
                    )
                } else {
                    OfflineDB()
                }
            }

            // With two or more years the combo box gets them newest first, for example
            // "2024|2023". DBYilDegis then shows the companies for position dbYil, initially the
            // newest year.
            if (yilListe.size > 1) {
                yilListe.sort()
                yilListe.reverse()
                var sYillar = ""
                for (item in yilListe) {
                    sYillar += item.toString() + "|"
                }
                findViewById<BtComboBox>(R.id.spnSirketYil).setItems(GetString(sYillar, 0, sYillar.length - 1))
                DBYilDegis()
            } else {
                // With one year or none, the combo box is hidden and every company is listed.
                findViewById<BtComboBox>(R.id.spnSirketYil).visibility = View.INVISIBLE
                for (i in 0..(newDataSet.size - 1)) {
                    sirketler.add(newDataSet[i].sirket)
                }
                val adapter: ArrayAdapter<String> = ArrayAdapter(appContext as Activity, android.R.layout.simple_expandable_list_item_1, sirketler)
                val lvSirket = findViewById<ListView>(R.id.lvSirketListe)
                lvSirket.adapter = adapter
            }

            ProgressStop()
        })
    }

    /**
     * Rebuilds sirketler with the companies whose year string equals yilListe at position dbYil,
     * for example "2024". A new adapter is set so click positions match the list.
     */
    internal fun DBYilDegis() {
        sirketler.clear()
        val yilSirketYer = ArrayList<Int>()
        for (i in 0 until newDataSet.size) {
            if (newDataSet[i].dbYil == yilListe[dbYil].toString()) {
                yilSirketYer.add(i)
            }
        }
        for (item in yilSirketYer) {
            sirketler.add(newDataSet[item].sirket)
        }
        val adapter: ArrayAdapter<String> = ArrayAdapter(appContext as Activity, android.R.layout.simple_expandable_list_item_1, sirketler)
        val lvSirket = findViewById<ListView>(R.id.lvSirketListe)
        lvSirket.adapter = adapter
        ProgressStop()
    }

    /**
     * Closes any progress dialog left open when the user returns to this screen.
     */
    override fun onResume() {
        ProgressStop()
        super.onResume()
    }
}
