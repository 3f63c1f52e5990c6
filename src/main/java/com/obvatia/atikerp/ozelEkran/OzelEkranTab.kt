/*
 * An Android screen with two tabs: a data-entry panel and a data list. It can look up a record
 * from the panel's key values and can step through a table's records in key order. onCreate keeps
 * the grid, tools and navigation buttons hidden while TableLoader runs on a worker thread, then
 * shows them. Every query is built as SQL text from ekranTablo, kolonStr, keyStr and the key
 * control's btName, and runs through a web-service BtQuery. A worker thread polls serviceCheck
 * every 50 ms until the query has run, and found rows are written into pnlVeriGiris on the UI
 * thread. lastKeyEditText is the cursor shared by the four navigation methods.
 */
package com.obvatia.atikerp.ozelEkran

import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.util.Base64
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TabHost

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtImage
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtFieldsToPanel
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtXML
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.FieldType
import com.obvatia.bitekmobil.VBSLib
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.DetayKelimeKontrol
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.KarakterDegistir
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.StrHexMi
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.hexStringToByteArray

import kotlinx.android.synthetic.main.activity_ozel_ekran_tab.*

class OzelEkranTab : BtAltForm() {

    // Read from saved data in onCreate and used as the VBS form name in the form "UF_" + formKodu.
    internal var formKodu: String = ""
    private var formBaslik: String = ""

    // Table name placed after FROM in every query this screen builds.
    var ekranTablo: String = ""
    // Comma-separated field names. AnahtarSahaOnExit matches these against panel controls only
    // when no control is marked with btTag 100.
    var keyStr: String = ""

    internal var anahtarSahaKontrol: Boolean = false
    internal var kayitKontrol: Boolean = false
    internal var tabloKontrol: Boolean = false
    var locationKontrol: Boolean = false

    internal var totalHeight: Int = 16

    // Control whose btName is the column used for ordering and filtering during navigation. While
    // it is null, the four navigation buttons do nothing. Only the BtEdit and BtComboBox cases are
    // handled.
    internal var btKeyEdit: View? = null

    // Key value of the record last shown by navigation. While empty, Next starts from the lowest
    // key and Prev from the highest.
    internal var lastKeyEditText: String = ""

    // Looked up by field name so that DetayKelimeKontrol can decide how a float key value is
    // written into SQL.
    internal var kolonTipDataSet = BtXML.Table()

    // Column list inserted after SELECT (or SELECT TOP 1) in every navigation query.
    var kolonStr: String = ""

    internal var locationManager: LocationManager? = null

    // Configured only when the saved value VBS_UYGULAMASI is "E". Its init call happens in
    // onResume.
    internal var vbss: VBSLib = VBSLib()

    // Input kinds with fixed integer codes 0 to 6, exposed through fieldType.
    internal enum class SahaGirisTipi(val fieldType: Int) {
        MetinKutusu(0),
        CekmeListe(1),
        GenisMetin(2),
        GirisYapilmaz(3),
        MobilBarkod(4),
        MobilKonum(5),
        MobilResim(6)
    }

    // Data kinds with fixed integer codes 0 to 4, exposed through fieldType.
    enum class SahaVeriTipi (val fieldType: Int){
        Alfabetik (0),
        Sayisal(1),
        Tarih(2),
        OtomatikNumara(3),
        Metin(4)
    }

    // Builds the tabs and popup-menu panels and reads the title and form code. It then shows a
    // progress dialog and loads the table on a worker thread before revealing the controls.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ozel_ekran_tab)

