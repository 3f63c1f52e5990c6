/*
 * Shows a list of BtCheck items built from a '|'-separated item string, or from the rows of a
 * web-service query, and turns the checked items into one delimited string. The constructors read
 * the layout attributes into the bt fields. onFinishInflate then splits btItems and btExItems into
 * itemListe and exItemListe and calls Open. Open either builds one BtCheck per item in llBtListBox
 * or runs a BtQuery on a worker thread and feeds the rows back through setItems on the UI thread.
 * BtDataText, BtAllExData and the selection methods read btCheckList by position, with exItemListe
 * as a list that runs parallel to it by index.
 */
package com.obvatia.BitekTools

import android.app.AlertDialog
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.TypeOfData
import com.obvatia.bitekmobil.XdenSonra
import com.obvatia.bitekmobil.XeKadar
import com.obvatia.bitekmobil.toArrayList
import com.obvatia.bitekmobil.fieldCount

class BtListBox : LinearLayout
{
    // Holds extra values that run parallel to the checks by index. BtDataText with tdExItemData
    // and BtAllExData read exItemListe[i] for check i, so this list must be at least as long as
    // btCheckList.
    private  var exItemListe: ArrayList<String> = ArrayList()
    var btCancellIsNull = false
    var btDizaynType = 0
    var btInQuotes = false
    var btInParantez = false
    private lateinit var llBtListBox :  LinearLayout
    // Holds the checks in the same order as itemListe, so a check's position is the index used by
    // the selection and data methods.
    private  var btCheckList = ArrayList<BtCheck>()
    private lateinit var btnTumunuSec : Button
    private lateinit var btnSecimiKaldir : Button
    var focusLabel : BtLabel? = null
    var vbs = false
    var lookupBt : BitekBt? = null
    var btUseWebServis = false

    // The setter calls Setup each time a new value is stored, including when init reads the
    // attribute.
    var btTypeOfData : Int  = TypeOfData.tdAll.fieldType
        get()
        {
            return field
        }
        set(value)
        {
            field = value
            Setup()
        }

     private var btItems :  String = ""

     var btSeperator  = ""  // Secim Yapıldıgında Arasinda koyulacak yer
     var btFieldName =  ""
     var btSQL = ""  // Web servis kullanıldığında bu sql ile gelen sonuç items olarak yüklenir
     var btChar = ""
     var btTag = -1

     var btVisible = true
        set(value) {
            field = value
            VisibleChange()
        }

     var btCaption = ""
     var btName = ""
     var vbsScript =  ArrayList<String>()
     var vbsEvent =  ArrayList<String>()

    private var itemListe: ArrayList<String> = ArrayList()
    private var btExItems: String = ""


     // Stores the new '|'-separated string and rebuilds both lists and all checks through
     // onFinishInflate, so any earlier selection is lost.
     fun setItems(items : String)
    {
        btItems = items
        onFinishInflate ()
    }

     constructor(context: Context) : super(context)
    {
        init(context, null, 0)
    }

     constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int)
    {
       View.inflate(context, com.obvatia.bitekmobil.R.layout.btlistbox, this)

       // Attributes not given in the layout fall back to the defaults passed here: empty strings,
       // a tag of -1, false flags and visible.
       val a = context.obtainStyledAttributes(attrs, R.styleable.BtListBox, defStyle, 0)

       try {
           btFieldName = a.getString(R.styleable.BtListBox_BtFieldName) ?: ""
           btItems = a.getString(R.styleable.BtListBox_BtItems) ?: ""
           btSQL = a.getString(R.styleable.BtListBox_BtSQL) ?: ""
           val exItems = a.getString(R.styleable.BtListBox_BtExItems)
           if (exItems != null) {
               btExItems = exItems
               exItemListe.clear()
               for (str in BtDelimitter(btExItems, '|')) {
                   exItemListe.add(str)
               }
           } else {
               btExItems = ""
           }
           
           btChar = a.getString(R.styleable.BtListBox_BtChar) ?: ""
           btSeperator = a.getString(R.styleable.BtListBox_BtSeperator) ?: ""
           btName = a.getString(R.styleable.BtListBox_btName)   ?: ""
           btTypeOfData = a.getInteger(R.styleable.BtListBox_BtTypeOfData, 1)
           btTag = a.getInteger(R.styleable.BtListBox_BtTag, -1)
           btCancellIsNull = a.getBoolean(R.styleable.BtListBox_BtCancellIsNull, false)
           btInParantez = a.getBoolean(R.styleable.BtListBox_BtInParantez, false)
           btInQuotes = a.getBoolean(R.styleable.BtListBox_BtInQuotes, false)
           btUseWebServis = a.getBoolean(R.styleable.BtListBox_BtUseWebServis, false)
           // Assigning btVisible runs VisibleChange during construction, before onFinishInflate
           // has created any checks.
           btVisible = a.getBoolean(R.styleable.BtListBox_BtVisible, true)
           Setup()
       }
       catch (ex : Exception)
       {
           println("HATA")
       }
       finally {
           a.recycle()
       }
    }

    //region " VisibleChange "
    fun VisibleChange()
    {
        // Hides with INVISIBLE rather than GONE, so the box keeps its space in the layout. A
        // linked focusLabel is shown or hidden along with it.
        if (btVisible)
        {
            visibility = View.VISIBLE
            if (focusLabel != null)
                focusLabel!!.visibility= View.VISIBLE
            Setup()
        }
        else
        {
            visibility = View.INVISIBLE
            if (focusLabel != null)
                focusLabel!!.visibility= View.INVISIBLE
        }
    }
    //endregion

    //region " Setup "
    private fun Setup()
    {
    }
    //endregion

    //region " onFinisInflater "
    override fun onFinishInflate() {
        // Runs once after inflation, and again every time setItems or setExItems is called. The
        // lists are rebuilt only from the stored strings, so entries added through InsertItem are
        // dropped here.
        super.onFinishInflate()

        itemListe.clear()
        exItemListe.clear()
        btCheckList.clear()
        if (btItems.length > 0) {
            itemListe = btItems.toArrayList('|')
        }

        if (btExItems.length > 0) {
            exItemListe = btExItems.toArrayList('|')
        }
        // These views come from the layout inflated in init. Open uses them, so Open must not run
        // before this point.
        llBtListBox = findViewById(com.obvatia.bitekmobil.R.id.llBtListBox)
        btnSecimiKaldir = findViewById(com.obvatia.bitekmobil.R.id.btnSecimKaldir)
        btnTumunuSec = findViewById(com.obvatia.bitekmobil.R.id.btnTumuSec)

        Open()

    }
    //endregion


    //region " Open "
    fun Open ()
    {

        // With the web service on, nothing is drawn yet. The query runs off the UI thread, and its
        // result comes back later through setItems.
        if(btUseWebServis){
            Thread {

                var btQuery = BtQuery(context = this.context)
                btQuery.SQL.text = btSQL
                btQuery.btUseWebServis=true
                btQuery.Open()
                // Açma işleminin servischeck kontrolü
                while (btQuery.serviceCheck == false) {
                    // Polls every 50 ms until the query reports its service check. If the flag
                    // never turns true, this thread keeps waiting.
                    Thread.sleep(50) // Bekle
                }

                if (btQuery.Found()) {
                    // Tek Field Varsa
                    if (btQuery.fieldCount == 1) {
                        var sString: String = ""
                        for (i in 0 until btQuery.RecordCount()) {
                            // Trims whole numbers: "12.00000000" splits into two pieces with a
                            // second piece of "00000000", so it is written as "12". "12.5" and
                            // "12" are kept as they are.
                            if (BtDelimitter(btQuery.getFieldByIndex(0), '.').size == 2) {
                                if (BtDelimitter(btQuery.getFieldByIndex(0), '.')[1] == "00000000") {
                                    sString += btQuery.getFieldByIndex(0).toBigDecimal().toBigInteger()
                                        .toString() + "|"
                                } else {
                                    sString += btQuery.getFieldByIndex(0) + "|"
                                }
                            } else {
                                sString += btQuery.getFieldByIndex(0) + "|"
                            }

                            btQuery.Next()
                        }
                        // The items are plain values here, and BtDataText passes each caption and
                        // "=" to XeKadar.
                        btTypeOfData = TypeOfData.tdToChar.fieldType
                        btChar = "="
                        // Drops the trailing "|" before the string is split into items. The
                        // checks are rebuilt on the UI thread.
                        post {
                            // Turns the flag off so that the Open run by setItems builds the
                            // checks instead of starting another query, then turns it back on for
                            // later calls.
                            btUseWebServis = false
                            setItems(GetString(sString, 0, sString.length - 1))
                            btUseWebServis = true
                        }
                    } else // Çoklu Field Varsa
                    {

                        // With two or more fields, only the first two are used. Each row becomes
                        // "first=second|", so the captions look like "5=Name", and XeKadar with
                        // "=" gives BtDataText the part tied to the first field.
                        var sString: String = ""
                        for (i in 0 until btQuery.RecordCount()) {
                            btQuery.Write(i)
                            if (BtDelimitter(btQuery.getFieldByIndex(0), '.').size == 2) {
                                if (BtDelimitter(btQuery.getFieldByIndex(0), '.')[1] == "00000000") {
                                    sString += btQuery.getFieldByIndex(0).toBigDecimal().toBigInteger()
                                        .toString() + "="
                                } else {
                                    sString += btQuery.getFieldByIndex(0) + "="
                                }
                            } else {
                                sString += btQuery.getFieldByIndex(0) + "="
                            }


                            if (BtDelimitter(btQuery.getFieldByIndex(1), '.').size == 2) {
                                if (BtDelimitter(btQuery.getFieldByIndex(1), '.')[1] == "00000000") {
                                    sString += btQuery.getFieldByIndex(1).toBigDecimal().toBigInteger()
                                        .toString() + "|"
                                } else {
                                    sString += btQuery.getFieldByIndex(1) + "|"
                                }
                            } else {
                                sString += btQuery.getFieldByIndex(1) + "|"
                            }
                            btQuery.Next()
                        }

                        btTypeOfData = TypeOfData.tdToChar.fieldType
                        btChar = "="
                        post {
                            btUseWebServis = false
                            setItems(GetString(sString, 0, sString.length - 1))
                            btUseWebServis = true
                        }
                    }
                }
            }.start()
        }
        else {
            // Removes the views of the previous build, so that calling this again does not
            // duplicate the checks.
            if (llBtListBox.childCount > 0) {
                llBtListBox.removeAllViews()
            }
            if (itemListe.size > 0) {
                for (str: String in itemListe) {
                    var btCheck = BtCheck(context)
                    btCheck.btCaptionUnChecked = str
                    btCheck.btCaptionChecked = str
                    btCheck.inListBox = true

                    // A long press opens a bottom-centred option dialog. The first option calls
                    // SelectAll, the second calls unSelectAll, and the third only closes the
                    // dialog. Returning true consumes the long click.
                    btCheck.setOnLongClickListener { view ->
                        val SecimSecenekleri =
                            arrayOf<CharSequence>("Tümünü Seç", "Seçimi Kaldır", "Vazgeç")

                        val builder = AlertDialog.Builder(this.context)

                        builder.setItems(SecimSecenekleri) { dialogInterface, which ->
                            val selected = SecimSecenekleri[which]

                            when (selected) {
                                "Tümünü Seç" -> SelectAll()
                                "Seçimi Kaldır" -> unSelectAll()
                            }
                        }

                        val dialoger = builder.create() // obtain the dialoger

                        // Places the dialog in the bottom of the screen
                        dialoger.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        val window = dialoger.window
                        val wlp = window!!.attributes
                        wlp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                        dialoger.show()
                        return@setOnLongClickListener true
                    }



                    // These button handlers are set inside the item loop, so they are only
                    // attached when there is at least one item. Setting them again for each item
                    // replaces the same handler.
                    btnTumunuSec.setOnClickListener {
                        SelectAll()
                    }

                    btnSecimiKaldir.setOnClickListener {
                        unSelectAll()
                    }

                    llBtListBox.addView(btCheck)

                    btCheckList.add(btCheck)
                }
            }

        }

    }
    //endregion

   //region " DispatchDraw "
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        // Reapplies the background drawable on every draw pass while the box is visible.
        if (btVisible == true)
        {
            setBackgroundResource(com.obvatia.bitekmobil.R.drawable.btlistbox_dizayn)
        }

    }
   //endregion

    //region  " BtDataText "

    fun BtDataText(): String
    {
        var s = ""

        // For each checked item, adds the separator (from the second item on), the optional quote
        // and parenthesis, the value chosen by btTypeOfData, then the closing marks. A type that
        // matches no branch adds only the wrappers.
        for (i in 0 until btCheckList.size)
        {
            val btCheck = btCheckList[i]
            if (btCheck.isChecked )
            {
                if (s.length > 0)
                {
                    s +=  btSeperator
                }

                if (btInQuotes == true)
                {
                    s += "'"
                }

                if (btInParantez == true)
                {
                    s += "("
                }


                when (btTypeOfData)
                {
                    TypeOfData.tdAfterChar.fieldType -> s +=  XdenSonra(btCheckList[i].btCaptionChecked,btChar)
                    TypeOfData.tdAll.fieldType -> s += btCheckList[i].btCaptionChecked
                    // Throws if exItemListe is shorter than the check list.
                    TypeOfData.tdExItemData.fieldType -> s += exItemListe[i]
                    // tdItemIndex gives the zero-based position, and tdPlusItemIndex gives that
                    // position plus one.
                    TypeOfData.tdItemIndex.fieldType -> s += i.toString()
                    TypeOfData.tdPlusItemIndex.fieldType -> s += (i+1).toString()
                    TypeOfData.tdToChar.fieldType -> s += XeKadar(btCheckList[i].btCaptionChecked,btChar)
                }

                if (btInParantez == true)
                {
                    s += ")"
                }


                if (btInQuotes == true)
                {
                    s += "'"
                }

            }
        }

        // Quotes are applied either per item or around the whole result. With captions "A" and "B"
        // checked, type tdAll and separator ",", the result is "'A,B'" when btInQuotes is false,
        // and "'A','B'" when it is true. When nothing is checked, the result is "".
        if (s.length > 0)
        {
            if (btInQuotes == true)
            {
                return  s
            }
            else
            {
                return "'" + s + "'"
            }
        }

       return ""
    }
    //endregion

    //region " AllExData "

    fun BtAllExData(): String {


        var s = ""

        // Walks every check whether or not it is checked, taking the ex value by index. The whole
        // result is always wrapped in one pair of quotes, so an empty list gives "''".
        for (i in 0 until btCheckList.size) {


            if (s.length > 0) {
                s += btSeperator
            }

            if (btInParantez == true) {
                s += "("
            }

            s += exItemListe[i]


            if (btInParantez == true) {
                s += ")"
            }
        }

        return "'" + s + "'"
    }

    //endregion

    fun setExItems (str : String)
    {
        var s = str
        btExItems = s
        onFinishInflate ()
    }

    // Goes through the btTypeOfData setter, so Setup runs as well.
    fun setBtTypeOfData(type: TypeOfData)
    {
        btTypeOfData = type.fieldType
    }


    // Checks exactly the listed positions and unchecks all the others. Indexes are compared as
    // text against each position, so "0,2" checks items 0 and 2, and any index past the end is
    // ignored.
    fun SetSelectionIndex(indexes: String,seperator: Char = ',')
    {
        var IndexList = BtDelimitter(indexes, seperator)
        for (i in 0 until btCheckList.size)
        {
            val Check = btCheckList[i]
            Check.isChecked = false
            if (IndexList.contains(i.toString()))
            {
                Check.isChecked = true
            }
        }
    }

    //region " GetSelectionIndexList "

    fun GetSelectionIndexList(seperator: Char = ','): String
    {
        // With items 0 and 2 checked, this builds "0,2," and then cuts the final separator to
        // return "0,2". When nothing is checked, it returns "".
        var result = ""
        for (i in 0 until btCheckList.size)
        {
            val Check = btCheckList[i]
            if (Check.isChecked == true)
            {
                result += "" +  i  + seperator
            }
        }

        if (result.length > 0)
        {
            result = GetString(result, 0, result.length - 1)
        }

        return result
    }
    //endregion

    //region " InsertItems "
    fun InsertItem(item : String, exItem : String? = null)
    {
        // Only changes the list; no check is created until Open runs again. A later setItems or
        // setExItems rebuilds the lists from the stored strings and drops this entry.
        itemListe.add(item)
        if (exItem != null)
        {
            InsertExITem(exItem)
        }
    }
    //endregion


    //region " AddExItem "
    fun InsertExITem(item: String): Boolean {
        return exItemListe.add(item)
    }
    //endregion

    //region" SelectAll("
    fun SelectAll(select: Boolean = true) {
        // Calls setSelect on every check with the same value. unSelectAll reuses it by passing
        // false.
        var i: Int
        val varCheckList = this.btCheckList
        var btCheck: BtCheck
        i = 0
        while (i < varCheckList.size) {
            btCheck = varCheckList.get(i)
            btCheck.setSelect(select)
            i++
        }
    }
    //endregion

    //region " unSelectAll "
    fun unSelectAll() {
        SelectAll(false)
    }
    //endregion

    fun Items () : ArrayList<String>
    {
        // Returns the live list rather than a copy, so changes made through it affect later calls
        // to Open.
        return itemListe
    }

    fun ExItems () : ArrayList<String>
    {
        return exItemListe
    }


}
