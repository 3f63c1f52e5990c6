/*
 * Shows a drop-down style text field that opens a list of string items in a dialog and reports the
 * chosen one in several forms. Items come from layout attributes, from setItems and InsertItem, or
 * from Open, which runs btSQL through BtQuery and packs the rows into one '|'-separated string.
 * Gaining focus or a tap builds a ListView dialog over itemListe. Picking an entry updates
 * selectedItemPosition and the text, then moves focus to the next field of an enclosing BtPanel.
 * BtDataText and the GetAs methods read the selection back according to btTypeOfData and
 * btTypeOfField. The scripts in vbsEvent and vbsScript and an optional BtComboBoxEventListener are
 * notified on enter, exit, set-data and change.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import com.obvatia.bitekmobil.BtComboBoxEventListener
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.FieldType
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.TypeOfData
import com.obvatia.bitekmobil.Trnk
import com.obvatia.bitekmobil.XdenSonra
import com.obvatia.bitekmobil.XeKadar
import com.obvatia.bitekmobil.interpreter
import com.obvatia.bitekmobil.toArrayList

/**
 * Extends EditText so the shown text is the selected item. The context must be an Activity,
 * because dialogs, runOnUiThread and the layout inflater are all reached by casting it.
 */
class BtComboBox : EditText {
    /**
     * Mirrors the last value passed to onFocusChanged. The list dialog opens only while this is
     * true, so a dialog queued by the focus thread is skipped if focus has already left.
     */
    var isFocus = false
    /**
     * Optional callback receiver; every notification site checks it for null first, so leaving it
     * unset is allowed.
     */
    private var mListener: BtComboBoxEventListener? = null

    fun setBtComboBoxEventListener(eventListener: BtComboBoxEventListener) {
        mListener = eventListener
    }

    fun getBtComboBoxEventListener(): BtComboBoxEventListener? {
        return mListener
    }

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    /**
     * Read from layout attributes in init. When btCanWrite is false the field takes no typing: its
     * input type is TYPE_NULL and the keyboard is hidden on focus. btBosSatir makes Open put a '|'
     * before the rows it loads, and btUseWebServis moves Open onto a worker thread.
     */
    var btCancellIsNull = false
    var btUseWebServis = false
    var btCanWrite = false
    var btBosSatir = true
    var btDefaultValue = ""

