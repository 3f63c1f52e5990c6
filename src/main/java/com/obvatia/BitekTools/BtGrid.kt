/*
 * Shows rows of string values as a table inside an Android custom view, with a header strip, an
 * optional totals strip, paging buttons and scroll-to-top/bottom buttons. Rows come either from
 * setDataSet or from OpenWithData, which Base64-decodes, decompresses and parses XML into dataSet.
 * dataSet holds every loaded row and dataSet2 holds the rows currently shown, which RefreshData's
 * searches refill. Open hands this view to a BtGridOpenTask on a new thread, and
 * BaslikLabelOlustur and DipToplamOlustur size their labels from the first row of tlBtGrid and
 * from maxWidth, posting view changes through runOnUiThread, so the context must be an Activity.
 * Child views are only looked up in onFinishInflate or onAttachedToWindow, so methods that touch
 * buttons or the table need one of those to have run first.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.support.v4.widget.NestedScrollView
import android.util.AttributeSet
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TableRow

import com.obvatia.bitekmobil.BtCompression
import com.obvatia.bitekmobil.BtGridEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtXML
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtFirstUp
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.KarakterDegistir
import com.obvatia.bitekmobil.StringArama
import com.obvatia.bitekmobil.StringKisalt
import com.obvatia.bitekmobil.DetayKelimeKontrol
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.TarihDuzenle
import com.obvatia.bitekmobil.appContext

import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.io.StringReader

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Inflates R.layout.btgrid into itself, so every lateinit view field below refers to a child of
 * that layout once onFinishInflate or onAttachedToWindow has looked it up.
 */
public class BtGrid : LinearLayout
{
    private lateinit var llBtGridAll: LinearLayout
    internal lateinit var tlBtGrid: TableLayout
    internal lateinit var llHeader: LinearLayout
    internal lateinit var llDipToplam: LinearLayout
    // Filled once, on the first header build, with the layout params llDipToplam and svBtGrid had
    // before any resizing; the null check there keeps later builds from overwriting them.
    internal var defDipToplamLParam: LinearLayout.LayoutParams? = null
    internal var defSvLParam: LinearLayout.LayoutParams? = null
    // Public alias set to hsvBtGrid in onAttachedToWindow; it stays null until then.
    var hsv: HorizontalScrollView? = null

    private lateinit var btnBtGridAlt: Button
    internal lateinit var btnBtGridSol: Button
    internal lateinit var btnBtGridSag: Button
    private lateinit var btnBtGridUst: Button
    internal lateinit var pbBtGrid: ProgressBar
    private lateinit var hsvBtGrid: HorizontalScrollView
    private lateinit var llBtGrid: LinearLayout
    internal lateinit var svBtGrid: NestedScrollView
    private var svTest: ScrollView? = null

    // Becomes true only at the end of onAttachedToWindow, after all views and listeners are set.
    var initCheck = false
    // Created in init for the same context; Clear calls its Close.
    lateinit var fqr: BtQuery
    var btRun = false
    var btUseWebServis = false
    var centerServiceDB = false
    var dipToplam = false
    // Set true by the paging clicks, and by RefreshData unless it is given an empty search on a
    // web-service grid; it keeps that value when Open runs next.
    internal var refresh = false
    // Read from the saved GridHucreGenisletme preference in each Open; when false, setColumnValue
    // shortens shown text with StringKisalt to 13 and keeps the full text in btFullText.
    internal var gridColumns = false

    // Cleared at the start of every Open.
    var gridHazir:Boolean = false

    // Read from the saved GridBuyukMu preference in each Open; when true, header and total labels
    // use 18 instead of textSize.
    internal var gridBuyukMu = false
    // Passed unchanged to BtGridOpenTask by Open.
    var kayitSinir = 0
    var vbs = false

    internal var mListener: BtGridEventListener? = null

    fun setBtGridEventListener(eventListener: BtGridEventListener) {mListener = eventListener}

    // Incremented by the right button and decremented by the left one; setDataSet, RefreshData and
    // OpenWithData reset it to 0.
    internal var sayfaNo = 0
    // Used for header captions only when non-empty, and it must then line up index for index with
    // baslikSorguList.
    var baslikTextList = arrayListOf<String>()
    // Column keys: they decide which XML fields XmlParse keeps, which keys the sonHalAra copies
    // hold, which columns RefreshWhereStr searches and the order of header and total labels.
    var baslikSorguList = arrayListOf<String>()
    // When empty, every column is shown; otherwise it needs one entry per baslikSorguList column,
    // and header and total building skip columns whose entry is false.
    var baslikAktifList = arrayListOf<Boolean>()
    var baslikInvisibleList = arrayListOf<String>()
    // Keyed by column name; setColumnValue formats only columns present here, and
    // DetayKelimeKontrol reads it to tell numeric columns apart.
    var kolonTipList = BtXML.Table()
    // Every loaded row; XmlParse appends to it, and searches without sonHalAra start over from it.
    private var dataSet = arrayListOf<Table>()
    // Rows currently shown; RecordCount, getRowByIndex, getRowIndex and DipToplam all read this
    // list and not dataSet.
    internal var dataSet2 = arrayListOf<Table>()
    // BaslikLabelOlustur appends header labels here; row recolouring and setColumnValue scan it by
    // tag and btName.
    internal var lblList = arrayListOf<BtLabel>()

    // One width per shown cell of the table's first row, index 0 being the row-number cell; header
    // and total labels copy these widths so that they line up with the table columns.
    internal val maxWidth = arrayListOf<Int>()

    internal var textSize:Float = 14f;

    internal var sizeTestText = arrayListOf<String>()

