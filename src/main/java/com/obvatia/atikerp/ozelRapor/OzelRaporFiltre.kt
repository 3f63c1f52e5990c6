/*
 * Builds a custom report screen: filter definitions in filtreSahalar become labelled edits,
 * start/end edit pairs, lookup buttons and combo boxes on PnlOzelKisit. The values entered become
 * either a WHERE text added to dataSQL (SorguFiltre) or SET statements (ProcFiltre). Rows are
 * shown as a formatted text list or in a grid, depending on the saved RaporGorunum setting.
 * onCreate wires the views and starts OzelRaporFiltreLoader on a new thread, and FiltreOlustur
 * builds the filter controls on the UI thread. Raporla composes raporSorgu and calls RaporQry,
 * which runs RaporQryIslem on another thread, and RaporOlustur turns newDataSet into the rows on
 * screen. newDataSet, sahaBaslikSorgu, sahaBaslikText, kolonTipDataSet and detaySatir are fields
 * shared between these steps and threads.
 */
package com.obvatia.atikerp.ozelRapor

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtListBox
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.getChildsBtPanel
import com.obvatia.bitekmobil.Alignment
import com.obvatia.bitekmobil.BitekLib
import com.obvatia.bitekmobil.BtCompression
import com.obvatia.bitekmobil.BtGridEventListener
import com.obvatia.bitekmobil.BtXML
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.FieldType
import com.obvatia.bitekmobil.RunType
import com.obvatia.bitekmobil.SayfaTip
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.DetayKelimeKontrol
import com.obvatia.bitekmobil.TarihDuzenle
import com.obvatia.bitekmobil.getAppContext
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.AradakileriGetir
import com.obvatia.bitekmobil.XeKadar
import com.obvatia.bitekmobil.XdenSonra
import com.obvatia.bitekmobil.TekKarakterCikar
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.StringArama
import com.obvatia.bitekmobil.SonunaEkle
import com.obvatia.bitekmobil.StringSatirDuzenle
import com.obvatia.bitekmobil.BtFloatToStrOnd

import kotlin.math.roundToInt

/**
 * Extends BtAltForm, from which pnlList, btFormAdi, ProgressStart and ProgressStop are used; query
 * text, result rows and column lists live in fields so background threads and UI callbacks can
 * share them.
 */
class OzelRaporFiltre: BtAltForm(){
    /**
     * Result rows, one Table per record, keyed by column name in veriler; DetayDuzenle adds empty
     * values for missing columns directly in these rows.
     */
    internal var newDataSet = ArrayList<Table>()
    /**
     * Grid-mode list of the same Table objects as newDataSet, filled before the grid is given its
     * data on the UI thread.
     */
    private var newDataSet2 = ArrayList<Table>()
    internal var table = Table()
    /**
     * Final SQL text composed by Raporla from dataSQL, the filter text and groupByText.
     */
    internal var raporSorgu = ""
    internal var dataSQL = ""
    /**
     * Appended after the filter conditions in every composed query except the date-template case.
     */
    internal var groupByText = ""
    internal var stable = ""
    /**
     * Filter definitions, one per line, each with ';'-separated parts read as field, caption,
     * control type, field type, lookup SQL or item list, and master fields.
     */
    internal var filtreSahalar = ""
    /**
     * Column keys in display order; index i here matches sahaBaslikText[i], detaySatir[i] and the
     * i-th value of a clicked grid row.
     */
    internal var sahaBaslikSorgu = ArrayList<String>()
    /**
     * Column titles parallel to sahaBaslikSorgu, used for the list-mode title block and the grid
     * headers.
     */
    internal var sahaBaslikText = ArrayList<String>()
    internal var defSahaBaslikSorgu = ArrayList<String>()
    internal var defSahaBaslikText = ArrayList<String>()
    /**
     * Line count per column of the last row formatted by DetayDuzenle; it must hold at least as
     * many entries as sahaBaslikSorgu, because DetayDuzenle writes and BaslikDuzenle reads it by
     * index.
     */
    internal var detaySatir = ArrayList<Int>()
    private var veriIndex = 0
    private var sonIndex = -1
    /**
     * Column types looked up by DetayKelimeKontrol to choose number, date or text formatting, and
     * passed to the grid as kolonTipList.
     */
    internal var kolonTipDataSet = BtXML.Table()
    /**
     * List-mode adapter rows, each a formatted detail text with its matching title block.
     */
    internal var raporVeriler = ArrayList<OzelRaporData>()
    /**
     * Set to true at the end of each result display in RaporOlustur.
     */
    internal var kulLogKayit = false
    private val compression = BtCompression()
    private var offlineMi = false
    private var paylasAktif = false
    /**
     * Set only by the share button handler.
     */
    private var paylasIptal = false
    internal var sonRaporTarih = ""
    private var sonView: View? = null

    internal var info = ""

    /**
     * Set to true once RaporOlustur has shown a result, empty or not.
     */
    internal var paylasKontrol = false

    /**
     * Width for detail text in dp, computed in onCreate and passed as the width argument of
     * DetayDuzenle.
     */
    internal var tvDetayWidth = 0

    /**
     * Link definitions, one per line; the first parenthesised part names the grid menu item, the
     * rest gives form name, function name and columns.
     */
    internal var raporLinkRaporlar = ""


    /**
     * Assigned only in list-mode RaporOlustur and in the search button handler; reading it before
     * either has run throws, since it is lateinit.
     */
    internal lateinit var raporAdapter: OzelRaporAdapter