    /**
     * Reads every styled attribute, applies BtExItems and BtItems through their setters, then runs
     * Setup once. The attribute array is recycled in finally whether or not parsing throws.
     */
    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        val attrArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.BtComboBox,
                defStyle, 0)
        try {
            val typeOfField = attrArray.getInteger(R.styleable.BtComboBox_BtTypeOfField, 0)
            btTypeOfField = typeOfField

            btFieldName = if (attrArray.getString(R.styleable.BtComboBox_BtFieldName) != null) attrArray.getString(R.styleable.BtComboBox_BtFieldName) else ""
            btChar = if (attrArray.getString(R.styleable.BtComboBox_BtChar) != null) attrArray.getString(R.styleable.BtComboBox_BtChar) else ""
            btSQL = if (attrArray.getString(R.styleable.BtComboBox_BtSQL) != null) attrArray.getString(R.styleable.BtComboBox_BtSQL) else ""

            // BtExItems is applied before BtItems. setExItems raises no events. setItems runs the
            // set-data hooks, but at construction vbs is false and no listener is set, so nothing
            // is notified.
            if (attrArray.getString(R.styleable.BtComboBox_BtExItems) != null) {
                btExItems = attrArray.getString(R.styleable.BtComboBox_BtExItems)
                setExItems(btExItems)
            }
            else btExItems = ""

            if (attrArray.getString(R.styleable.BtComboBox_BtItems) != null) {
                btItems = attrArray.getString(R.styleable.BtComboBox_BtItems)
                setItems(btItems)
            }
            else btItems = ""

            btName = if (attrArray.getString(R.styleable.BtComboBox_btName) != null) attrArray.getString(R.styleable.BtComboBox_btName) else ""

            btTypeOfData = attrArray.getInteger(R.styleable.BtComboBox_BtTypeOfData, 1)

            btTag = attrArray.getInteger(R.styleable.BtComboBox_BtTag,-1)

            btDizaynType = attrArray.getInteger(R.styleable.BtComboBox_BtDizaynType, 0)

            btCancellIsNull = attrArray.getBoolean(R.styleable.BtComboBox_BtCancellIsNull, false)

            btUseWebServis = attrArray.getBoolean(R.styleable.BtComboBox_BtUseWebServis, false)

            btCanWrite = attrArray.getBoolean(R.styleable.BtComboBox_BtCanWrite, false)

            btBosSatir = attrArray.getBoolean(R.styleable.BtComboBox_BtBosSatir, true)


            btDefaultValue = if (attrArray.getString(R.styleable.BtEdit_BtDefaultValue) != null) attrArray.getString(R.styleable.BtEdit_BtDefaultValue) else ""

            // canSetup is held false while btVisible is assigned, so the setter's VisibleChange
            // does not run Setup before the remaining attributes are read. It is set true
            // afterwards so later visibility changes can rerun Setup.
            canSetup = false
            btVisible = attrArray.getBoolean(R.styleable.BtComboBox_BtVisible, true)
            canSetup = true

            // When typing is not allowed the keyboard gives no input, and only the list dialog can
            // change the text.
            if(!btCanWrite){
                setInputType(InputType.TYPE_NULL)
            }



            // Setup runs after btSQL has been read, so a non-empty BtSQL attribute loads items
            // through Open at construction time.
            Setup()
        } catch (e: Exception) {
        } finally {
            attrArray.recycle()
        }

        // The background depends on btDizaynType: 1 picks the btcombobox_dizayn drawable, while 0
        // and any other value pick btcombobox2_dizayn. onFocusChanged swaps in the variants ending
        // in 2 while the field is focused.
        when (btDizaynType) {
            0 -> setBackgroundResource(R.drawable.btcombobox2_dizayn)
            1 -> setBackgroundResource(R.drawable.btcombobox_dizayn)
            else -> setBackgroundResource(R.drawable.btcombobox2_dizayn)
        }
    }

    /**
     * Parallel lists: the script for an event name sits at the same index in vbsScript, so
     * vbsScript must be at least as long as the index of any event that is looked up. Only the
     * first matching entry is used, and an empty script still ends the search.
     */
    var vbsEvent: ArrayList<String> = ArrayList<String>()
    var vbsScript: ArrayList<String> = ArrayList<String>()

    private var adapter: BtComboBoxAdapter? = null

    /**
     * Scripts run through interpreter only when this is true and vbsScript is not empty.
     */
    var vbs = false

    var btDizaynType = 0

    private var canSetup = false

    var btTypeOfField = FieldType.taString.fieldType

    var btFieldName: String = ""

    /**
     * Index into itemListe of the current selection, also used to index exItemListe for the
     * ex-data reads. setItems resets it to 0.
     */
    var selectedItemPosition= 0

    /**
     * Rebuilt from itemListe each time the list dialog is created, then handed to
     * BtComboBoxAdapter.
     */
    private var raporVeriler = java.util.ArrayList<BtComboBoxData>()

    /**
     * The shown entries. setItems replaces them, InsertItem appends to them, and Items() returns
     * this same list object.
     */
    var itemListe: ArrayList<String> = ArrayList<String>()
        private set

    private var btItems: String = ""//|bbvbnm|sdfdsf|4654545|

    /**
     * Companion values aligned by index with itemListe. They are read by BtExDataText, by the
     * tdExItemData mode and by ex-data lookups in SetSelection.
     */
    private var exItemListe: ArrayList<String> = ArrayList<String>()

    private var btExItems: String = ""//|1|2|3|4|5|6|

    /**
     * Chooses how BtDataText converts the selection. Open switches it to tdToChar when its query
     * returns more than one field.
     */
    var btTypeOfData = TypeOfData.tdAll.fieldType

    var btSQL: String = ""

    var btChar: String = ""

    var btCaption = ""
    var btTag = -1

    var lookupBt: BitekBt? = null

    /**
     * Loads items from btSQL. With btUseWebServis the query runs on a new thread that polls
     * serviceCheck every 50 ms, then applies the results through runOnUiThread. Otherwise it runs
     * on the calling thread and clears both item lists first. One-field results become 'value|'
     * entries. Two-field results become 'first=second|' entries, with btChar set to '=' and
     * tdToChar, so BtDataText and SetSelection go through XeKadar with '='.
     */
    fun Open(){
        if(btUseWebServis){
            Thread{
                val query = BtQuery()
                query.SQL.text = btSQL
                query.btUseWebServis = true
                query.Open()
                while (!query.serviceCheck)
                    Thread.sleep(50)
                if(query.Found()){
                    var satir = ""
                    // With btBosSatir, a '|' is placed before the first row's value.
                    if(btBosSatir)
                        satir = "|"
                    // Values with an all-zero fraction are shown as whole numbers
                    if(query.getFieldCount()==1){
                        for( i in 0..query.RecordCount()-1){
                            if(BtDelimitter(query.getFieldByIndex(0),'.').size == 2 ){
                                if(BtDelimitter(query.getFieldByIndex(0),'.')[1] != "00000000")
                                    satir+= query.getFieldByIndex(0) + "|"
                                else
                                    satir+= query.getFieldByIndex(0).toDouble().toLong().toString() + "|"
                            }
                            else{
                                satir+= query.getFieldByIndex(0) + "|"
                            }
                            query.Next()
                        }
                        (context as Activity).runOnUiThread {
                            btChar = "="
                            setItems(GetString(satir,0,satir.length-1))
                        }
                    }
                    else {
                        // Each row yields 'a=b|' from fields 0 and 1, and both fields follow the
                        // same fraction rule; fields "5.00000000" and "Red" give "5=Red|".
                        for (i in 0..query.RecordCount() - 1) {
                            if(BtDelimitter(query.getFieldByIndex(0),'.').size == 2 )
                                if(BtDelimitter(query.getFieldByIndex(0),'.')[1] != "00000000")
                                    satir += query.getFieldByIndex(0) + "="
                                else
                                    satir += query.getFieldByIndex(0).toDouble().toLong().toString()+"="
                            else
                                satir += query.getFieldByIndex(0) + "="

                            if(BtDelimitter(query.getFieldByIndex(1),'.').size == 2 )
                                if(BtDelimitter(query.getFieldByIndex(1),'.')[1] != "00000000")
                                    satir += query.getFieldByIndex(1)+ "|"
                                else
                                    satir += query.getFieldByIndex(1).toDouble().toLong().toString() + "|"
                            else
                                satir += query.getFieldByIndex(1) + "|"

                            query.Next()
                        }
                        (context as Activity).runOnUiThread {
                            btTypeOfData = TypeOfData.tdToChar.fieldType
                            btChar = "="
                            setItems(GetString(satir,0,satir.length-1))
                        }
                    }
                }
                else{
                    (context as Activity).runOnUiThread {
                        ClearItems()
                        setExItems("")
                    }
                }
            }.start()
        }
        else{
            // Synchronous path: both lists are emptied before querying, so the result replaces any
            // earlier items even when nothing is found.
            ClearItems()
            ClearExItems()
            val query = BtQuery()
            query.SQL.text = btSQL
            query.Open()

            if(query.Found()){
                var satir = ""
                if(btBosSatir)
                    satir = "|"
                if(query.getFieldCount()==1){
                    for( i in 0..query.RecordCount()-1){
                        if(BtDelimitter(query.getFieldByIndex(0),'.').size == 2 ){
                            if(BtDelimitter(query.getFieldByIndex(0),'.')[1] != "00000000")
                                satir+= query.getFieldByIndex(0) + "|"
                            else
                                satir+= query.getFieldByIndex(0).toDouble().toLong().toString() + "|"
                        }
                        else{
                            satir+= query.getFieldByIndex(0) + "|"
                        }
                        query.Next()
                    }
                    btChar = "="
                    setItems(GetString(satir,0,satir.length-1))
                }
                else {
                    for (i in 0..query.RecordCount() - 1) {
                        if(BtDelimitter(query.getFieldByIndex(0),'.').size == 2 )
                            if(BtDelimitter(query.getFieldByIndex(0),'.')[1] != "00000000")
                                satir += query.getFieldByIndex(0) + "="
                            else
                                satir += query.getFieldByIndex(0).toDouble().toLong().toString()+"="
                        else
                            satir += query.getFieldByIndex(0) + "="

                        if(BtDelimitter(query.getFieldByIndex(1),'.').size == 2 )
                            if(BtDelimitter(query.getFieldByIndex(1),'.')[1] != "00000000")
                                satir += query.getFieldByIndex(1)+ "|"
                            else
                                satir += query.getFieldByIndex(1).toDouble().toLong().toString() + "|"
                        else
                            satir += query.getFieldByIndex(1) + "|"

                        query.Next()
                    }
                    btTypeOfData = TypeOfData.tdToChar.fieldType
                    btChar = "="
                    setItems(GetString(satir,0,satir.length-1))
                }
            }
            else{
                // No rows found: with btBosSatir a single space is passed instead of an empty
                // string, so the lists are split from a non-empty value rather than left empty.
                setItems(if (btBosSatir) " " else "")
                setExItems(if (btBosSatir) " " else "")
            }
        }
    }

    /**
     * Registers the long-click, click and focus listeners and loads items from SQL, but only while
     * btVisible is true. After init, VisibleChange calls it again on each switch to visible, which
     * replaces the listeners and reruns Open.
     */
    private fun Setup(){
        if(btVisible){
            setOnLongClickListener {
                // A long press on non-empty text offers copy, share and cancel in a dialog placed
                // bottom-centre. The third entry matches no branch and only closes the dialog.
                // Returning true consumes the long click, so no click follows it.
                if (text.toString().isNotEmpty()) {
                    val items = arrayOf<CharSequence>(context.getString(R.string.Kopyala), context.getString(R.string.Paylas2), context.getString(R.string.Vazgec))

                    val builder = AlertDialog.Builder(context)
                    builder.setTitle(text.toString())
                    builder.setItems(items) { dialog, item ->
                        when (item) {
                            0 -> {
                                try {
                                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    val clip = ClipData.newPlainText(text.toString(), text.toString())
                                    clipboard.setPrimaryClip(clip)
                                    Toast.makeText(context, text.toString() + " " + context.getString(R.string.Kopyalandi), Toast.LENGTH_LONG).show()
                                } catch (ex: Exception) {
                                }
                            }
                            // Share sends the text as plain text through a system chooser.
                            1 -> {
                                val yazi = text.toString()
                                val sendIntent = Intent()
                                sendIntent.action = Intent.ACTION_SEND
                                sendIntent.type = "text/plain"
                                sendIntent.putExtra(Intent.EXTRA_TEXT, yazi)
                                context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.Paylas2)))
                            }
                        }
                    }
                    val mAlert = builder.create()
                    mAlert.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    val mAlertWindow = mAlert.window!!
                    val wmlp = mAlertWindow.attributes
                    wmlp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    mAlert.show()
                }
                true
            }

            // A tap opens the list only while the view has focus and has items. It builds the same
            // dialog as onFocusChanged, so tapping a field that already has focus opens the list
            // again.
            setOnClickListener {
                if (itemListe.isNotEmpty() && isFocus) {
                    val builder = AlertDialog.Builder(context)
                    val inflater = (context as Activity).layoutInflater
                    val dialogView = inflater.inflate(R.layout.btcombobox, null)
                    raporVeriler.clear()
                    for (i in itemListe.indices) {
                        raporVeriler.add(BtComboBoxData(itemListe[i]))
                    }
                    adapter = BtComboBoxAdapter(context as Activity, raporVeriler)
                    val lv = dialogView.findViewById<ListView>(R.id.lvBtComboBox)
                    lv.adapter = adapter


                    val dialog = builder.create()
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setView(dialogView)

                    val lvBtComboBox = dialogView.findViewById<ListView>(R.id.lvBtComboBox)
                    // OnAfterChange runs on every pick, even when the same item is chosen again.
                    // The text is updated and BtAfterChange is called only when the index differs.
                    lvBtComboBox.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, position, id ->
                        (context as Activity).runOnUiThread {
                            if(vbs && vbsScript.size > 0){
                                for (i in vbsEvent.indices) {
                                    if (vbsEvent[i] == "OnAfterChange") {
                                        if (vbsScript[i].isNotEmpty()) {
                                            interpreter.eval(vbsScript[i])
                                        }
                                        break
                                    }
                                }
                            }
                            if (selectedItemPosition != position){
                                selectedItemPosition = position
                                setText(itemListe[position])
                                if(mListener != null)
                                    mListener!!.BtAfterChange()
                            }

                            // Moves to the next field by finding a BtPanel as the direct parent or
                            // one or two LinearLayout levels up. With deeper nesting or no panel,
                            // focus stays where the dialog left it.
                            when(parent) {
                                is BtPanel -> (parent as BtPanel).NextFocus()
                                is LinearLayout -> { if((parent as LinearLayout).parent is BtPanel)
                                                        ((parent as LinearLayout).parent as BtPanel).NextFocus()
                                                    else
                                                    if((parent as LinearLayout).parent is LinearLayout)
                                                         if(((parent as LinearLayout).parent as LinearLayout).parent is BtPanel)
                                                             (((parent as LinearLayout).parent as LinearLayout).parent as BtPanel).NextFocus() }
                            }
                            dialog.dismiss()
                        }
                    }
                    // Focus is dropped before the dialog shows, which fires onFocusChanged(false)
                    // and its exit handling while the list is open.
                    clearFocus()
                    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    dialog.show()

                }
            }

            // Hides the soft keyboard on focus when typing is off, in addition to the TYPE_NULL
            // input type set in init.
            setOnFocusChangeListener { v, hasFocus ->
                if(hasFocus && !btCanWrite){
                    val inputMgr = (context as Activity).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMgr.hideSoftInputFromWindow(windowToken, 0)
                }
            }

            if(btSQL.isNotEmpty())
                Open()
        }
    }

    var btName = ""




    /**
     * Converts the selection by btTypeOfData, then by btTypeOfField through ResultFieldType. An
     * unknown mode returns "" with no conversion. For example, with tdPlusItemIndex and
     * selectedItemPosition 2 the result is "3", and a taFloat field turns that into "3.0".
     */
    fun BtDataText() : String {
        return if (btTypeOfData == TypeOfData.tdAfterChar.fieldType) {
            ResultFieldType(XdenSonra(text.toString(), btChar))
        } else if (btTypeOfData == TypeOfData.tdAll.fieldType) {
            ResultFieldType(text.toString())
        } else if (btTypeOfData == TypeOfData.tdExItemData.fieldType) {
            // If the selection lies beyond exItemListe the value is "", which ResultFieldType
            // turns into "0.0" for taFloat fields.
            ResultFieldType(if (selectedItemPosition < exItemListe.size) exItemListe[selectedItemPosition] else "")
        } else  if (btTypeOfData == TypeOfData.tdItemIndex.fieldType) {
            ResultFieldType(selectedItemPosition.toString())
        } else  if (btTypeOfData == TypeOfData.tdPlusItemIndex.fieldType) {
            ResultFieldType((selectedItemPosition + 1).toString())
        } else  if (btTypeOfData == TypeOfData.tdToChar.fieldType) {
            ResultFieldType(XeKadar(text.toString(), btChar))
        } else ""
    }

    /**
     * Only taFloat changes the value: text that does not parse as a Double becomes 0.0, so "abc"
     * gives "0.0" and "7" gives "7.0". Every other field type passes the string through unchanged.
     */
    private fun ResultFieldType(aValue : String) : String{
        when(btTypeOfField ){
            FieldType.taFloat.fieldType -> {
                return (aValue.toDoubleOrNull() ?: 0.0).toString()
            }
            else -> return aValue
        }
    }

    /**
     * Reads exItemListe directly and ignores btTypeOfData. An empty list or an index past its end
     * returns "" even for taFloat, whereas BtDataText gives "0.0" there.
     */
    fun BtExDataText(): String {
        if (exItemListe.size > 0) {
            return if (selectedItemPosition < exItemListe.size) {
                if (btTypeOfField == FieldType.taFloat.fieldType)
                    (exItemListe[selectedItemPosition].toDoubleOrNull() ?: 0.0).toString()
                else
                exItemListe[selectedItemPosition]
            } else ""
        }
        return ""
    }

    /**
     * Replaces itemListe from a '|'-separated string and resets the selection to 0, between the
     * before-set-data hooks (OnBeforeSetData, BtBeforeSetData) and the after-set-data hooks
     * (OnAfterSetData, BtAfterSetData). An empty string gives an empty list without calling
     * toArrayList. Otherwise the first item is posted to the UI thread as the text, so when called
     * off that thread the text changes after this method returns.
     */
    fun setItems(aValue: String) {

            if (vbs && vbsScript.size > 0) {
                for (i in vbsEvent.indices) {
                    if (vbsEvent[i] == "OnBeforeSetData") {
                        if (vbsScript[i].isNotEmpty()) {
                            interpreter.eval(vbsScript[i])
                        }

                        break
                    }
                }
            }

        if(mListener != null)
            mListener!!.BtBeforeSetData()

        itemListe.clear()
        selectedItemPosition = 0
        btItems = aValue
        val parts: ArrayList<String> = if (btItems.isEmpty()) ArrayList() else btItems.toArrayList('|')

        for(i in parts.indices)
            itemListe.add(parts[i])
        if (itemListe.size > 0) {
            (context as Activity).runOnUiThread { setText(itemListe[0]) }
        }

        if (vbs && vbsScript.size > 0) {
            for (i in vbsEvent.indices) {
                if (vbsEvent[i] == "OnAfterSetData") {
                    if (vbsScript[i].isNotEmpty()) {
                        interpreter.eval(vbsScript[i])
                    }

                    break
                }
            }
        }
        if(mListener != null)
        mListener!!.BtAfterSetData()


    }

     /**
      * The text is emptied first, because setItems("") leaves the text as it was when the list
      * ends up empty. exItemListe is not touched.
      */
     fun ClearItems() {
         setText("")
         setItems("")
    }

     fun ClearExItems() {
         setExItems("")
    }

     /**
      * Appends without raising events or changing the text. When aExValue is omitted exItemListe
      * does not grow, so the two lists stay aligned by index only if every call supplies an ex
      * value or none does.
      */
     fun InsertItem( aValue: String,aExValue:String? = null)  {
        itemListe.add(aValue)
        if(aExValue != null)
         InsertExITem(aExValue);
    }

     fun InsertExITem( aValue: String) : Boolean {
        return exItemListe.add(aValue)
    }

     /**
      * Both getters return the live lists, so callers that change them skip the set-data events.
      */
     fun Items() : ArrayList<String>  {
        return itemListe
    }

     fun ExItems() : ArrayList<String>  {
        return exItemListe
    }

    /**
     * Rebuilds exItemListe by splitting on '|' like setItems, but raises no events and leaves the
     * selection and text alone.
     */
    fun setExItems(aValue: String) {
        exItemListe.clear()
        btExItems = aValue
        val parts: ArrayList<String> = if (btExItems.isEmpty()) ArrayList() else btExItems.toArrayList('|')
        for(i in parts.indices)
            exItemListe.add(parts[i])
    }

    /**
     * While visible, each draw reapplies 4 dp of left and right padding with no vertical padding,
     * replacing any padding set elsewhere.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
            if (btVisible) {
                val _4DpInPixels = DpToPx(4f, context)
                setPadding(_4DpInPixels, 0, _4DpInPixels, 0)
            }
    }

    public fun setBtTypeOfData(aDataType:TypeOfData){
        btTypeOfData = aDataType.fieldType
    }

    /**
     * The setter always runs VisibleChange, so assigning the same value again still reapplies
     * visibility and can rerun Setup.
     */
    public var btVisible = true
        set(aValue) {
            field = aValue
            VisibleChange()
        }
    @JvmName("setBtVisibleF") fun setBtVisible(b: Boolean) { btVisible = b }

    /**
     * INVISIBLE keeps the view's layout space, and focusLabel follows the same state. Setup runs
     * only on the visible branch, and only once init has set canSetup to true.
     */
    fun VisibleChange(){

        if (btVisible) {
            visibility = VISIBLE

            if (focusLabel != null) {
                focusLabel!!.visibility = VISIBLE
            }

            if(canSetup)
                Setup()
        }
        else {
            visibility = INVISIBLE
            if (focusLabel != null) {
                focusLabel!!.setVisibility(INVISIBLE)
            }
        }
    }

    /**
     * isFocus is updated first so the delayed list check sees the current state. Gaining focus
     * runs OnEnter and BtEnter, turns focusLabel red (bold in design 0), switches to the focused
     * background and starts a thread that shows the list. Losing focus restores the black label
     * and normal background, then runs OnExit and BtExit. The EditText handling in super runs
     * last.
     */
    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        isFocus = focused
        if ( focused ) {
            if (vbs && vbsScript.size > 0) {
                for (i in vbsEvent.indices) {
                    if (vbsEvent[i] == "OnEnter") {
                        if (vbsScript[i].isNotEmpty()) {
                            interpreter.eval(vbsScript[i]);
                        }

                        break
                    }
                }
            }
            if(mListener != null)
            mListener!!.BtEnter()

            if (focusLabel != null) {
                focusLabel!!.setTextColor(Color.RED)
                if (btDizaynType == 0) focusLabel!!.setTypeface(null, Typeface.BOLD)
            }


            when (btDizaynType) {
                0 -> setBackgroundResource(R.drawable.btcombobox2_dizayn2)
                1 -> setBackgroundResource(R.drawable.btcombobox_dizayn2)
                else -> setBackgroundResource(R.drawable.btcombobox2_dizayn2)
            }

            // After the optional wait, the dialog is built on the UI thread. If focus was lost in
            // the meantime, isFocus is false and nothing is shown.
            val listThread = Thread {

                // Wait until the hosting sub form allows closing before showing the list
                if (context is BtAltForm) {
                    while (!(context as BtAltForm).canClose)
                        Thread.sleep(500)
                }
                (context as Activity).runOnUiThread {

                    if (itemListe.isNotEmpty() && isFocus) {
                        val builder = AlertDialog.Builder(context)
                        val inflater = (context as Activity).layoutInflater
                        val dialogView = inflater.inflate(R.layout.btcombobox, null)
                        raporVeriler.clear()


                        for (i in itemListe.indices)
                            raporVeriler.add(BtComboBoxData(itemListe[i]))


                        adapter = BtComboBoxAdapter(context as Activity, raporVeriler)
                        val lv = dialogView.findViewById<ListView>(R.id.lvBtComboBox)

                        lv.adapter = adapter

                        val dialog = builder.create()
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        dialog.setView(dialogView)

                        dialogView.findViewById<ListView>(R.id.lvBtComboBox).onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, position, id ->
                            (context as Activity).runOnUiThread {
                                if(vbs && vbsScript.size > 0){
                                    for (i in vbsEvent.indices) {
                                        if (vbsEvent[i] == "OnAfterChange") {
                                            if (vbsScript[i].isNotEmpty()) {
                                                interpreter.eval(vbsScript[i])
                                            }
                                            break
                                        }
                                    }
                                }
                                if (selectedItemPosition != position) {
                                    selectedItemPosition = position

                                    setText(itemListe[position])
                                    if(mListener != null)mListener!!.BtAfterChange()
                                }
                                when(parent) {
                                    is BtPanel -> (parent as BtPanel).NextFocus()
                                    is LinearLayout -> { if((parent as LinearLayout).parent is BtPanel)
                                        ((parent as LinearLayout).parent as BtPanel).NextFocus()
                                    else
                                        if((parent as LinearLayout).parent is LinearLayout)
                                            if(((parent as LinearLayout).parent as LinearLayout).parent is BtPanel)
                                                (((parent as LinearLayout).parent as LinearLayout).parent as BtPanel).NextFocus()
                                    }
                                }
                                dialog.dismiss()
                            }
                        }

                        // Clearing focus before show runs the lost-focus branch of this method, so
                        // exit events fire as the list appears, and a later focus gain opens the
                        // list again.
                        clearFocus()
                        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        dialog.show()

                    }
                }
            }
            listThread.start()
        }
        else {
            if (focusLabel != null) {
                focusLabel!!.setTextColor(Color.BLACK)
                if (btDizaynType == 0) focusLabel!!.setTypeface(null, Typeface.NORMAL)
            }
            when (btDizaynType) {
                0 -> setBackgroundResource(R.drawable.btcombobox2_dizayn)
                1 -> setBackgroundResource(R.drawable.btcombobox_dizayn)
                else -> setBackgroundResource(R.drawable.btcombobox2_dizayn)
            }


            if(vbs && vbsScript.size > 0){
                for (i in vbsEvent.indices) {
                    if (vbsEvent[i] == "OnExit") {
                        if (vbsScript[i].isNotEmpty()) {
                            interpreter.eval(vbsScript[i])
                        }
                        break
                    }
                }
            }
            if(mListener != null)mListener!!.BtExit()
            }
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
    }

    var focusLabel: BtLabel? = null

    /**
     * This selects an item by value, interpreted according to btTypeOfData. The change event is
     * raised by SetSelection(Int) when a matching item is selected.
     */
    fun SetSelection(aValue : String, aExData: Boolean = false){

        var changeEvent = false
        changeEvent = aValue != BtDataText()
        var aExDataVal: Boolean = aExData
        // tdExItemData forces matching against exItemListe regardless of aExData. The first equal
        // entry wins, and an unmatched value leaves the selection unchanged.
        if(btTypeOfData == TypeOfData.tdExItemData.fieldType)
            aExDataVal = true

        if(aExDataVal) {
            if (exItemListe.size > 0) {
                for ( i in exItemListe.indices)
                {
                    if (aValue == exItemListe[i])
                    {
                        SetSelection(i)
                        break
                    }
                }
            }
        }
        else {
            if (itemListe.size > 0) {
                // tdToChar compares XeKadar of each item and btChar with aValue, as BtDataText
                // does. The selection is posted to the UI thread, so ItemIndex may still return
                // the old index right after this call.
                if(btTypeOfData == TypeOfData.tdToChar.fieldType){
                    for ( i in itemListe.indices)
                    {
                        if (XeKadar(itemListe[i],btChar) == aValue)
                        {

                            (context as Activity).runOnUiThread {
                                SetSelection(i)
                            }
                            break
                        }
                    }
                }
                else if (btTypeOfData == TypeOfData.tdItemIndex.fieldType) {
                    // Index modes parse aValue directly: with tdItemIndex "2" selects index 2, and
                    // with tdPlusItemIndex "3" selects index 2. A non-number or an index outside
                    // itemListe throws inside the try and is ignored.
                    try {
                        SetSelection(aValue.toInt())
                    } catch (ex: java.lang.Exception) {

                    }
                }
                else if(btTypeOfData == TypeOfData.tdPlusItemIndex.fieldType){
                    try {
                        SetSelection(aValue.toInt() - 1)
                    } catch (ex: java.lang.Exception) {

                    }
                }
                else {
                    // Other modes match the whole item text, and only the first match is used.
                    for (i in itemListe.indices) {
                        if (itemListe[i] .toString()== aValue) {
                            (context as Activity).runOnUiThread { SetSelection(i) }
                            break
                        }
                    }
                }
            }
        }
    }

    /**
     * Null means BtDataText is empty. For a taFloat field every known mode yields at least "0.0",
     * so IsNull is false there unless btTypeOfData is unknown.
     */
    fun IsNull() : Boolean {
        return BtDataText().isEmpty()
    }

    fun NotIsNull() : Boolean {
        return !IsNull();
    }

     fun GetAsString() : String {
        return "" + BtDataText();
    }

     /**
      * Parses as a Double and then truncates: "12.7" gives 12, "-3.9" gives -3, and text that does
      * not parse gives 0.
      */
     fun GetAsInteger() : Int{
        return if(BtDataText().isNotEmpty()) (BtDataText().toDoubleOrNull() ?: 0.0).toInt() else 0
    }


     fun GetAsFloat() : Double{
        return if(BtDataText().isNotEmpty()) BtDataText().toDoubleOrNull() ?: 0.0 else 0.0
    }

     fun GetAsDate() : String{
        return "" + BtDataText()
    }

    /**
     * Both this and SQLText pass BtDataText to Trnk.
     */
    fun TrnkText() : String{
        return Trnk(BtDataText())
    }

     fun SQLText() : String{
        return Trnk(BtDataText().toString())
    }

     /**
      * Selects the first item; itemListe must not be empty, because SetSelection(Int) reads
      * itemListe[0].
      */
     fun Clear(){
        SetSelection(0);
    }

     fun ItemIndex() : Int {
        return selectedItemPosition;
    }

     /**
      * aIndex must be within itemListe. The change check compares the selected index and the
      * shown text with the new item.
      */
     fun SetSelection(aIndex : Int){
        // Because the text is compared too, BtAfterChange also fires when the index is unchanged
        // but the shown text was set or edited elsewhere. Only the listener is notified here, and
        // no script runs.
        var evtChanged = selectedItemPosition != aIndex || text.toString() != itemListe[aIndex]
        selectedItemPosition = aIndex
        setText(itemListe[aIndex])
        if(evtChanged && mListener!= null)
            mListener!!.BtAfterChange()
    }

    /**
     * Matches against itemListe, unless btTypeOfData is tdExItemData, which matches exItemListe
     * instead.
     */
    fun BtComboData(aValue : String){
        SetSelection(aValue,false);
    }

    /**
     * Clears focus across the enclosing BtPanel, looked up at the same three levels as after a
     * pick, then requests focus here. If no BtPanel is found nothing happens, not even
     * requestFocus.
     */
    fun Focus(){
        when(parent) {
            is BtPanel -> {
                (parent as BtPanel).ClearFocus()
                requestFocus()
            }
            is LinearLayout ->{
                if((parent as LinearLayout).parent is BtPanel) {
                    ((parent as LinearLayout).parent as BtPanel).ClearFocus()
                    requestFocus()
                }
                else
                if((parent as LinearLayout).parent is LinearLayout)
                    if(((parent as LinearLayout).parent as LinearLayout).parent is BtPanel) {
                        (((parent as LinearLayout).parent as LinearLayout).parent as BtPanel).ClearFocus()
                        requestFocus()
                    }
            }
        }
    }

    /**
     * clearFocus fires onFocusChanged(false) and its exit events when the view held focus. The
     * styling reset after it makes the view look unfocused even when it did not.
     */
    fun ClearFocus(){
        clearFocus()
        if (focusLabel != null) {
            focusLabel!!.setTextColor(Color.BLACK)
            if (btDizaynType == 0) focusLabel!!.setTypeface(null, Typeface.NORMAL)
        }
        when (btDizaynType) {
            0 -> setBackgroundResource(R.drawable.btcombobox2_dizayn)
            1 -> setBackgroundResource(R.drawable.btcombobox_dizayn)
            else -> setBackgroundResource(R.drawable.btcombobox2_dizayn)
        }
    }

    /**
     * Resets only the label and background, without clearing focus or firing exit events.
     */
    fun UnFocusActivities(){
           if (focusLabel != null) {
            focusLabel!!.setTextColor(Color.BLACK)
            if (btDizaynType == 0) focusLabel!!.setTypeface(null, Typeface.NORMAL)
        }
        when (btDizaynType) {
            0 -> setBackgroundResource(R.drawable.btcombobox2_dizayn)
            1 -> setBackgroundResource(R.drawable.btcombobox_dizayn)
            else -> setBackgroundResource(R.drawable.btcombobox2_dizayn)
        }
    }

}