    // The same object is reachable as the JVM field BtSQL, the property btSQL and getBtSQL().
    @JvmField var BtSQL = BtQuery.SqlText()
    val btSQL @JvmName("btSQL") get() = BtSQL
    fun getBtSQL() = BtSQL
    var serviceCheck = true
    var btFieldName = ""
    var btName = ""

    var vbsScript = arrayListOf<String>() // vbs script text.
    var vbsEvent = arrayListOf<String>() // vbs'in hangi eventte olacağı.

    //menü elemanlarının listesi
    var menuItemsStr = ""
    var menuItems = arrayListOf<String>()

    //satır kaydırma sırasında renk geçişini yapmak istemiyorsa,
    //"btColorChangeable" false verilecek
    var btColorChangeable = true

    //belirli bir kolondaki değer belirli bir sayı ise,
    //o satırı kırmızıya çevirir.
    var redKosulField = ""
    var redKosulDeger = ""

    //telefon ve mail kolonları listesi
    var phoneDisplayList = arrayListOf<String>()
    var mailDisplayList = arrayListOf<String>()

    var grdProgress = true

    internal var lastClickedIndex = -1

    internal var btControlPanel:View? = null

    // Index in dataSet of the row that XmlParse is currently filling.
    private var veriIndex = 0

    var btDrawSingleRow = true

    // One row; veriler maps a column name to its raw text value.
    class Table
    {
        var veriler = hashMapOf<String, String>()
    }

    ///////////////////////////////////////////////////////

    private var btControlPanelRef = -1 //çalışma zamanı için
    // When set, KayitAdetDoldur writes the record count into it; when null, that method does
    // nothing.
    var lblKayitAdet: BtLabel? = null

    var clickCellBaslik = ""
    var clickedCellIndex = -1;
    var clickedCellAllText = ""
    var clickedCellText = ""

    ////////////////////////////////////////////////////////////////

    constructor(context: Context): super(context)
    {init(context, null, 0)}

    constructor(context: Context, attrs: AttributeSet): super(context, attrs)
    {init(context, attrs, 0)}