    /**
     * Sets layout, design type, orientation, title and listeners, then starts
     * OzelRaporFiltreLoader with this activity on a new thread rather than the UI thread.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ozel_rapor_filtre)
        // The default handler is process-wide, so uncaught exceptions on every thread go to
        // ExceptYakala tagged with this screen name.
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(null,"OzelRaporFiltre"))
        (findViewById(R.id.PnlOzelKisit) as BtPanel).btDizaynType = KayitliVeriInt("EkranDizaynType")
        // RaporGorunum 0 means list mode throughout this class and is locked to portrait; 1 means
        // grid mode.
        if (KayitliVeriInt("RaporGorunum") == 0){
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        title = KayitliVeriString("OzelRapor")
        (findViewById(R.id.GrdOzelRapor) as BtGrid).btName = "Grd" + KayitliVeriString("OzelRaporKod")
        (findViewById(R.id.BtnRapor) as BitekBt).bitekBtEventListener = object : com.obvatia.bitekmobil.BitekBtEventListener { override fun BtBeforeClick() = Raporla() }
        // Both panels are registered in pnlList of BtAltForm.
        pnlList.add(findViewById(R.id.PnlOzelKisit)); pnlList.add(findViewById(R.id.PnlTools))
        val displayMetrics =  DisplayMetrics()
        val windowman = windowManager
        windowman.defaultDisplay.getMetrics(displayMetrics)
        // Screen width in dp minus a fixed 182; for example 1080 px at density 2.75 gives 392.7,
        // rounded to 393, so tvDetayWidth is 211.
        tvDetayWidth = (displayMetrics.widthPixels/displayMetrics.density).roundToInt() - 182




        (findViewById(R.id.GrdOzelRapor) as BtGrid).setBtGridEventListener(object : BtGridEventListener{
            // Runs when a grid menu item is chosen: finds the link line for that item, collects
            // the clicked row's values for the link's columns and opens the linked form with them.
            override fun BtMenuItemClick(menu: String) {

                // Stays empty if no line of raporLinkRaporlar names this menu item.
                var link = ""
                for (aradakiler in BtDelimitter(raporLinkRaporlar, '\n')){
                    val Aradas = AradakileriGetir(aradakiler,'(',')')
                    // Only the first parenthesised part of each line is compared, and the first
                    // matching line wins.
                    if (Aradas[0] == menu){
                        link = aradakiler
                        break
                    }
                }

                var sorguParam = ""
                // The form name is the text before '(', the function name the text between '=' and
                // the next ',' without quotes, and the columns the ';'-separated text after ','
                // without quotes.
                val formAddi = XeKadar(link,"(")
                val funcAdi = TekKarakterCikar(XeKadar(XdenSonra(link,"="),","),'"')
                val kolonlar = BtDelimitter(TekKarakterCikar(XdenSonra(link,","),'"'),';')
                // Clicked row values, separated by '|', in the same order as sahaBaslikSorgu.
                val satirDegerler = BtDelimitter((findViewById(R.id.GrdOzelRapor) as BtGrid).clickedCellAllText,'|')


                // Each link column adds the row value at the index of every header with that key,
                // followed by ';'; columns [B] with headers [A,B,C] and row 1|2|3 give "2;".
                for (kolon in kolonlar){
                    for (i in sahaBaslikSorgu.indices){
                        if (kolon == sahaBaslikSorgu[i]){
                            sorguParam = sorguParam + satirDegerler[i] + ";"
                        }
                    }
                }
                // Passes length - 1 to GetString so the final ';' is left out, turning "2;" into
                // "2".
                val aktarilanSorguParam = GetString(sorguParam,0,sorguParam.length - 1)

                val bl = BitekLib()
                // Form name and menu name are joined with ';' and passed with the function name
                // and collected values to BtFormCagir.
                bl.BtFormCagir("$formAddi;$menu",funcAdi,aktarilanSorguParam,SayfaTip.OzelRapor.fieldType,true)

            }
        })




        Thread(OzelRaporFiltreLoader(this)).start()
    }




    /**
     * Prepares rows on the calling thread, then posts all view changes with runOnUiThread.
     */
    fun RaporOlustur(){

        if (KayitliVeriInt("RaporGorunum") == 0) {
            // List mode rebuilds the adapter rows from scratch on every call.
            raporVeriler.clear()

            for (i in newDataSet.indices){
                // DetayDuzenle must run before BaslikDuzenle, because it fills detaySatir, which
                // BaslikDuzenle uses to add blank lines under each title.
                val detail = DetayDuzenle(i,tvDetayWidth.toFloat())
                val baslik = BaslikDuzenle()
                // An empty detail means no value in the row contains the search text, so that row
                // is left out of the list.
                if (detail.isNotEmpty()) raporVeriler.add(OzelRaporData(detail,baslik))
            }

        }
        else if (KayitliVeriInt("RaporGorunum") == 1){
            // Grid mode refills newDataSet2 with references to the same Table objects held in
            // newDataSet.
            newDataSet2.clear()
            for (i in newDataSet.indices){
                newDataSet2.add(newDataSet[i])
            }
        }

        runOnUiThread {
            // A zero-by-zero size collapses the grid in list mode so only the ListView shows.
            val param = LinearLayout.LayoutParams(DpToPx(0.0f), DpToPx(0.0f))

            if (KayitliVeriInt("RaporGorunum") == 0) {
                (findViewById(R.id.GrdOzelRapor) as BtGrid).layoutParams = param
                findViewById<ListView>(R.id.lvOzelRaporFiltre).visibility = View.VISIBLE
            }

            // With no rows, list mode shows a single "not found" line and grid mode shows a count
            // of 0.
            if (newDataSet.size == 0 ) {
                if (KayitliVeriInt("RaporGorunum") == 0) {
                    val listItems = ArrayList<String>()
                    listItems.add(getString(R.string.Kayit_Bulunamadi)+"...")

                    findViewById<ListView>(R.id.lvOzelRaporFiltre).adapter = ArrayAdapter(getAppContext() as Activity, android.R.layout.simple_expandable_list_item_1, listItems)
                }
                else if (KayitliVeriInt("RaporGorunum") == 1){
                    (findViewById(R.id.tvKayitAdetOzelRaporFiltre) as BtLabel).setText("0 " + getString(R.string.Kayit))
                }
            }else{
                (findViewById(R.id.tvKayitAdetOzelRaporFiltre) as BtLabel).setText("${newDataSet.size} ${getString(R.string.Kayit)}")
                // The count set just above uses newDataSet.size even in list mode, where rows
                // without a search match were left out of raporVeriler.
                if (KayitliVeriInt("RaporGorunum") == 0) {

                    raporAdapter = OzelRaporAdapter(getAppContext() as Activity,raporVeriler)
                    findViewById<ListView>(R.id.lvOzelRaporFiltre).adapter = raporAdapter
                }
                else if (KayitliVeriInt("RaporGorunum") == 1){
                    // Each grid Table gets the same veriler map as its row, so the grid and
                    // newDataSet2 read the same values.
                    val arrBtTables = ArrayList<BtGrid.Table>()
                    for (i in newDataSet2.indices){
                        arrBtTables.add(BtGrid.Table())
                        arrBtTables[i].veriler = newDataSet2[i].veriler
                    }
                    (findViewById(R.id.GrdOzelRapor) as BtGrid).baslikSorguList = sahaBaslikSorgu
                    (findViewById(R.id.GrdOzelRapor) as BtGrid).baslikTextList = sahaBaslikText
                    (findViewById(R.id.GrdOzelRapor) as BtGrid).kolonTipList = kolonTipDataSet
                    (findViewById(R.id.GrdOzelRapor) as BtGrid).setDataSet(arrBtTables)
                    (findViewById(R.id.GrdOzelRapor) as BtGrid).Open()
                    // Switches to the report view once the grid is opened.
                    setEkranDuzenType(1)

                }
            }

            // Both flags are set only after a result has been shown, including an empty one.
            paylasKontrol = true
            kulLogKayit = true
        }
    }