        // Becomes the default handler for every thread, so uncaught errors in the worker threads
        // started here also reach ExceptYakala.
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(formAdi = KayitliVeriString("OzelEkran")))
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        /////////////////////////////form tasarimi icin/////////////////////

        tabHostOzelEkran.setup()

        // TabHost.setup() must run before addTab because this TabHost is not hosted by a
        // TabActivity. Each tab's content is an existing view id.
        var tabSpec: TabHost.TabSpec = tabHostOzelEkran.newTabSpec(getString(R.string.Veri_Giris))
        tabSpec.setContent(R.id.VeriGiris)
        tabSpec.setIndicator(getString(R.string.Veri_Giris))
        tabHostOzelEkran.addTab(tabSpec)

        tabSpec = tabHostOzelEkran.newTabSpec(getString(R.string.Veriler))
        tabSpec.setContent(R.id.Veriler)
        tabSpec.setIndicator(getString(R.string.Veriler))
        tabHostOzelEkran.addTab(tabSpec)

        /////////////////////////////form tasarimi icin bitis/////////////////////

        /////////////////////////popup menu icin////////////////////////
        cl = findViewById<ConstraintLayout>(R.id.clOzelEkran)
        // Panels registered in pnlList take part in the popup menu handled by the base form.
        pnlList.add(findViewById<BtPanel>(R.id.pnlTools))
        pnlList.add(findViewById<BtPanel>(R.id.pnlVeriGiris))
        canAttach = false
        onAttach = false
        //////////////////////////popup menu icin bitis//////////////////////

        //form basligi ekleniyor.
        formBaslik = KayitliVeriString("OzelEkran")
        formKodu = KayitliVeriString("OzelEkranKodu")
        title = formBaslik
        //form basligi ekleniyor bitis

        btnPopUp = findViewById<BitekBt>(R.id.BtnPopUp)

        // Only the form fields are set here. vbss.init() is called in onResume, which Android runs
        // after onCreate.
        if(KayitliVeriString("VBS_UYGULAMASI") == "E"){
            vbss.form = appContext as BtAltForm
            vbss.formLayout = findViewById(R.id.clOzelEkran)
            vbss.formAdi = "UF_" + formKodu
        }

        val bekle: String = getString(R.string.Lutfen_Bekleyiniz)
        ProgressStart(bekle)

        //Grid ve yazilari gizemek icin yapiliyor.
        findViewById<ScrollView>(R.id.svPanel).visibility = View.INVISIBLE
        // Hidden so the user cannot navigate or edit before TableLoader has finished.
        findViewById<BtPanel>(R.id.pnlTools).visibility = View.INVISIBLE
        findViewById<BtGrid>(R.id.GrdVeriGiris).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivSatir2).visibility = View.INVISIBLE
        findViewById<ImageButton>(R.id.btnNext).visibility = View.INVISIBLE
        findViewById<ImageButton>(R.id.btnPrev).visibility = View.INVISIBLE
        findViewById<ImageButton>(R.id.btnFirst).visibility = View.INVISIBLE
        findViewById<ImageButton>(R.id.btnLast).visibility = View.INVISIBLE

        // TableLoader runs synchronously on this worker thread. The views are made visible again
        // through runOnUiThread because views may only be changed on the UI thread.
        Thread {
            TableLoader(this).run()
            runOnUiThread {
                findViewById<ScrollView>(R.id.svPanel).visibility = View.VISIBLE
                findViewById<BtPanel>(R.id.pnlTools).visibility = View.VISIBLE
                findViewById<BtGrid>(R.id.GrdVeriGiris).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivSatir2).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.btnNext).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.btnPrev).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.btnFirst).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.btnLast).visibility = View.VISIBLE
            }

            // Runs on the worker thread right after the visibility block is posted, so the dialog
            // may close just before the controls appear.
            ProgressStop()
        }.start()

        // Handles the BtnKayit button through its own listener class.
        findViewById<BitekBt>(R.id.BtnKayit).bitekBtEventListener = OzelEkranTabBtListener(this)
    }

    // Sets up the VBS form again on every resume, including the first one after onCreate, and then
    // initialises it.
    override fun onResume() {
        super.onResume()

        if(KayitliVeriString("VBS_UYGULAMASI") == "E"){
            vbss.form = appContext as BtAltForm
            vbss.formLayout = findViewById(R.id.clOzelEkran)
            vbss.formAdi = "UF_" + formKodu
            vbss.init()
        }
    }

    // Uses qryEkran's SAHA_ADI rows as the SELECT list and the panel's key controls as the WHERE
    // clause. If a row matches, it fills the panel through BtFieldsToPanel; otherwise it clears
    // the panel values with tag.
    fun AnahtarSahaOnExit(qryEkran: BtQuery, tag: Int) {

        Thread {

            var querySt: String = ""
            var kontrolAltSt: String = ""
            var sahaStr: String = ""

            BtQuery().apply {
                btUseWebServis = true
            }

            // Rewinds so that every field row is collected, whatever position the caller left the
            // query in.
            qryEkran.First()

            for (i in 0 until qryEkran.RecordCount()) {
                // Each name gets a trailing comma, which is cut off by the length - 1 below. For
                // example, A and B build "A,B," and then "A,B".
                sahaStr += qryEkran.getFieldByName("SAHA_ADI") + ","
                qryEkran.Next()
            }

            querySt = "SELECT " + GetString(sahaStr, 0, sahaStr.length - 1) +
                    " FROM " + ekranTablo + " WHERE "

            // First pass: only controls with btTag 100 count as key fields, and each adds one
            // "field = value AND " term.
            for (i in 0 until findViewById<BtPanel>(R.id.pnlVeriGiris).childCount) {
                val btObject = findViewById<BtPanel>(R.id.pnlVeriGiris).getChildAt(i)
                when (btObject) {
                    is BtEdit -> {
                        if (btObject.btTag == 100) {
                            // For float fields, the result of DetayKelimeKontrol picks the form.
                            // With -1, the text passes through KarakterDegistir with '.' and ','
                            // and is quoted. With 0, it goes through sayisalDeger. Any other
                            // result, or a column missing from kolonTipDataSet, also falls back to
                            // sayisalDeger.
                            if (btObject.btTypeOfField == FieldType.taFloat.fieldType) {
                                var durum: Boolean = false
                                if (kolonTipDataSet.veriler[btObject.btFieldName] != null) {
                                    val durum1 = DetayKelimeKontrol(btObject.btFieldName, kolonTipDataSet)
                                    when (durum1) {
                                        -1 -> {
                                            kontrolAltSt += btObject.btFieldName + " = '" + KarakterDegistir(btObject.BtDataText(), '.', ',').replace("'", "''") + "' AND "
                                            durum = true
                                        }
                                        0 -> {
                                            kontrolAltSt += btObject.btFieldName + " = " + sayisalDeger(btObject.BtDataText()) + " AND "
                                            durum = true
                                        }
                                        else -> durum = false
                                    }
                                }
                                if (!durum) {
                                    kontrolAltSt += btObject.btFieldName + " = " + sayisalDeger(btObject.BtDataText()) + " AND "
                                }
                            } else {
                                // Text values are quoted with embedded quotes doubled, so O'Neil
                                // becomes 'O''Neil'.
                                kontrolAltSt += btObject.btFieldName + " = '" + btObject.BtDataText().replace("'", "''") + "' AND "
                            }
                        }
                    }
                    is BtComboBox -> {
                        if (btObject.btTag == 100) {
                            kontrolAltSt += btObject.btFieldName + " = '" + btObject.BtDataText().replace("'", "''") + "' AND "
                        }
                    }
                }
            }

            // Fallback when no control carries tag 100: each name in keyStr, in keyStr order, is
            // matched against every panel control's btFieldName, using the same value rules as
            // above.
            if (kontrolAltSt.isEmpty()) {
                for (keyKontrol in BtDelimitter(keyStr, ',')) {
                    for (i in 0 until findViewById<BtPanel>(R.id.pnlVeriGiris).childCount) {
                        val btObject = findViewById<BtPanel>(R.id.pnlVeriGiris).getChildAt(i)
                        when (btObject) {
                            is BtEdit -> {
                                if (btObject.btFieldName == keyKontrol) {
                                    if (btObject.btTypeOfField == FieldType.taFloat.fieldType) {
                                        var kontrol = false
                                        if (kolonTipDataSet.veriler[btObject.btFieldName] != null) {
                                            val durum = DetayKelimeKontrol(btObject.btFieldName, kolonTipDataSet)
                                            if (durum == -1) {
                                                kontrolAltSt += btObject.btFieldName + " = '" + KarakterDegistir(btObject.BtDataText(), '.', ',').replace("'", "''") + "' AND "
                                                kontrol = true
                                            } else if (durum == 0) {
                                                kontrolAltSt += btObject.btFieldName + " = " + sayisalDeger(btObject.BtDataText()) + " AND "
                                                kontrol = true
                                            } else {
                                                kontrol = false
                                            }
                                        }
                                        if (!kontrol) {
                                            kontrolAltSt += btObject.btFieldName + " = " + sayisalDeger(btObject.BtDataText()) + " AND "
                                        }
                                    } else {
                                        kontrolAltSt += btObject.btFieldName + " = '" + btObject.BtDataText().replace("'", "''") + "' AND "
                                    }
                                }
                            }
                            is BtComboBox -> {
                                if (btObject.btFieldName == keyKontrol) {
                                    kontrolAltSt += btObject.btFieldName + " = '" + btObject.BtDataText().replace("'", "''") + "' AND "
                                }
                            }
                        }
                    }
                }
            }

            // Cuts off the last " AND ", which is 5 characters. For example, "A = 1 AND B = 'x'
            // AND " becomes "A = 1 AND B = 'x'".
            querySt += GetString(kontrolAltSt, 0, kontrolAltSt.length - 5)

            val ekranKontrol = BtQuery()
            ekranKontrol.btUseWebServis = true
            ekranKontrol.sql.text = querySt
            ekranKontrol.Open()

            // Open is answered by the web service. This loop blocks the worker thread and ends
            // only once serviceCheck turns true.
            while (!ekranKontrol.serviceCheck) {
                Thread.sleep(50)
            }

            // The panel is changed on the UI thread after the result is known.
            runOnUiThread {
                if (ekranKontrol.Found()) {
                    BtFieldsToPanel(findViewById(R.id.pnlVeriGiris), ekranKontrol)
                } else {
                    findViewById<BtPanel>(R.id.pnlVeriGiris).BtClearValues(tag)
                }
            }
        }.start()
    }

    // Moves to the record whose key comes right after lastKeyEditText. If there is none, it
    // reloads the current record so the screen stays on it.
    fun btnNextClicked(view: View){
        if(btKeyEdit != null) {
            Thread {
                val bekle: String = getString(R.string.Lutfen_Bekleyiniz)
                ProgressStart(bekle)

                val ekranRead = BtQuery()
                ekranRead.btUseWebServis = true

                // No position yet, so the lowest key in ascending order is the first "next"
                // record.
                if (lastKeyEditText.isEmpty()) {
                    if (btKeyEdit is BtEdit) {
                        ekranRead.sql!!.text = "SELECT TOP 1 $kolonStr" +
                                " FROM " + ekranTablo +
                                " ORDER BY " + (btKeyEdit as BtEdit).btName +
                                " ASC"
                    }

                    if (btKeyEdit is BtComboBox) {
                        ekranRead.sql!!.text = "SELECT TOP 1 $kolonStr" +
                                " FROM " + ekranTablo +
                                " ORDER BY " + (btKeyEdit as BtComboBox).btName +
                                " ASC"
                    }
                } else {
                    // Strictly greater than the last key, ascending, TOP 1. For example, if the
                    // last key was 'B' and the keys are A, B and C, the query returns C. The key
                    // is compared as a quoted literal.
                    if (btKeyEdit is BtEdit) {
                        ekranRead.sql!!.text = "SELECT TOP 1 $kolonStr" +
                                " FROM " + ekranTablo +
                                " WHERE " + (btKeyEdit as BtEdit).btName +
                                " > '" + lastKeyEditText.replace("'", "''") +
                                "' ORDER BY " + (btKeyEdit as BtEdit).btName +
                                " ASC"
                    }

                    if (btKeyEdit is BtComboBox) {
                        ekranRead.sql!!.text = "SELECT TOP 1 $kolonStr" +
                                " FROM " + ekranTablo +
                                " WHERE " + (btKeyEdit as BtComboBox).btName +
                                " > '" + lastKeyEditText.replace("'", "''") +
                                "' ORDER BY " + (btKeyEdit as BtComboBox).btName +
                                " ASC"
                    }
                }

                ekranRead.Open()

                while (!ekranRead.serviceCheck) Thread.sleep(50)

                // Stores the shown row's key so the following Next or Prev continues from this
                // record.
                if (ekranRead.Found()) {
                    if (btKeyEdit is BtEdit) {
                        lastKeyEditText = ekranRead.getFieldByName((btKeyEdit as BtEdit).btName)
                    } else if (btKeyEdit is BtComboBox) {
                        lastKeyEditText = ekranRead.getFieldByName((btKeyEdit as BtComboBox).btName)
                    }

                    EkranDoldur(ekranRead)
                } else {
                    // End of the table: the same query object is reused to fetch the record whose
                    // key equals lastKeyEditText, which refills the panel with the current record.
                    ekranRead.Close()

                    ekranRead.sql.text = "SELECT $kolonStr" +
                            " FROM " + ekranTablo +
                            " WHERE " + (if (btKeyEdit is BtEdit) (btKeyEdit as BtEdit).btName else (btKeyEdit as BtComboBox).btName) +
                            " = '" + lastKeyEditText.replace("'", "''") + "'"
                    ekranRead.Open()

                    while (!ekranRead.serviceCheck) Thread.sleep(50)

                    if (ekranRead.Found()) EkranDoldur(ekranRead)
                }

                ProgressStop()
            }.start()
        }
    }

    // Mirror of btnNextClicked: uses < and DESC to find the record just before lastKeyEditText,
    // and with no position starts at the highest key.
    fun btnPrevClicked(view: View){

        if(btKeyEdit != null) {
            Thread {
                val bekle: String = getString(R.string.Lutfen_Bekleyiniz)
                ProgressStart(bekle)

                val ekranRead = BtQuery()
                ekranRead.btUseWebServis = true

                if (lastKeyEditText.isEmpty()) {
                    if (btKeyEdit is BtEdit) {
                        ekranRead.sql!!.text = "SELECT TOP 1 " + kolonStr +
                                " FROM " + ekranTablo +
                                " ORDER BY " + (btKeyEdit as BtEdit).btName +
                                " DESC"
                    }

                    if (btKeyEdit is BtComboBox) {
                        ekranRead.sql!!.text = "SELECT TOP 1 " + kolonStr +
                                " FROM " + ekranTablo +
                                " ORDER BY " + (btKeyEdit as BtComboBox).btName +
                                " DESC"
                    }
                } else {
                    // Strictly smaller than the last key, descending, TOP 1. For example, if the
                    // last key was 'B' and the keys are A, B and C, the query returns A.
                    if (btKeyEdit is BtEdit) {
                        ekranRead.sql!!.text = "SELECT TOP 1 " + kolonStr +
                                " FROM " + ekranTablo +
                                " WHERE " + (btKeyEdit as BtEdit).btName +
                                " < '" + lastKeyEditText.replace("'", "''") +
                                "' ORDER BY " + (btKeyEdit as BtEdit).btName +
                                " DESC"
                    }

                    if (btKeyEdit is BtComboBox) {
                        ekranRead.sql!!.text = "SELECT TOP 1 " + kolonStr +
                                " FROM " + ekranTablo +
                                " WHERE " + (btKeyEdit as BtComboBox).btName +
                                " < '" + lastKeyEditText.replace("'", "''") +
                                "' ORDER BY " + (btKeyEdit as BtComboBox).btName +
                                " DESC"
                    }
                }

                ekranRead.Open()

                while (!ekranRead.serviceCheck) Thread.sleep(50)

                if (ekranRead.Found()) {
                    if (btKeyEdit is BtEdit) {
                        lastKeyEditText = ekranRead.getFieldByName((btKeyEdit as BtEdit).btName)
                    } else if (btKeyEdit is BtComboBox) {
                        lastKeyEditText = ekranRead.getFieldByName((btKeyEdit as BtComboBox).btName)
                    }

                    EkranDoldur(ekranRead)
                } else {
                    // Start of the table: reloads the record whose key equals lastKeyEditText so
                    // the screen stays on it.
                    ekranRead.Close()

                    ekranRead.sql!!.text = "SELECT $kolonStr" +
                            " FROM " + ekranTablo +
                            " WHERE " + (if (btKeyEdit is BtEdit) (btKeyEdit as BtEdit).btName else (btKeyEdit as BtComboBox).btName) +
                            " = '" + lastKeyEditText.replace("'", "''") + "'"
                    ekranRead.Open()

                    while (!ekranRead.serviceCheck) Thread.sleep(50)

                    if (ekranRead.Found()) EkranDoldur(ekranRead)
                }

                ProgressStop()
            }.start()
        }
    }

    // Jumps to the lowest key and resets the navigation cursor to it. If the table returns no row,
    // lastKeyEditText and the panel stay as they were.
    fun btnFirstClicked(view: View){

        if(btKeyEdit != null) {
            Thread {
                val bekle: String = getString(R.string.Lutfen_Bekleyiniz)
                ProgressStart(bekle)

                val ekranRead = BtQuery()
                ekranRead.btUseWebServis = true

                if (btKeyEdit is BtEdit) {
                    ekranRead.sql!!.text = "SELECT TOP 1 $kolonStr" +
                            " FROM " + ekranTablo +
                            " ORDER BY " + (btKeyEdit as BtEdit).btName + " ASC"
                }

                if (btKeyEdit is BtComboBox) {
                    ekranRead.sql!!.text = "SELECT TOP 1 $kolonStr" +
                            " FROM " + ekranTablo +
                            " ORDER BY " + (btKeyEdit as BtComboBox).btName +
                            " ASC"
                }

                ekranRead.Open()

                while (!ekranRead.serviceCheck) Thread.sleep(50)

                if (ekranRead.Found()) {
                    if (btKeyEdit is BtEdit) {
                        lastKeyEditText = ekranRead.getFieldByName((btKeyEdit as BtEdit).btName)
                    } else if (btKeyEdit is BtComboBox) {
                        lastKeyEditText = ekranRead.getFieldByName((btKeyEdit as BtComboBox).btName)
                    }

                    EkranDoldur(ekranRead)
                }

                ProgressStop()
            }.start()
        }
    }

    // Jumps to the highest key and resets the navigation cursor to it. If the table returns no
    // row, lastKeyEditText and the panel stay as they were.
    fun btnLastClicked(view: View){

        if(btKeyEdit != null) {
            Thread {
                val bekle: String = getString(R.string.Lutfen_Bekleyiniz)
                ProgressStart(bekle)

                val ekranRead = BtQuery()
                ekranRead.btUseWebServis = true

                if (btKeyEdit is BtEdit) {
                    ekranRead.sql!!.text = "SELECT TOP 1 $kolonStr" +
                            " FROM " + ekranTablo +
                            " ORDER BY " + (btKeyEdit as BtEdit).btName +
                            " DESC"
                }
                if (btKeyEdit is BtComboBox) {
                    ekranRead.sql!!.text = "SELECT TOP 1 $kolonStr" +
                            " FROM " + ekranTablo +
                            " ORDER BY " + (btKeyEdit as BtComboBox).btName +
                            " DESC"
                }
                ekranRead.Open()
                while (!ekranRead.serviceCheck) Thread.sleep(50)
                if (ekranRead.Found()) {
                    if (btKeyEdit is BtEdit) {
                        lastKeyEditText = ekranRead.getFieldByName((btKeyEdit as BtEdit).btName)
                    } else if (btKeyEdit is BtComboBox) {
                        lastKeyEditText = ekranRead.getFieldByName((btKeyEdit as BtComboBox).btName)
                    }
                    EkranDoldur(ekranRead)
                }
                ProgressStop()
            }.start()
        }
    }

    // Returns the trimmed text unquoted when it parses as a BigDecimal. Otherwise it returns the
    // original, untrimmed text as a quoted literal with quotes doubled. For example, " 12.5 "
    // gives 12.5, while "12,5" gives '12,5' and "abc" gives 'abc'.
    private fun sayisalDeger(deger: String): String {
        val sayi = deger.trim()
        return if (sayi.toBigDecimalOrNull() != null) sayi else "'" + deger.replace("'", "''") + "'"
    }

    // Posts to the UI thread a pass that clears pnlVeriGiris and fills each BtEdit, BtComboBox and
    // BtImage from the column named by its btName. Columns that are null are skipped, so those
    // controls stay cleared.
    private fun EkranDoldur(qry: BtQuery){
        //Sahalar dolduruluyor.
        runOnUiThread {
            findViewById<BtPanel>(R.id.pnlVeriGiris).BtClearValues()
            val pnlVer = findViewById<BtPanel>(R.id.pnlVeriGiris)

            for(i in 0 until pnlVer.childCount){
                val v = findViewById<BtPanel>(R.id.pnlVeriGiris).getChildAt(i)

                if(v is BtEdit){
                    if(!qry.FieldIsNull(v.btName))v.setString(qry.getFieldByName(v.btName))
                } else if(v is BtComboBox){
                    if(!qry.FieldIsNull(v.btName))v.SetSelection(qry.getFieldByName(v.btName))
                } else if(v is BtImage){
                    if(!qry.FieldIsNull(v.btName)) {
                        // An empty image column clears the picture.
                        if (qry.getFieldByName(v.btName) == "") {
                            v.setImage(null)
                        } else {
                            // If the companion column "CONVERT_" + name holds hex text, those
                            // bytes are decoded as the image and set with setImage.
                            if (StrHexMi(qry.getFieldByName("CONVERT_" + v.btName))) {
                                val bs = qry.getFieldByName("CONVERT_" + v.btName).hexStringToByteArray()
                                v.setImage(BitmapFactory.decodeByteArray(bs, 0, bs.size))
                            } else {
                                // Otherwise the plain column is read as Base64 and set with
                                // setImageBitmap. Base64.decode throws on malformed input, and
                                // BitmapFactory returns null for bytes it cannot decode.
                                val decodedString = Base64.decode(qry.getFieldByName(v.btName), Base64.DEFAULT)
                                val decodeByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
                                v.setImageBitmap(decodeByte)
                            }
                        }
                    }
                }
            }
        }
    }
}