    // Reads the BtGrid XML attributes after inflating the layout; with no attrs, as from the
    // one-argument constructor, every attribute takes the default given here. The TypedArray is
    // recycled in finally, so it is returned even if a read throws. btControlPanelRef is only an
    // id at this point, and the view itself is looked up in onAttachedToWindow.
    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int): Unit
    {
        println("gelistirmexXx : init")
        this.fqr = BtQuery(context = context)
        this.setGravity(Gravity.CENTER)

        View.inflate(context, R.layout.btgrid, this)

        val a = context.obtainStyledAttributes(attrs, R.styleable.BtGrid, defStyle, 0)
        try {
            this.btRun = a.getBoolean(R.styleable.BtGrid_BtRun, false)
            this.btUseWebServis = a.getBoolean(R.styleable.BtGrid_BtUseWebServis, false)
            // getString returns null for an unset attribute, and that null becomes "".
            this.btFieldName = if (a.getString(R.styleable.BtGrid_BtFieldName) != null) a.getString(R.styleable.BtGrid_BtFieldName) else ""
            this.btName = if (a.getString(R.styleable.BtGrid_btName) != null) a.getString(R.styleable.BtGrid_btName) else ""

            this.btColorChangeable = a.getBoolean(R.styleable.BtGrid_BtColorChangeable, true)

            this.btControlPanelRef = a.getResourceId(R.styleable.BtGrid_BtControlPanel, -1)

            this.btDrawSingleRow = a.getBoolean(R.styleable.BtGrid_BtDrawSingleRow, true)
        }
        catch (e: Exception) {}
        finally {a.recycle() }

    }

    // Binds the child views, hides the paging, scroll and progress controls and installs the click
    // and scroll listeners; the listeners set here replace those set in onFinishInflate.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        println("gelistirmexXx : onAttachedToWindow")

        this.llBtGridAll = this.findViewById(R.id.llBtGridAll)
        this.tlBtGrid = this.findViewById(R.id.tlBtGrid)
        this.llHeader = this.findViewById(R.id.llHeader)
        this.llDipToplam = this.findViewById(R.id.llDipToplam)
        this.btnBtGridSol = this.findViewById(R.id.btnBtGridSol)
        this.btnBtGridSag = this.findViewById(R.id.btnBtGridSag)
        this.btnBtGridAlt = this.findViewById(R.id.btnBtGridAlt)
        this.btnBtGridUst = this.findViewById(R.id.btnBtGridUst)
        this.pbBtGrid = this.findViewById(R.id.pbBtGrid)
        this.hsvBtGrid = this.findViewById(R.id.hsvBtGrid)
        this.llBtGrid = this.findViewById(R.id.llBtGrid)
        this.svBtGrid = this.findViewById(R.id.svBtGrid)
        this.hsv = this.hsvBtGrid

        // The panel is searched from the parent down, so the parent must be a View for this cast
        // to succeed and the panel must lie somewhere inside it.
        if(this.btControlPanelRef != -1) this.btControlPanel = (this.parent as View).findViewById<View>(this.btControlPanelRef)

        this.btnBtGridSol.setVisibility(View.INVISIBLE)
        this.btnBtGridSag.setVisibility(View.INVISIBLE)
        this.btnBtGridAlt.setVisibility(View.INVISIBLE)
        this.btnBtGridUst.setVisibility(View.INVISIBLE)
        this.pbBtGrid.setVisibility(View.INVISIBLE)

        // Next page: a BtAltForm context shows its own progress through ProgressStart, and any
        // other context shows pbBtGrid. The table and all buttons are hidden before Open rebuilds
        // the grid with the new sayfaNo, so no second click can arrive while it loads.
        this.btnBtGridSag.setOnClickListener {
            sayfaNo += 1

            when(context)
            {
                is BtAltForm -> (context as BtAltForm).ProgressStart("Lütfen Bekleyiniz")
                else -> this.pbBtGrid.setVisibility(View.VISIBLE)
            }

            this.tlBtGrid.setVisibility(View.INVISIBLE)
            this.btnBtGridSag.setVisibility(View.INVISIBLE)
            this.btnBtGridSol.setVisibility(View.INVISIBLE)
            this.btnBtGridAlt.setVisibility(View.INVISIBLE)
            this.btnBtGridUst.setVisibility(View.INVISIBLE)

            this.refresh = true

            this.Open()
        }
        // Jumps to the bottom and swaps this button for the one that goes back to the top.
        this.btnBtGridAlt.setOnClickListener {
            svBtGrid.fullScroll(View.FOCUS_DOWN)
            this.btnBtGridAlt.setVisibility(View.INVISIBLE)
            this.btnBtGridUst.setVisibility(View.VISIBLE)


        }
        this.btnBtGridUst.setOnClickListener {
            svBtGrid.fullScroll(View.FOCUS_UP)
            svBtGrid.scrollTo(0,0)
            this.btnBtGridUst.setVisibility(View.INVISIBLE)
            this.btnBtGridAlt.setVisibility(View.VISIBLE)
        }
        // Net effect of the checks, traced in order: scrolling down past 100 (250 to 300) shows
        // only the down button, and scrolling up (300 to 250) swaps it for the up button. Within
        // 50 of the top (30) both are hidden. Scrolling down between 50 and 100 shows the down
        // button and leaves the up button as it was.
        this.svBtGrid.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            if(50 > scrollY && scrollY < 100  || scrollY > 100 && oldScrollY < scrollY){
                this.btnBtGridAlt.setVisibility(View.VISIBLE)
                this.btnBtGridUst.setVisibility(View.INVISIBLE)
            }
            this.btnBtGridAlt.setVisibility(View.VISIBLE)
            if(scrollY != 0 && oldScrollY > scrollY){
                this.btnBtGridAlt.setVisibility(View.INVISIBLE)
                this.btnBtGridUst.setVisibility(View.VISIBLE)
            }
            if(scrollY < 50){
                this.btnBtGridAlt.setVisibility(View.INVISIBLE)
                this.btnBtGridUst.setVisibility(View.INVISIBLE)
            }

        });

        // Previous page, with the same progress and hiding steps as the next-page button.
        this.btnBtGridSol.setOnClickListener {
            sayfaNo -= 1
            when(context)
            {
                is BtAltForm -> (context as BtAltForm).ProgressStart("Lütfen Bekleyiniz")
                else -> this.pbBtGrid.setVisibility(View.VISIBLE)
            }

            this.tlBtGrid.setVisibility(View.INVISIBLE)
            this.btnBtGridSag.setVisibility(View.INVISIBLE)
            this.btnBtGridSol.setVisibility(View.INVISIBLE)
            this.btnBtGridAlt.setVisibility(View.INVISIBLE)
            this.btnBtGridUst.setVisibility(View.INVISIBLE)

            this.refresh = true
            this.Open()
        }

        this.initCheck = true
    }

    // Runs when the view is inflated from XML, before it is attached. It binds the views, hides
    // the paging buttons, stops any progress display and installs the paging listeners, so that
    // paging works even before onAttachedToWindow.
    override fun onFinishInflate() {
        super.onFinishInflate()
        println("gelistirmexXx : onFinishInflate")

        this.llBtGridAll = this.findViewById(R.id.llBtGridAll)
        this.tlBtGrid = this.findViewById(R.id.tlBtGrid)
        this.llHeader = this.findViewById(R.id.llHeader)
        this.llDipToplam = this.findViewById(R.id.llDipToplam)
        this.btnBtGridSol = this.findViewById(R.id.btnBtGridSol)
        this.btnBtGridSag = this.findViewById(R.id.btnBtGridSag)
        this.pbBtGrid = this.findViewById(R.id.pbBtGrid)
        this.hsvBtGrid = this.findViewById(R.id.hsvBtGrid)
        this.llBtGrid = this.findViewById(R.id.llBtGrid)
        this.svBtGrid = this.findViewById(R.id.svBtGrid)

        this.btnBtGridSol.setVisibility(View.INVISIBLE)
        this.btnBtGridSag.setVisibility(View.INVISIBLE)

        when(context)
        {
            is BtAltForm -> (context as BtAltForm).ProgressStop()
            else-> this.pbBtGrid.setVisibility(View.INVISIBLE)
        }

        this.btnBtGridSag.setOnClickListener {

            sayfaNo += 1

            when(context)
            {
                is BtAltForm -> (context as BtAltForm).ProgressStart("Lütfen Bekleyiniz")
                else -> this.pbBtGrid.setVisibility(View.VISIBLE)
            }

            this.tlBtGrid.setVisibility(View.INVISIBLE)
            this.btnBtGridSag.setVisibility(View.INVISIBLE)
            this.btnBtGridSol.setVisibility(View.INVISIBLE)
            this.btnBtGridAlt.setVisibility(View.INVISIBLE)
            this.btnBtGridUst.setVisibility(View.INVISIBLE)

            this.refresh = true
            this.Open()
        }

        this.btnBtGridSol.setOnClickListener {

            sayfaNo -= 1

            when(context)
            {
                is BtAltForm -> (context as BtAltForm).ProgressStart("Lütfen Bekleyiniz")
                else -> this.pbBtGrid.setVisibility(View.VISIBLE)
            }


            this.tlBtGrid.setVisibility(View.INVISIBLE)
            this.btnBtGridSag.setVisibility(View.INVISIBLE)
            this.btnBtGridSol.setVisibility(View.INVISIBLE)
            this.btnBtGridAlt.setVisibility(View.INVISIBLE)
            this.btnBtGridUst.setVisibility(View.INVISIBLE)

            this.refresh = true

            this.Open()
        }

    }

    // Keeps the given list itself as dataSet, so later changes the caller makes to it are seen by
    // searches. dataSet2 becomes a separate list holding the same Table objects, and paging
    // restarts at 0. It does not call Open.
    fun setDataSet(ds: ArrayList<Table>): Unit
    {
        println("gelistirmexXx : setDataSet")

        this.dataSet = ds

        this.dataSet2.clear()
        this.sayfaNo = 0

        for(i in 0 until ds.size)
        {
            this.dataSet2.add(ds.get(i))
        }
    }

    // Filters rows into dataSet2, reopens the grid and returns the new dataSet2 size. With
    // sonHalAra the search narrows the rows already shown; otherwise it starts again from dataSet.
    // When kolon is empty, a row matches if any of its values matches through StringArama.
    fun RefreshData(araStr: String = "", kolon:String = "", sonHalAra: Boolean = false): Int
    {
        // An empty search on a web-service grid skips all filtering below and leaves dataSet2 as
        // it is, but the grid is still reopened.
        if (araStr.isEmpty() && this.btUseWebServis) this.refresh = false
        else this.refresh = true

        if(this.refresh)
        {
            if(sonHalAra)// "sonHalAra" parametresi true seçilirse,
            {
                // Builds copies of the shown rows that hold only baslikSorguList keys, with a
                // missing key becoming "", so only listed columns can match. These copies then
                // replace the rows in dataSet2, even when araStr is empty.
                var tempDataSet = arrayListOf<Table>()
                for(t in this.dataSet2)
                {
                    var temp = Table()
                    for(baslik in this.baslikSorguList) {temp.veriler.put(baslik, if (t.veriler.get(baslik) != null) t.veriler.get(baslik).orEmpty() else "")}
                    tempDataSet.add(temp)
                }

                this.dataSet2.clear()

                if(araStr.isEmpty()) for (index in tempDataSet.indices) { this.dataSet2.add(tempDataSet[index]) }
                else
                {
                    for(index in tempDataSet.indices)
                    {
                        if (kolon.isEmpty())
                        {
                            if (tempDataSet[index].veriler.keys.any { StringArama(tempDataSet[index].veriler[it].toString(), araStr) }) {
                                this.dataSet2.add(tempDataSet [index])
                            }
                        }
                        else if(StringArama(tempDataSet[index].veriler.get(kolon).toString(), araStr)){this.dataSet2.add(tempDataSet[index])}
                    }
                }
            }
            else // "sonHalAra" parametresi false seçilirse,
            {
                this.dataSet2.clear()

                // A multi-word search starts dataSet2 from all rows, and each word keeps only the
                // rows matching it, so the words act as AND. For example, "ali 34" keeps rows in
                // which some value matches "ali" and some value, not necessarily the same one,
                // matches "34"; when kolon is set, every word must match within that one column.
                if(araStr.isEmpty()) for (index in this.dataSet.indices) { this.dataSet2.add(dataSet[index]) }
                else if (araStr.contains(" "))
                {
                    //arama metni boşluklardan kelimelere bölünür,
                    //her kelime bir önceki kelimenin sonucunda aranır.
                    var listeAra = arrayListOf<Table>()

                    for(index in this.dataSet.indices) {dataSet2.add(this.dataSet[index])}

                    //BOŞLUK karakterlerini "/" karakterleri ile değiştiricez.
                    val liste= BtDelimitter(araStr.replace(" ", "/"), '/')
                    for(a in liste.indices)
                    {
                        for(b in dataSet2.indices)
                        {
                            if(kolon.isEmpty())
                            {
                                if(dataSet2[b].veriler.keys.any { StringArama(dataSet2[b].veriler[it].toString(), liste[a]) })
                                { listeAra.add(dataSet2 [b]) }
                            }
                            else if(StringArama(dataSet2[b].veriler.get(kolon).toString(), liste[a])) { listeAra.add(dataSet2[b]) }
                        }
                        //her kelimeden sonra dataSet2 boşaltıp tekrar temp listeyi atmamız gerekir.
                        dataSet2.clear()
                        for(index in listeAra.indices) { dataSet2.add(listeAra[index]) }

                        listeAra.clear()
                    }
                }
                else
                {
                    for (index in this.dataSet.indices)
                    {
                        if (kolon.isEmpty())
                        {
                            if (dataSet[index].veriler.keys.any { StringArama(dataSet[index].veriler[it].toString(), araStr) }) {this.dataSet2.add(this.dataSet[index]) }
                        }
                        else if(StringArama(this.dataSet[index].veriler.get(kolon).toString(), araStr)) this.dataSet2.add(this.dataSet[index])
                    }
                }
            }
        }

        println("dataSet2.size : " + this.dataSet2.size)

        // Whichever path was taken, paging restarts at the first page, and the table and buttons
        // are hidden with progress shown before Open is called.
        this.sayfaNo = 0
        this.btnBtGridSag.setVisibility(View.INVISIBLE)
        this.btnBtGridSol.setVisibility(View.INVISIBLE)
        this.btnBtGridAlt.setVisibility(View.INVISIBLE)
        this.btnBtGridUst.setVisibility(View.INVISIBLE)

        when(context)
        {
            is BtAltForm -> (context as BtAltForm).ProgressStart("Lütfen Bekleyiniz")
            else -> this.pbBtGrid.setVisibility(View.VISIBLE)

        }
        this.tlBtGrid.setVisibility(View.INVISIBLE)

        this.Open()

        return this.dataSet2.size
    }

    // Builds a SQL condition that searches str in every baslikSorguList column: text columns with
    // LIKE, and columns for which DetayKelimeKontrol returns 0 by equality, but only when str
    // parses as a number. For example, a text column AD and a column TUTAR searched for "12" give
    // "( AD LIKE '%12%' OR  TUTAR = 12 OR ". The length passed to GetString is three short,
    // matching the trailing "OR ", before ")" is appended.
    fun RefreshWhereStr(str: String): String
    {
        //tek tırnaklar SQL metnini bozmasın diye çiftlenir
        val safeStr = str.replace("'", "''")
        //sayısal kolonlar yalnızca metin bir sayı ise karşılaştırılır
        val sayi = str.trim().toBigDecimalOrNull()
        var whereStr = "("
        for(i in this.baslikSorguList)
        {
            if(DetayKelimeKontrol(i, this.kolonTipList) != 0) whereStr = whereStr + " " + i + " LIKE '%" + safeStr + "%' OR "
            else if(sayi != null) whereStr = whereStr + " " + i + " = " + sayi.toPlainString() + " OR "
        }

        // When no column added a term, the result is a condition that no row meets.
        if(whereStr == "(") return "(1 = 0)"

        whereStr = GetString(whereStr, 0, whereStr.length - 3) + ")"

        return whereStr
    }

    fun RecordCount(): Int
    {
        return this.dataSet2.size
    }

    // Each call starts a new thread that runs BtGridOpenTask with this view, an empty list and
    // kayitSinir; nothing here waits for or stops an earlier task. The two saved preferences are
    // read again each time, so a change applies on the next open.
    fun Open(): Unit
    {
        println("gelistirmexXx : Open")
        var tempDataSet = arrayListOf<Table>()

        this.serviceCheck = false

        this.gridHazir = false
        this.gridBuyukMu = KayitliVeriBool("GridBuyukMu")
        this.gridColumns = KayitliVeriBool("GridHucreGenisletme")

        val th = Thread(BtGridOpenTask(this,tempDataSet,null,this.kayitSinir))
        th.start()
    }

    // Rebuilds the header strip above the table: one label for the row-number cell, then one per
    // shown column. Each label is sized from maxWidth and from the measured height of the matching
    // cell in the table's first row, so that first row and a maxWidth entry for every shown column
    // must exist. View changes are posted through runOnUiThread in the order they are issued, so
    // the old header is removed before the new labels are added.
    internal fun BaslikLabelOlustur():Unit
    {

        (context as Activity).runOnUiThread() {
            this.llHeader.removeAllViews()
        }

        var tr = this.tlBtGrid.getChildAt(0) as TableRow
        val tvSatirNO = tr.getChildAt(0) as BtLabel

        // measure(0,0) measures with an UNSPECIFIED spec, giving the cell's natural height for the
        // header label.
        tvSatirNO.measure(0,0)

        val lp2 = LinearLayout.LayoutParams(
            maxWidth[0], tvSatirNO.measuredHeight)

        val tv2 = BtLabel(this.context)
        tv2.setTextSize(textSize)
        tv2.setText("")
        this.lblList.add(tv2)

        tv2.setBackgroundResource(R.drawable.grid_column_satir_no);
        tv2.setGravity(Gravity.LEFT);
        tv2.setPadding(DpToPx(5f, this.context), DpToPx(3f, this.context), DpToPx(5f, this.context), 0);
        tv2.setTextColor(Color.WHITE)

        tv2.setLayoutParams(lp2)

        if(this.gridBuyukMu) tv2.setTextSize(18f)

        (context as Activity).runOnUiThread()
        {
            this.llHeader.addView(tv2)
        }

        //gizli kolonlar atlandığı için tablodaki hücre sırası ayrı tutulur
        var index = 1
        // i walks baslikSorguList starting at 1, so i - 1 indexes the column lists, while index
        // counts only shown cells; with three columns and the second hidden, columns 1 and 3 use
        // cells 1 and 2.
        for(i in 1 until this.baslikSorguList.size + 1)
        {
            if(this.baslikAktifList.size > 0)
            {
                if(!this.baslikAktifList[i - 1]) continue
            }

            tr = this.tlBtGrid.getChildAt(0) as TableRow
            val tv = tr.getChildAt(index) as BtLabel
            tv.measure(0,0)

            val lp = LinearLayout.LayoutParams(
                maxWidth[index], tv.measuredHeight)

            // The custom caption is used when baslikTextList is filled; otherwise the column key
            // goes through BtFirstUp.
            if(this.baslikTextList.size != 0)
            {
                val tvBaslik = BtLabel(this.context)
                tvBaslik.setTextSize(textSize)
                tvBaslik.setText(this.baslikTextList[i - 1])
                tvBaslik.btFullText = tvBaslik.text.toString()
                this.lblList.add(tvBaslik)

                tvBaslik.setBackgroundResource(R.drawable.grid_column_dizayn);
                tvBaslik.setGravity(Gravity.LEFT);
                tvBaslik.setPadding(DpToPx(5f, this.context), DpToPx(3f, this.context), DpToPx(5f, this.context), 0);
                tvBaslik.setTextColor(Color.WHITE)

                tvBaslik.setLayoutParams(lp)

                if(this.gridBuyukMu) tvBaslik.setTextSize(18f)

                (context as Activity).runOnUiThread()
                {
                    this.llHeader.addView(tvBaslik)
                }
            }
            else
            {
                val tvBaslik = BtLabel(this.context)
                tvBaslik.setTextSize(textSize)
                tvBaslik.setText(BtFirstUp(this.baslikSorguList[i - 1]))
                tvBaslik.btFullText = tvBaslik.text.toString()
                this.lblList.add(tvBaslik)

                tvBaslik.setBackgroundResource(R.drawable.grid_column_dizayn);
                tvBaslik.setGravity(Gravity.LEFT);
                tvBaslik.setPadding(DpToPx(5f, this.context), DpToPx(3f, this.context), DpToPx(5f, this.context), 0);
                tvBaslik.setTextColor(Color.WHITE)

                tvBaslik.setLayoutParams(lp)

                if(this.gridBuyukMu) tvBaslik.setTextSize(18f)

                (context as Activity).runOnUiThread()
                {
                    this.llHeader.addView(tvBaslik)
                }
            }
            index++
        }

        (context as Activity).runOnUiThread()
        {
            // Captured once, so the layout params from before the resizing below stay available.
            if(this.defDipToplamLParam == null)
            {
                this.defDipToplamLParam = llDipToplam.layoutParams as LinearLayout.LayoutParams
                this.defSvLParam = svBtGrid.layoutParams as LinearLayout.LayoutParams
            }
        }

        // With totals on, the scroll area's height becomes the grid height minus twice the
        // row-number cell's height, which leaves room for the header and the totals; a height of
        // 800 and a cell height of 40 give 720. Without totals, the totals strip is collapsed to 0
        // by 0.
        if(this.dipToplam)
        {
            (context as Activity).runOnUiThread()
            {
                val lprm3 = LinearLayout.LayoutParams(
                        this.svBtGrid.getLayoutParams().width
                        , (this.height.toFloat() - (tvSatirNO.measuredHeight * 2.0f)).toInt())
                this.svBtGrid.setLayoutParams(lprm3)
            }

            DipToplamOlustur()
        }
        else
        {
            (context as Activity).runOnUiThread()
            {
                val lp3 = LinearLayout.LayoutParams(DpToPx(0f), DpToPx(0f))
                this.llDipToplam.setLayoutParams(lp3)
            }
        }
    }

    // Builds the totals strip in the same way as the header: an empty row-number label, then one
    // right-aligned label per shown column holding DipToplam's text, each using the same maxWidth
    // entry and cell height so that the totals sit under their columns. Unlike header labels,
    // these labels are not added to lblList.
    internal fun DipToplamOlustur():Unit
    {
        (context as Activity).runOnUiThread()
        {
            this.llDipToplam.removeAllViews()
        }

        var tr = this.tlBtGrid.getChildAt(0) as TableRow
        val tvSatirNO = tr.getChildAt(0) as BtLabel

        tvSatirNO.measure(0,0)

        val lp2 = LinearLayout.LayoutParams(maxWidth[0], tvSatirNO.measuredHeight)

        val tv2 = BtLabel(this.context)
        tv2.setTextSize(textSize)
        tv2.setText("")

        tv2.setBackgroundResource(R.drawable.grid_column_dip_toplam);
        tv2.setPadding(DpToPx(5f), DpToPx(3f), DpToPx(5f), 0);
        tv2.setTextColor(Color.WHITE)

        tv2.setLayoutParams(lp2)

        if(this.gridBuyukMu) tv2.setTextSize(18f)

        (context as Activity).runOnUiThread()
        {
            this.llDipToplam.addView(tv2)
        }

        var index = 1
        for(i in 1 until this.baslikSorguList.size + 1)
        {
            if(this.baslikAktifList.size > 0)
            {
                if(this.baslikAktifList.get(i - 1) == false) continue
            }

            tr = this.tlBtGrid.getChildAt(0) as TableRow
            val tv = tr.getChildAt(index) as BtLabel
            tv.measure(0,0)

            val lp = LinearLayout.LayoutParams(maxWidth[index], tv.measuredHeight)

            val tvDipToplam = BtLabel(this.context)
            tvDipToplam.setTextSize(textSize)
            tvDipToplam.setText(DipToplam(this.baslikSorguList.get(i - 1)))

            tvDipToplam.setBackgroundResource(R.drawable.grid_column_dip_toplam2)
            tvDipToplam.setGravity(Gravity.RIGHT)
            tvDipToplam.setPadding(DpToPx(5f), DpToPx(3f), DpToPx(5f), 0)
            tvDipToplam.setTextColor(Color.BLACK)

            tvDipToplam.setLayoutParams(lp)

            if(this.gridBuyukMu) tvDipToplam.setTextSize(18f)

            (context as Activity).runOnUiThread()
            {
                this.llDipToplam.addView(tvDipToplam)
            }
            index++
        }
    }

    // Returns the formatted sum of a column over dataSet2 when DetayKelimeKontrol reports 0 for
    // it, and "" for REC_NO and every other column. Each value is rounded to two decimals HALF_UP
    // before it is added, so "1.005" and "2.004" add up as 1.01 + 2.00 = 3.01. Missing and empty
    // values are skipped, while text that BigDecimal cannot parse throws NumberFormatException.
    fun DipToplam(kolon: String): String
    {
        if(kolon == "REC_NO") return ""

        var topla = BigDecimal(0.0);

        if(DetayKelimeKontrol(kolon, this.kolonTipList) == 0)
        {
            for(a in this.dataSet2.indices)
            {
                val tt = if(this.dataSet2[a].veriler.get(kolon) != null) this.dataSet2[a].veriler.get(kolon).toString() else ""

                if(tt.length > 0) topla = topla.add(BigDecimal(tt).setScale(2, RoundingMode.HALF_UP))
            }

            return BtFloatToStrOnd(topla.toPlainString())
        }

        return ""
    }

    //sıkıştırılmış ve Base64 kodlanmış veriyi açıp gride yükler
    @Throws(IOException::class, XmlPullParserException::class)
    fun OpenWithData(gridData: String, gridHeader: String, gridKolonTip: String, useCompression: Boolean = true): Unit
    {
        // Does nothing when useCompression is false. Otherwise the data and header strings are
        // Base64-decoded without padding and decompressed, then combined by TagDecompress into the
        // XML that XmlParse reads. A non-empty gridKolonTip is decoded in the same way and
        // replaces kolonTipList.
        if(useCompression)
        {
            val btCompress = BtCompression()

            val baytVeri = Base64.decode(gridData, Base64.NO_PADDING)
            val xmlData = btCompress.decompress(baytVeri)

            val baytDic = Base64.decode(gridHeader, Base64.NO_PADDING)
            val baslikData = btCompress.decompress(baytDic)

            val kolonData = btCompress.TagDecompress(xmlData, baslikData)

            if(gridKolonTip.length > 0)
            {
                val bytePropTip = Base64.decode(gridKolonTip, Base64.NO_PADDING)
                val propTipXml = btCompress.decompress(bytePropTip)
                this.kolonTipList = BtXML().BtXmlParse(propTipXml)
            }

            // Column keys come from the header only when none were set beforehand, so preset
            // columns decide which fields are kept. Each '&'-separated piece is skipped if it
            // starts or ends with '/' or names NewDataSet or Table, and each remaining name is
            // added once, with a caption built through KarakterDegistir and BtFirstUp. An empty
            // piece would make the [0] index throw.
            if(this.baslikSorguList.size == 0)
            {
                val tempBaslik = BtDelimitter(baslikData, '&')

                for(i in 0 until tempBaslik.size)
                {
                    if (tempBaslik[i].toString()[0] != '/' && tempBaslik[i].toString()[tempBaslik[i].toString().length -1] != '/' && tempBaslik[i] != "NewDataSet" && tempBaslik[i] != "Table" && tempBaslik[i] != "/NewDataSet" && tempBaslik[i] != "/Table")
                    {
                        if(!this.baslikSorguList.contains(tempBaslik[i].toString()))
                        {
                            this.baslikSorguList.add(tempBaslik[i].toString())
                            this.baslikTextList.add(BtFirstUp(KarakterDegistir(tempBaslik[i].toString(), '_', ' ')))
                        }
                    }
                }
            }

            // New rows are appended after the existing dataSet rows rather than replacing them,
            // and dataSet2 is then refilled from the whole of dataSet, so loading twice without
            // Clear shows both loads.
            this.XmlParse(kolonData)

            this.dataSet2.clear()
            this.sayfaNo = 0

            for(i in 0 until dataSet.size) { this.dataSet2.add(this.dataSet[i])  }

            this.Open()
        }
    }

    ///GridXMLparse
    @Throws(IOException::class, XmlPullParserException::class)
    private fun XmlParse(xmlData: String): Unit
    {
        // Streams the XML: each <Table> start appends a new row, each </Table> end moves on to the
        // next row, and text directly inside an element whose name is in baslikSorguList is stored
        // under that name in the current row.
        val factory = XmlPullParserFactory.newInstance()

        factory.isNamespaceAware = true

        val xpp = factory.newPullParser()

        xpp.setInput(StringReader(xmlData))

        var value = xpp.eventType

        var content = ""

        // Starting at dataSet.size makes the first new <Table> fill the row it has just appended,
        // after any rows loaded earlier; field text before any <Table> would index past the end of
        // dataSet.
        veriIndex = dataSet.size

        while(value != XmlPullParser.END_DOCUMENT)
        {
            when(value)
            {
                XmlPullParser.START_TAG -> {
                    if (xpp.name == "Table") dataSet.add(Table())

                    // content takes every start tag's name, Table included, but text right after
                    // <Table> is stored only if Table is itself a column key.
                    content = xpp.name

                }
                XmlPullParser.END_TAG -> {
                    if (xpp.name == "Table") veriIndex += 1

                    // Cleared at every end tag, so whitespace between one field's end and the next
                    // tag is not stored.
                    content = ""
                }
                XmlPullParser.TEXT -> {
                    if (!content.isEmpty())
                    {
                        //1- baslikSorguList içinde content ile eşleşen başlıklardan ara listeyi oluşturuyoruz.
                        val filterList = ArrayList<String>()
                        for(value in baslikSorguList)
                        {
                            if (content == value) filterList.add(value)
                        }

                        //2- oluşturduğumuz ara listedeki elemanlara göre içeriğini
                        // alıyoruz ve datasetimize kaydediyoruz.
                        for(value in filterList)
                        {
                            // A name listed twice in baslikSorguList repeats here and stores the
                            // same value again, with no further effect.
                            dataSet.get(veriIndex).veriler.put(value, xpp.text)
                        }

                    }

                }
            }

            value = xpp.next()
        } //while
    }

    // Empties the header and table views, the column lists and both row lists, stops the progress
    // display and closes fqr; lblList, maxWidth and kolonTipList keep their contents. View removal
    // is posted to the UI thread, while the lists are cleared at once.
    fun Clear(): Unit
    {
        this.btnBtGridSag.setVisibility(View.INVISIBLE)
        this.btnBtGridSol.setVisibility(View.INVISIBLE)

        when(context)
        {
            is BtAltForm -> (context as BtAltForm).ProgressStop()
            else -> this.pbBtGrid.setVisibility(View.INVISIBLE)
        }

        (context as Activity).runOnUiThread()
        {
            llHeader.removeAllViews()
            this.tlBtGrid.removeAllViews()
        }

        this.baslikSorguList.clear()
        this.baslikTextList.clear()
        this.baslikAktifList.clear()

        this.dataSet2.clear()
        this.dataSet.clear()

        this.fqr.Close()
    }

    fun getRowByIndex(index: Int): HashMap<String, String>?
    {
        // Returns the row's live map, so edits to it change the row held in dataSet2. An index at
        // or past RecordCount gives null, while a negative index makes the ArrayList throw.
        if(index < RecordCount()) return this.dataSet2[index].veriler
        return null
    }

    // Recolours every label in lblList whose tag equals the Int row; labels without a tag never
    // match.
    fun SetRowColorRed(row: Int): Unit
    {
        for(lbl in this.lblList)
        {
            if(lbl.tag == row)
            {
                lbl.setBackgroundResource(R.drawable.grid_column_dizayn_red)
                lbl.setTextColor(Color.WHITE)
            }
        }
    }

    // Restores striping: with btDrawSingleRow, odd rows such as row 3 get grid_colum_dizayn2 and
    // even rows such as row 4 get grid_column_dizayn3; without it, every row gets the latter.
    fun SetRowColorDef(row: Int): Unit
    {
        for(lbl in this.lblList)
        {
            if(lbl.tag == row)
            {
                if(row % 2 != 0 && this.btDrawSingleRow) lbl.setBackgroundResource(R.drawable.grid_colum_dizayn2)
                else lbl.setBackgroundResource(R.drawable.grid_column_dizayn3)
                lbl.setTextColor(Color.BLACK)
            }
        }
    }

    // Updates the first label in lblList whose tag is row and whose btName is column. For columns
    // present in kolonTipList, numeric types are rounded to two decimals HALF_UP and formatted by
    // BtFloatToStrOnd ("12.345" becomes 12.35), with a result of "0,00" shown blank. Dates keep
    // only the part before 'T' and pass it to TarihDuzenle, and any other type, including the
    // default "string", is shown as given. Columns missing from kolonTipList get the text
    // unformatted.
    fun setColumnValue(row: Int, column: String, text: String, type: String = "string"): Unit
    {
        for(lbl in this.lblList)
        {
            if(lbl.tag != row || lbl.btName != column) continue

            if(this.kolonTipList.veriler.get(column) != null)
            {
                when
                {
                    StringArama(type, "int") || StringArama(type, "Double") || StringArama(type, "Decimal") || StringArama(type, "Float") ->
                    {
                        if(text.isEmpty()) lbl.setText("")
                        else
                        {
                            val aa = BigDecimal(text).setScale(2, RoundingMode.HALF_UP)
                            if(BtFloatToStrOnd(aa.toPlainString()) == "0,00") lbl.setText("")
                            else lbl.setText(BtFloatToStrOnd(aa.toPlainString()))
                        }
                        lbl.setGravity(Gravity.RIGHT)
                    }
                    StringArama(type, "Date") ->
                    {
                        if(text.isEmpty()) lbl.setText("")
                        else
                        {
                            val tarih = BtDelimitter(text, 'T')
                            lbl.setText(TarihDuzenle(tarih[0]))
                            lbl.setGravity(Gravity.LEFT)
                        }
                    }
                    else ->
                    {
                        if(text.isEmpty()) lbl.setText("")
                        else
                        {
                            lbl.setText(text)
                            lbl.setGravity(Gravity.LEFT)
                        }
                    }
                }
            }
            else lbl.setText(text)

            // btFullText keeps the formatted text before it is shortened to 13 characters when
            // gridColumns is off, so the full value stays available.
            lbl.btFullText = lbl.text.toString()
            this.lblList.add(lbl)

            if(!this.gridColumns) lbl.setText(StringKisalt(lbl.text.toString(), 13))
            break
        }
    }

    // Returns the first dataSet2 index whose field value equals str exactly, or -1 when none does;
    // rows that lack the field never match.
    fun getRowIndex(str: String, field: String): Int
    {
        return (0..this.dataSet2.size - 1).firstOrNull { this.dataSet2[it].veriler.get(field) == str } ?: -1
    }

    // Writes the row count followed by the Kayit string into lblKayitAdet; for zero rows it also
    // makes lblKayitBulunamadi visible. appContext must be non-null when this runs.
    fun KayitAdetDoldur(): Unit
    {
        if(this.lblKayitAdet != null)
        {
            if(this.dataSet2.size == 0)
            {
                this.lblKayitAdet!!.setText("0 " + appContext!!.getString(R.string.Kayit))
                val lblKayitBulunamadi = this.findViewById<BtLabel>(R.id.lblKayitBulunamadi)
                lblKayitBulunamadi.visibility = View.VISIBLE
            }
            else
            {
                this.lblKayitAdet!!.setText("${RecordCount()} ${appContext!!.getString(R.string.Kayit)}")
            }
        }
    }

    // Sets the panel directly and stores its id as well; getFocusControl returns whichever panel
    // was set last, here or in onAttachedToWindow.
    fun setControlPanel(controlPanel: View): Unit
    {
        this.btControlPanel = controlPanel
        this.btControlPanelRef = controlPanel.id
    }

    fun getFocusControl(): View?
    {
        return this.btControlPanel
    }

}