    /**
     * Creates the filter controls from filtreSahalar on the UI thread, then runs the panel design;
     * the parts of each line choose the control kind and its settings.
     */
    fun FiltreOlustur() {
        runOnUiThread{
            ProgressStart("Lütfen Bekleyiniz...")
            var heightpx: Int
            var widthpx: Int
            var params: RelativeLayout.LayoutParams
            var Lbl: BtLabel
            var Btn: BitekBt? = null
            var Edt1: BtEdit
            var Edt2: BtEdit?
            var c = 1                     // Edit Id
            // c gives each edit or combo box its own view id, while c2 tags the controls of one
            // filter line as a group.
            var c2 = 1

            val data = BtDelimitter(filtreSahalar,'\n')
            for (datum in data) {
                // Empty lines, such as one after a final newline, are skipped.
                if (datum.isEmpty()) continue
                val satir = BtDelimitter(datum,';')
                // Type 1 is one edit, 2 a start/end pair of edits, 3 a combo box; any other type
                // adds nothing but still advances c2.
                when (satir[2]) {
                    "1" -> {
                        // 100 dp goes to the label width, 200 dp to the edit width, and the edit
                        // is 25 dp high.
                        heightpx = DpToPx(100f)
                        widthpx = DpToPx(200f)
                        params = RelativeLayout.LayoutParams(heightpx, RelativeLayout.LayoutParams.WRAP_CONTENT)
                        Lbl = BtLabel(getAppContext() as Activity)
                        Edt1 = BtEdit(getAppContext() as Activity)
                        val Params2 = RelativeLayout.LayoutParams(widthpx, DpToPx(25f))
                        Edt1.layoutParams = Params2
                        Edt1.id = c
                        c++
                        Edt1.BtFieldName = satir[0]
                        // Field type 1 is text, 2 a right-aligned number, 3 a date; any other
                        // value leaves the edit's default type.
                        when (satir[3]) {
                            "1" -> Edt1.setBtTypeOfField(FieldType.taString)
                            "2" -> {
                                Edt1.setBtTypeOfField(FieldType.taFloat)
                                Edt1.setAligntment(Alignment.taRightJustify)
                            }
                            "3" -> Edt1.setBtTypeOfField(FieldType.taDate)
                        }

                        Btn = null
                        // A lookup button is added only when part 4 holds a query; it is linked to
                        // Edt1 with setLookUpEdit, uses the central service URL and takes part 5
                        // as master fields.
                        if (satir[4].isNotEmpty()) {
                            val edtParam = RelativeLayout.LayoutParams(DpToPx(25f), DpToPx(25f))
                            Btn = BitekBt(getAppContext() as Activity)
                            Btn.layoutParams = edtParam
                            Btn.setBtRunType(RunType.rfGuide)
                            Btn.BtSQL = satir[4]
                            Btn.setLookUpEdit(Edt1)
                            Btn.btUseWebServis = true
                            Btn.btWebServisURL = KayitliVeriString("CenterServiceURL")
                            Btn.btMasterFields = satir[5]
                        }

                        // The edit, label and optional button share tag c2; in this branch c2
                        // advances only at the end of the loop.
                        Edt1.BtTag = c2
                        Lbl.btTag = c2
                        Lbl.text = satir[1]

                        (findViewById(R.id.PnlOzelKisit) as BtPanel).addView(Edt1)
                        if (Btn != null) {
                            Btn.BtTag = c2
                            (findViewById(R.id.PnlOzelKisit) as BtPanel).addView(Btn)
                        }
                        (findViewById(R.id.PnlOzelKisit) as BtPanel).addView(Lbl)
                        // Label focus target and size are set after all views of the line are
                        // added to the panel.
                        Lbl.setFocusControl(Edt1)
                        Lbl.layoutParams = params
                        // Names follow Edt_<field>_, with _L added for the label and Btn<field>_
                        // for the button; ProcFiltre and SorguFiltre find controls by BtFieldName,
                        // not by these names.
                        Edt1.btName = "Edt_" + satir[0] + "_"
                        Lbl.btName = Edt1.btName + "_L"
                        Btn?.btName = "Btn" + satir[0] + "_"
                    }
                    "2" -> {
                        // Range filter: both labels are 100 by 25 dp and both edits 200 by 25 dp,
                        // with the two edits sharing one LayoutParams object.
                        heightpx = DpToPx(100f)
                        widthpx = DpToPx(25f)
                        params = RelativeLayout.LayoutParams(heightpx, widthpx)
                        val heightpx2 = DpToPx(200f)
                        val widthpx2 = DpToPx(25f)
                        Lbl = BtLabel(getAppContext() as Activity)
                        Edt1 = BtEdit(getAppContext() as Activity)
                        Edt2 = BtEdit(getAppContext() as Activity)
                        val Lbl2 = BtLabel(getAppContext() as Activity)
                        Btn = null
                        var Btn2: BitekBt? = null
                        val params2 = RelativeLayout.LayoutParams(heightpx2, widthpx2)
                        Edt1.layoutParams = params2
                        Edt1.id = c
                        // Both edits get the same field name; SorguFiltre tells them apart by
                        // caption.
                        Edt1.BtFieldName = satir[0]
                        c++
                        Edt2.layoutParams = params2
                        Edt2.id = c
                        Edt2.BtFieldName = satir[0]
                        c++
                        when (satir[3]) {
                            "1" -> {
                                Edt1.setBtTypeOfField(FieldType.taString)
                                Edt2.setBtTypeOfField(FieldType.taString)
                            }
                            "2" -> {
                                Edt1.setBtTypeOfField(FieldType.taFloat)
                                Edt1.setAligntment(Alignment.taRightJustify)
                                Edt2.setBtTypeOfField(FieldType.taFloat)
                                Edt2.setAligntment(Alignment.taRightJustify)
                            }

                            "3" -> {
                                Edt1.setBtTypeOfField(FieldType.taDate)
                                Edt2.setBtTypeOfField(FieldType.taDate)
                            }
                        }
                        if (satir[4].isNotEmpty()) {
                            val edtParam = RelativeLayout.LayoutParams(DpToPx(25f), DpToPx(25f))
                            Btn = BitekBt(getAppContext() as Activity)
                            Btn.layoutParams = edtParam
                            Btn.setBtRunType(RunType.rfGuide)
                            Btn.BtSQL = satir[4]
                            Btn.setLookUpEdit(Edt1)
                            Btn.btUseWebServis = true
                            Btn.btWebServisURL = KayitliVeriString("CenterServiceURL")
                            Btn.btMasterFields = satir[5]
                            Btn2 = BitekBt(getAppContext() as Activity)
                            Btn2.layoutParams = edtParam
                            Btn2.setBtRunType(RunType.rfGuide)
                            Btn2.BtSQL = satir[4]
                            Btn2.setLookUpEdit(Edt2)
                            Btn2.btUseWebServis = true
                            Btn2.btWebServisURL = KayitliVeriString("CenterServiceURL")
                            Btn2.btMasterFields = satir[5]
                        }
                        // c2 advances here as well as at the loop end, so Lbl, Edt1 and Edt2 get
                        // tag n, Lbl2 and both buttons get n + 1, and the next line starts at n +
                        // 2.
                        Lbl.btTag = c2
                        Edt1.BtTag = c2
                        Edt2.BtTag = c2
                        Lbl2.btTag = c2
                        c2++
                        Lbl.text = satir[1] + " Baş"
                        (findViewById(R.id.PnlOzelKisit) as BtPanel).addView(Edt1)
                        (findViewById(R.id.PnlOzelKisit) as BtPanel).addView(Lbl)

                        (findViewById(R.id.PnlOzelKisit) as BtPanel).addView(Edt2)
                        (findViewById(R.id.PnlOzelKisit) as BtPanel).addView(Lbl2)
                        Lbl.setFocusControl(Edt1)
                        Lbl.layoutParams = params
                        Lbl2.btTag = c2

                        // Captions end with " Baş" for the start edit and " Bit" for the end edit.
                        Lbl2.text = satir[1] + " Bit"
                        Lbl2.setFocusControl(Edt2)
                        Lbl2.layoutParams = params


                        if (Btn != null) {
                            (findViewById(R.id.PnlOzelKisit) as BtPanel).addView(Btn)
                            Btn.BtTag = c2
                        }
                        if (Btn2 != null) {
                            (findViewById(R.id.PnlOzelKisit) as BtPanel).addView(Btn2)
                            Btn2.BtTag = c2
                        }

                        // For date ranges each edit is linked to the other with setBtKontrolEdit,
                        // the end edit with the extra true argument.
                        if (satir[3] == "3") {
                            Edt1.setBtKontrolEdit(Edt2)
                            Edt2.setBtKontrolEdit(Edt1,true)
                        }

                        Edt1.btName =  "Edt_" + satir[0] + "_"
                        Lbl.btName = Edt1.btName + "_L"
                        Btn?.btName = "Btn" + satir[0] + "_"

                        // The end controls get the __BIT suffix so their names differ from the
                        // start controls.
                        Edt2.btName = "Edt_" + satir[0] + "__BIT"
                        Lbl2.btName = Edt2.btName + "_L"
                        Btn2?.btName = "Btn" + satir[0] + "__BIT"
                    }
                    "3" -> {
                        // Combo line: 100 dp wide label, 200 by 25 dp combo.
                        widthpx = DpToPx(100f)
                        heightpx = DpToPx(200f)
                        params = RelativeLayout.LayoutParams(widthpx,RelativeLayout.LayoutParams.WRAP_CONTENT)
                        Lbl = BtLabel(getAppContext() as Activity)
                        val Cmb = BtComboBox(getAppContext() as Activity)
                        val edtParam = RelativeLayout.LayoutParams(heightpx, DpToPx(25f))

                        Cmb.layoutParams = edtParam
                        Cmb.id = c
                        Cmb.btFieldName = satir[0]
                        c++
                        if (StringArama(satir[4], "SELECT")) {
                            // Part 4 containing SELECT makes the combo load its items through the
                            // web service with that query.
                            Cmb.btUseWebServis = true
                            Cmb.btSQL = satir[4]
                            Cmb.Open()
                        } else {
                            // Otherwise part 4 is a comma list: "A,B" becomes "|A|B", with '|'
                            // placed before the first item.
                            Cmb.setItems("|${satir[4].replace(",", "|")}")
                        }
                        Lbl.btTag = c2
                        Lbl.text = satir[1]
                        Lbl.layoutParams = params
                        // Unlike the other controls, the combo keeps c2 in the plain view tag
                        // rather than a Bt tag.
                        Cmb.tag = c2
                        (findViewById(R.id.PnlOzelKisit) as BtPanel).addView(Cmb)
                        (findViewById(R.id.PnlOzelKisit) as BtPanel).addView(Lbl)
                        Lbl.setFocusControl(Cmb)
                        Cmb.btName = "CMB_${satir[0]}_"
                        Lbl.btName = Cmb.btName + "_L"
                    }
                }
                // Advances the group tag once per non-empty line, after whichever branch ran.
                c2++
            }

            // The form name is set from the report code before Dizayn runs on the panel with all
            // filter controls added.
            btFormAdi = "Frm_" + KayitliVeriString("OzelRaporKod")
            (findViewById(R.id.PnlOzelKisit) as BtPanel).dizaynKontrol = false
            (findViewById(R.id.PnlOzelKisit) as BtPanel).Dizayn()

            // The progress started at the top stops only after the panel design is done, and the
            // general layout is then shown.
            ProgressStop()
            (findViewById(R.id.lvGenel) as LinearLayout).visibility = View.VISIBLE

        }
    }

    /**
     * Composes raporSorgu from dataSQL and the filter values, then on the UI thread returns to the
     * filter view, clears search text and grid, and calls RaporQry; the search button calls it
     * from a background thread.
     */
    fun Raporla(){

        // A query containing EXEC is neither composed nor run here; only the report view is shown,
        // posted to the UI thread from a new thread.
        if (StringArama(dataSQL,"EXEC")){
            Thread { runOnUiThread { setEkranDuzenType(1) } }.start()
        }else{
            val filterStr = SorguFiltre()
            // The replacement is made in dataSQL itself, so the user number stays in the base
            // query on later calls.
            if (StringArama(dataSQL,"@KULLANICI_NO")) dataSQL = dataSQL.replace("@KULLANICI_NO",KayitliVeriString("KullaniciNo"))


            // A query with the date template gets its condition after WHERE swapped for the filter
            // text, or the whole WHERE part removed when no filter is set; groupByText is not
            // added in this case.
            if (StringArama(dataSQL,"WHERE TARIH BETWEEN {BAS_TAR} AND {BIT_TAR} ORDER BY TARIH")){
                raporSorgu = if (filterStr.isNotEmpty()) dataSQL.replace(" TARIH BETWEEN {BAS_TAR} AND {BIT_TAR}"," $filterStr")
                else dataSQL.replace("WHERE TARIH BETWEEN {BAS_TAR} AND {BIT_TAR} ","")
            } else{
                // Otherwise the filter is joined with WHERE or AND, depending on whether a WHERE
                // follows the last FROM.
                if (filterStr.isNotEmpty()){
                    val whereList = ArrayList<Int>()
                    val fromList = ArrayList<Int>()

                    System.out.println("dataSQL--$dataSQL")



                    // Finds the start index of every uppercase FROM and WHERE by matching one
                    // character at a time; k returns to 0 on any mismatch, and the mismatching
                    // character is not tried as a new start.
                    if (StringArama(dataSQL,"WHERE")){
                        var k = 0
                        var tempX = 0
                        for ((i, ch) in dataSQL.withIndex()){
                            if (ch == "FROM"[k]){                   //     take Index number of looked up char first
                                if (k == 0) tempX = i
                                k++
                                if (k == 4){                    //     whole word "FROM" matched
                                    fromList.add(tempX)
                                    k = 0
                                }
                            }else k = 0
                        }

                        k = 0       //  reset Look up index for new
                        for ((i, ch) in dataSQL.withIndex()){
                            if (ch == "WHERE"[k]){
                                if (k == 0) tempX = i
                                k++
                                if (k == 5){                    //     whole word "WHERE" matched
                                    whereList.add(tempX)
                                    k = 0
                                }
                            }else k = 0
                        }

                        // temp keeps the last WHERE index after the last FROM; in "SELECT * FROM A
                        // WHERE X=1" FROM is at 9 and WHERE at 16, so temp is 16 and AND is used.
                        var temp = 0
                        for (i in whereList){
                            if (i > fromList[fromList.size - 1]) temp = i
                        }

                        // temp 0 means no WHERE was found after the last FROM, so a new WHERE
                        // clause is added.
                        raporSorgu = if (temp == 0){
                            "$dataSQL WHERE $filterStr $groupByText"
                        }else{
                            "$dataSQL AND $filterStr $groupByText"
                        }


                    }else{
                        // No WHERE anywhere in the query, so the filter starts a WHERE clause.
                        raporSorgu = "$dataSQL WHERE $filterStr $groupByText"
                    }

                }else{
                    // With no filter only groupByText is appended.
                    raporSorgu = "$dataSQL $groupByText"
                }
                System.out.println("raporSorgu ---->$raporSorgu")
            }


            (findViewById(R.id.GrdOzelRapor) as BtGrid).Clear()
            // Runs on the UI thread in this order: filter view, cleared search text, cleared grid,
            // then RaporQry.
            runOnUiThread {
                setEkranDuzenType(0)
                (findViewById(R.id.etAramaOzelRapor) as BtEdit).setText("")
                (findViewById(R.id.GrdOzelRapor) as BtGrid).Clear()
                RaporQry()
            }

        }

    }

    /**
     * Shows the progress indicator, then runs RaporQryIslem with this activity on a new thread.
     */
    internal fun RaporQry(){

        ProgressStart("Lütfen Bekleyiniz")
        Thread(RaporQryIslem(this)).start()
    }

    /**
     * Search button handler: empties the list rows and count, assigns a fresh adapter to
     * raporAdapter without setting it on the ListView, and runs Raporla on a new thread.
     */
    fun btnOzelRaporFiltreAraClicked(view: View){
        raporVeriler.clear()

        raporAdapter = OzelRaporAdapter(getAppContext() as Activity,raporVeriler)
        (findViewById(R.id.tvKayitAdetOzelRaporFiltre) as BtLabel).setText("")
        Thread { Raporla() }.start()
    }

    /**
     * Only sets paylasIptal.
     */
    fun btnOzelRaporPaylasClicked(view: View){
        paylasIptal = true
    }

    internal fun ProcFiltre() : String{
        val satirlar = BtDelimitter(filtreSahalar,'\n')
        // The loop stops before the last piece, so a piece after the final newline is not read.
        val sizeofArray = satirlar.size - 1
        var exexuteProc = ""

        for (i in 0 until sizeofArray){
            val satir = BtDelimitter(satirlar[i], ';')
            when (satir[2]) {      // [Saha, Adi, Saha Tip, Field Tip, Sorgu, MasterFields]
                "3" -> {                                                  // Combo Box
                    // Panel children are scanned for the first combo with a matching field name,
                    // and the scan stops there whether or not it is filled.
                    for (j in 0 until getChildsBtPanel(findViewById(R.id.PnlOzelKisit)).size ) {
                        if (getChildsBtPanel(findViewById(R.id.PnlOzelKisit))[j] !is BtComboBox) continue

                        val CMB = getChildsBtPanel(findViewById(R.id.PnlOzelKisit))[j] as BtComboBox

                        if (CMB.btFieldName == satir[0]) {
                            // An empty combo adds no statement.
                            if (CMB.BtDataText().isNotEmpty()) {
                                if (exexuteProc.isNotEmpty()) exexuteProc += "\n"
                                // Single quotes are doubled so the value stays inside one quoted
                                // SQL literal.
                                exexuteProc += "SET @${(getChildsBtPanel(findViewById(R.id.PnlOzelKisit))[j] as BtComboBox).btFieldName} = '${(getChildsBtPanel(findViewById(R.id.PnlOzelKisit))[j] as BtComboBox).BtDataText().replace("'", "''")}'"
                            }
                            break
                        }
                    }
                }
                "1" -> {                                                      // Edit
                    for (j in 0 until getChildsBtPanel(findViewById(R.id.PnlOzelKisit)).size ){
                        if (getChildsBtPanel(findViewById(R.id.PnlOzelKisit))[j] !is BtEdit) continue
                        val edt = getChildsBtPanel(findViewById(R.id.PnlOzelKisit))[j] as BtEdit
                        if(edt.BtFieldName  == satir[0]){
                            if (exexuteProc.isNotEmpty()) exexuteProc += "\n"

                            // An empty date edit becomes NULL; any other edit, even an empty one,
                            // becomes a quoted value, and numbers are written the same way as
                            // text.
                            if (edt.btTypeOfField == FieldType.taDate.fieldType && edt.BtDataText().isEmpty()) {
                                exexuteProc += "SET @${(getChildsBtPanel(findViewById(R.id.PnlOzelKisit))[j] as BtEdit).BtFieldName} = NULL"
                                break
                            }

                            exexuteProc += when (edt.btTypeOfField) {
                                FieldType.taFloat.fieldType -> {
                                    "SET @${edt.BtFieldName} = '${edt.BtDataText().replace("'", "''")}'"
                                }
                                else -> {
                                    "SET @${edt.BtFieldName} = '${edt.BtDataText().replace("'", "''")}'"
                                }
                            }
                            break
                        }
                    }
                }
            }
        }
        return   exexuteProc
    }

    /**
     * Returns the conditions of all filled filter controls joined with AND, in filtreSahalar
     * order, or an empty string when nothing is filled.
     */
    private fun SorguFiltre() : String {
        val satirlar = BtDelimitter(filtreSahalar,'\n')
        // As in ProcFiltre, the last piece is not read.
        val sizeofArray = satirlar.size - 1
        var whereNQry = ""
        var edtBas : BtEdit?
        var edtBit : BtEdit?

        loop@ for (j in 0 until sizeofArray){
            val satir = BtDelimitter(satirlar[j],';')

            when(satir[2]){      // satir[2] = 1-> Edit  2-> Aralik (Bas/Bit)  3-> Combo   4-> List Box
                "1"-> {
                    for (i in 0 until getChildsBtPanel(findViewById(R.id.PnlOzelKisit)).size) {
                        if ((getChildsBtPanel(findViewById(R.id.PnlOzelKisit))[i] is BtEdit)) {
                            val q: BtEdit = getChildsBtPanel(findViewById(R.id.PnlOzelKisit))[i] as BtEdit
                            if ((q.BtFieldName) == satir[0])
                            {
                                // Empty edits add no condition; number edits are quoted like text.
                                if (q.BtDataText().isNotEmpty()) {
                                    if (whereNQry.isNotEmpty()) whereNQry += " AND "
                                    whereNQry += if (q.btTypeOfField == FieldType.taFloat.fieldType)
                                        "${q.BtFieldName} = '${q.BtDataText().replace("'", "''")}'"
                                    else
                                        "${q.BtFieldName} = '${q.BtDataText().replace("'", "''")}'"
                                }
                                break
                            }
                        }

                    }
                }

                "2"-> {
                    // Start and end edits are found by field name and by whether their caption
                    // holds the Bas or Bit resource text; when several children match, the last
                    // one found is kept.
                    edtBas = null
                    edtBit = null
                    for (i in 0 until getChildsBtPanel(findViewById(R.id.PnlOzelKisit)).size) {
                        if ((getChildsBtPanel(findViewById(R.id.PnlOzelKisit))[i] is BtEdit)) {
                        val q: BtEdit = getChildsBtPanel(findViewById(R.id.PnlOzelKisit))[i] as BtEdit
                            if (q.BtFieldName  == satir[0] && StringArama(q.btCaption,getString(R.string.Bas))) edtBas = q
                            else if (q.BtFieldName == satir[0] && (StringArama(q.btCaption,getString(R.string.Bit)))) edtBit = q
                        }
                    }


                    // Both empty skips the line; only a start gives >=, only an end gives <=, both
                    // give BETWEEN, for example start 10 alone gives <field> >= '10'.
                    if (edtBas!!.BtDataText().isEmpty() && edtBit!!.BtDataText().isEmpty()) continue@loop
                    if (whereNQry.isNotEmpty()) whereNQry += " AND "
                    when {
                        edtBas.BtDataText().isNotEmpty() && edtBit!!.BtDataText().isNotEmpty() -> {
                            whereNQry += "${edtBas.BtFieldName} BETWEEN '${edtBas.BtDataText().replace("'", "''")}' AND '${edtBit.BtDataText().replace("'", "''")}'"
                        }
                        edtBas.BtDataText().isNotEmpty() && edtBit!!.BtDataText().isEmpty() -> {
                            whereNQry += "${edtBas.BtFieldName} >= '${edtBas.BtDataText().replace("'", "''")}'"
                        }
                        edtBas.BtDataText().isEmpty() && edtBit!!.BtDataText().isNotEmpty() -> {
                            // The upper-bound form takes its field name from the start edit, which
                            // carries the same field name as the end edit.
                            whereNQry += "${edtBas.BtFieldName} <= '${edtBit.BtDataText().replace("'", "''")}'"
                        }
                    }
                }
                "3" -> {
                    for (i in 0 until getChildsBtPanel(findViewById(R.id.PnlOzelKisit)).size) {

                        if ((getChildsBtPanel(findViewById(R.id.PnlOzelKisit))[i] is BtComboBox)) {
                            val cmb: BtComboBox = getChildsBtPanel(findViewById(R.id.PnlOzelKisit))[i] as BtComboBox
                            if ((cmb.btFieldName) == satir[0]) {
                                if (cmb.BtDataText().isNotEmpty()) {
                                    if (whereNQry.isNotEmpty()) whereNQry += " AND "
                                    // A filled combo gives an equality test on its quoted text.
                                    whereNQry += "${cmb.btFieldName} = '${cmb.BtDataText().replace("'", "''")}'"
                                }
                                break
                            }
                        }

                    }

                }

                "4" -> {
                    for (i in 0 until getChildsBtPanel(findViewById(R.id.PnlOzelKisit)).size) {
                        if ((getChildsBtPanel(findViewById(R.id.PnlOzelKisit))[i] is BtListBox)) {
                            val lst: BtListBox = getChildsBtPanel(findViewById(R.id.PnlOzelKisit))[i] as BtListBox
                            if (lst.btFieldName == satir[0]) {
                                if (lst.BtDataText().isNotEmpty()) {
                                    if (whereNQry.isNotEmpty()) whereNQry += " AND "
                                    // The list box text goes into IN (...) as it is, with no
                                    // quoting or quote doubling.
                                    whereNQry += "${lst.btFieldName} IN (${lst.BtDataText()})"
                                }
                                break
                            }
                        }

                    }

                }
            }
        }
        return whereNQry
    }

    /**
     * Formats one row for list mode: returns empty when no value contains the search text,
     * otherwise the values in sahaBaslikSorgu order laid out by StringSatirDuzenle for the given
     * width, with each value's line count recorded in detaySatir.
     */
    internal fun DetayDuzenle(index : Int, tvBoyut: Float): String {
        var detaySonuc = ""

        // Missing columns get an empty value so every header has an entry; this changes the row
        // stored in newDataSet.
        for (son in sahaBaslikSorgu){
            if (!newDataSet[index].veriler.keys.contains(son)){
                newDataSet[index].veriler[son] = ""
            }
        }

        var flag = false
        // Stops at the first column whose value contains the current text of etAramaOzelRapor,
        // read from the view for each value checked.
        loop@for (siraliSaha in sahaBaslikSorgu){
            for (anahtar in newDataSet[index].veriler.keys){
                if (anahtar == siraliSaha){
                    val deger =  newDataSet[index].veriler[anahtar]
                    if (StringArama(deger!!,((findViewById(R.id.etAramaOzelRapor) as BtEdit).text.toString() ))) {
                        flag = true
                        break@loop
                    }
                }
            }
        }

        // No match returns the empty string, which RaporOlustur treats as a row to leave out.
        if (!flag) return  detaySonuc
        for (i in sahaBaslikSorgu.indices){

            val siraliSaha =  sahaBaslikSorgu[i]
            for (anahtar in newDataSet[index].veriler.keys){
                if (anahtar == siraliSaha){
                    val deger = newDataSet[index].veriler[anahtar]
                    // The type is looked up by column key in kolonTipDataSet.
                    val kolonTip = DetayKelimeKontrol(anahtar, kolonTipDataSet)
                    // 0 -> sayi, 1 -> tarih, diger -> metin
                    when (kolonTip){
                        0 ->{
                            // With tvDetayWidth 211 the width passed is 20 × 211 / 168, about
                            // 25.1; numbers go through BtFloatToStrOnd first.
                            val xxString =   StringSatirDuzenle(deger!!.BtFloatToStrOnd(),20f*tvBoyut/168f)           //20/168 Alfa sabit
                            detaySonuc += xxString.xxString
                            // Stores how many lines this value takes, so BaslikDuzenle can add
                            // matching blank lines under its title.
                            detaySatir[i] = xxString.satirSayisi
                        }
                        1 -> {
                            // Only the text before the first 'T' is kept, then passed to
                            // TarihDuzenle.
                            val str = BtDelimitter(deger!!, 'T')[0]
                            val xxString =   StringSatirDuzenle(str.TarihDuzenle(),20f*tvBoyut/168f)           //20/168 Alfa sabit
                            detaySonuc += xxString.xxString
                            detaySatir[i] = xxString.satirSayisi
                        }
                        else -> {
                            val xxString =   StringSatirDuzenle(deger!!,tvBoyut*20f/168f)           //20/168 Alfa sabit
                            detaySonuc += xxString.xxString
                            detaySatir[i] = xxString.satirSayisi
                        }
                    }
                    // Each header matches at most one key, so the key scan ends at the match.
                    break
                }
            }

        }

        return detaySonuc

    }

    /**
     * Builds the title block for one list row: each title is padded via SonunaEkle to one more
     * than the longest title, then ':' and detaySatir[index] newlines so it lines up with its
     * value's lines.
     */
    internal fun BaslikDuzenle(): String{
        var list = ""
        var sizeOfBaslik = 0
        // length of the longest title
        sahaBaslikText.asSequence().filter {
            it.length > sizeOfBaslik
        }.forEach {
            sizeOfBaslik = it.length
        }

        sahaBaslikText.withIndex().forEach {
            // With a longest title of 7, SonunaEkle gets 8 and a space, and ':' follows the padded
            // title.
            list += "${it.value.SonunaEkle(sizeOfBaslik + 1, ' ').plus(":")}"
            // A value laid out on 2 lines adds 2 newlines after its title.
            for (ilave in 0 until detaySatir[it.index]){
                list += "\n"
            }
        }

         return list
    }


    /**
     * 0 shows the filter section with its tab bold and underlined; any other value shows the
     * report section and marks the report tab instead.
     */
    internal fun setEkranDuzenType(type: Int){
        if (type == 0){
            (findViewById(R.id.Filtre) as LinearLayout).visibility = View.VISIBLE
            (findViewById(R.id.tvFiltreBaslik)  as TextView).setTypeface(null , Typeface.BOLD)
            (findViewById(R.id.tvFiltreLine) as View).visibility = View.VISIBLE
            (findViewById(R.id.tvRaporBaslik) as TextView).setTypeface(null, Typeface.NORMAL)
            (findViewById(R.id.tvRaporLine) as View).visibility = View.INVISIBLE
            (findViewById(R.id.Rapor) as LinearLayout).visibility = View.GONE
        }
        else{
            (findViewById(R.id.lvRapor) as LinearLayout).visibility = View.VISIBLE
            (findViewById(R.id.tvRaporBaslik) as TextView).setTypeface(null , Typeface.BOLD)
            (findViewById(R.id.tvRaporBaslik) as TextView).visibility = View.VISIBLE
            (findViewById(R.id.tvRaporLine) as View).visibility = View.VISIBLE
            (findViewById(R.id.Rapor) as LinearLayout).visibility = View.VISIBLE

            (findViewById(R.id.Filtre) as LinearLayout).visibility = View.GONE
            (findViewById(R.id.tvFiltreBaslik)  as TextView).setTypeface(null , Typeface.NORMAL)
            (findViewById(R.id.tvFiltreLine) as View).visibility = View.INVISIBLE
        }
    }

    /**
     * Tab click handlers from the layout switch between the filter view (0) and the report view
     * (1).
     */
    fun setFiltreClick(view: View){
        setEkranDuzenType(0)
    }

    fun setRaporClick(view: View){
        setEkranDuzenType(1)
    }


    private class ServiceResult{
        var dt = ""
        var xmlSchema = ""
        var kolonTip = ""
    }

    private class Error{
        var errorCode = ""
        var errorDetail = ""
    }

    /**
     * One result row; veriler maps column key to value text and is what RaporOlustur, DetayDuzenle
     * and the grid read.
     */
    internal class Table{
        var param = ""
        var valueText = ""
        var valueStr = ""
        var veriler = HashMap<String,String>()
    }




}
