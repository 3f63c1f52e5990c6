/*
 * Extends EditText into a typed field whose behaviour follows btTypeOfField, btDecimalType and the
 * design attributes read from the layout. Init reads those attributes and ends with Setup. Setup
 * installs one TextWatcher for the current type, plus focus, click and long-click listeners, and
 * it runs again when visibility, enablement or type changes. The watchers share sonText,
 * silKontrol and textChangeKontrol to filter edits and to stop re-entry. setString turns stored
 * values into display text and BtDataText turns display text back. Focus and text changes call
 * BtEditEventListener and, when vbs is set, scripts from vbsEvent/vbsScript through
 * interpreter.eval.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.support.constraint.ConstraintLayout
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout

import com.obvatia.bitekmobil.Alignment
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.DecimalType
import com.obvatia.bitekmobil.FieldType
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.stringFarkBilgileri
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.BtDoldur_Chr
import com.obvatia.bitekmobil.TekKarakterCikar
import com.obvatia.bitekmobil.KarakterSay
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtExighter
import com.obvatia.bitekmobil.stringFarki
import com.obvatia.bitekmobil.SonunaEkle
import com.obvatia.bitekmobil.StringArama
import com.obvatia.bitekmobil.KarakterDegistir
import com.obvatia.bitekmobil.Trnk
import com.obvatia.bitekmobil.interpreter

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Most state is kept in public vars that screens read and write directly. Only btFieldName,
 * btVisible and btEnable have setters with side effects: btFieldName also updates btName,
 * btVisible calls VisibleChange and btEnable calls BtEnableChange.
 */
class BtEdit: EditText  {
    /**
     * Receives BtEnter, BtBeforeExit, BtExit and BtAfterChange, and while it is null every
     * callback is skipped through the safe calls. It is the single backing field behind
     * getBtEditEventListener/setBtEditEventListener, the btEditEventListener property and
     * removeBtEditListener.
     */
    internal var btEditListener:BtEditEventListener? = null
    fun getBtEditEventListener():BtEditEventListener? {
        return btEditListener
    }

    fun setBtEditEventListener(eventListener: BtEditEventListener) {
        this.btEditListener = eventListener
    }
    // Java accessor and capitalised forms that screens call
    @JvmName("setBtVisibleF") fun setBtVisible(b: Boolean) { btVisible = b }
    @JvmName("getBtVisibleF") fun getBtVisible() = btVisible
    @JvmName("setBtEnableF") fun setBtEnable(b: Boolean) { btEnable = b }
    @JvmName("setBtCancellIsNullF") fun setBtCancellIsNull(b: Boolean) { btCancellIsNull = b }
    @JvmName("getBtFieldNameF") fun getBtFieldName() = btFieldName
    /**
     * This property's JVM accessors would also be getBtFieldName/setBtFieldName and would collide
     * with btFieldName's, hence the P suffix. Writes go through btFieldName's setter, so they
     * overwrite btName as well.
     */
    var BtFieldName: String
        @JvmName("getBtFieldNameP") get() = btFieldName
        @JvmName("setBtFieldNameP") set(v) { btFieldName = v }
    var BtTag: Int
        @JvmName("getBtTagP") get() = btTag
        @JvmName("setBtTagP") set(v) { btTag = v }
    @JvmName("getBtNameF") fun getBtName() = btName
    @JvmName("setDecimalF") fun setDecimal(d: Int) { decimal = d }
    /**
     * Forwards to Focus, which first clears focus on the owning BtPanel; it is not
     * View.requestFocus.
     */
    fun RequestFocus() = Focus()
    /**
     * A second view of btEditListener with renamed accessors. Assigning it has the same effect as
     * setBtEditEventListener, but it also accepts null.
     */
    var btEditEventListener: BtEditEventListener?
        @JvmName("btEditEventListenerGet") get() = btEditListener
        @JvmName("btEditEventListenerSet") set(value) { btEditListener = value }
    /**
     * Filled by setBtKontrolEdit or, on the first attach, by Dizayn resolving btKontrolEditRef. It
     * stays null when the ref is -1 or no view with that id is found.
     */
    internal var btKontrolEdit: BtEdit? = null
    fun getKontrolEdit(): BtEdit? {
        return btKontrolEdit
    }
    var btKontrolBuyukMu: Boolean = false
    /**
     * -1 means not set, and Setup then replaces it with a default picked from the field type. Once
     * replaced it is never -1 again, so a later type change keeps the earlier choice.
     */
    private var alignment = -1
    var btKontrolEditRef = -1
    /**
     * Optional caption label that follows focus: red, and bold for design 0, while the edit has
     * focus. On exit it goes back to black and normal unless its btTag is -100, in which case it
     * is left as it is. VisibleChange shows and hides it together with the edit.
     */
    var focusLabel: BtLabel? = null
    /**
     * Only dftCustom is tested in this class; every other value selects the fixed comma form with
     * decimal fraction digits.
     */
    var btDecimalType: Int = DecimalType.dftMiktar.fieldType
    /**
     * Selects the Setup branch, the setString conversion and the BtDataText form. Change it
     * through setBtTypeOfField so the watcher is rebuilt.
     */
    var btTypeOfField: Int = FieldType.taString.fieldType
    var btFieldName: String = ""
        set(value) {
            field = value
            btName = value
        }
    var btExData: String = ""
    var btCaption: String = ""
    var btTag :Int= -1
    var btVisible: Boolean = true
        set(value) {
            field = value
            VisibleChange()
        }
    var btEnable: Boolean = true
        set(value) {
            field = value
            BtEnableChange()
        }
    var btDefaultValue: String = ""
    var btDizaynType: Int = 0
    /**
     * True while code is setting the text. While it is set, the float watchers skip their
     * filtering and the phone watcher skips everything. The float watchers still run the script
     * and BtAfterChange for such changes.
     */
    var silKontrol: Boolean = false
    /**
     * BtDataText captured on focus gain, and on long-click when there is no barcodeBt. The
     * long-click handler passes it to lookupBt.BitekBtClick.
     */
    var btOnEnterValue: String = ""
    /**
     * Last accepted display text for float and phone fields. The float watchers revert to it when
     * they reject an edit and rebuild it when they accept one; the phone watcher copies the shown
     * text into it after every pass.
     */
    var sonText :String = ""
    /**
     * Allowed characters for float and phone input: the ten digits, comma and dot, appended by
     * Setup. Setup appends them again on every call, but the watchers only use contains, so the
     * repeats do not change which characters pass.
     */
    var sayisalList: ArrayList<Char> = ArrayList<Char>()
    var btSilinebilir: Boolean = true
    var btCancellIsNull: Boolean = false
    /**
     * Set by Dizayn, so onAttachedToWindow runs Dizayn only once per view, even after a detach and
     * reattach.
     */
    var dizaynKontrol: Boolean = false
    /**
     * Used by the long-click handler. When barcodeBt is set it takes precedence and gets the
     * current text; otherwise lookupBt gets btOnEnterValue. CheckInRehber reads lookupBt's SQL and
     * master fields.
     */
    var barcodeBt: BitekBt? = null
    var lookupBt : BitekBt? = null
    var btName : String = ""
    /**
     * Turns on the script hooks, which run only when vbs is true and vbsScript is non-empty.
     * vbsEvent and vbsScript are parallel lists: the first vbsEvent entry equal to the event name
     * selects the script at the same index. The search stops at that entry even if its script is
     * empty.
     */
    var vbs: Boolean = false
    var vbsScript: java.util.ArrayList<String> = java.util.ArrayList()
    var vbsEvent: java.util.ArrayList<String> = java.util.ArrayList()
    var lastText :String = ""
    /**
     * Number of fraction digits that the fixed float form uses for padding and cursor placement;
     * the default of 2 gives '0,00'.
     */
    var decimal: Int = 2

    /**
     * All three constructors defer to Init. The one-argument form passes null attrs, so every
     * attribute takes its default.
     */
    constructor(ctx: Context, attrs: AttributeSet, defStyle: Int) : super(ctx, attrs, defStyle) {
        Init(ctx, attrs, defStyle)
    }

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        Init(ctx, attrs, 0)
    }

    constructor(ctx: Context) : super(ctx) {
        Init(ctx, null, 0)
    }

    /**
     * Reads the BtEdit styleable attributes, then runs Setup once. canSetup is held false while
     * btVisible and btEnable are assigned, because their setters would otherwise call Setup before
     * all attributes are read. It is set true just before the explicit Setup. Any exception in the
     * block is swallowed, and recycle in finally releases the TypedArray in every case.
     */
    private fun Init(ctx: Context, attrs: AttributeSet?, defStyle: Int) {
        val a = ctx.obtainStyledAttributes(attrs, R.styleable.BtEdit, defStyle, 0)
        try {
            this.btTypeOfField = a.getInteger(R.styleable.BtEdit_BtTypeOfField, 0)
            this.btKontrolEditRef = a.getResourceId(R.styleable.BtEdit_BtKontrolEdit, -1)
            this.btKontrolBuyukMu = a.getBoolean(R.styleable.BtEdit_BtKontrolBuyukMu, false)
            this.alignment = a.getInteger(R.styleable.BtEdit_Alignment, -1)
            btTag = a.getInteger(R.styleable.BtEdit_BtTag, -1)
            btDizaynType = a.getInteger(R.styleable.BtEdit_BtDizaynType, 0)
            btCancellIsNull = a.getBoolean(R.styleable.BtEdit_BtCancellIsNull, false)
            btDecimalType = a.getInteger(R.styleable.BtEdit_BtDecimalType, DecimalType.dftMiktar.fieldType)
            btSilinebilir = a.getBoolean(R.styleable.BtEdit_BtSilinebilir, true)
            btCaption = a.getString(R.styleable.BtEdit_BtCaption)?:""
            btFieldName = a.getString(R.styleable.BtEdit_BtFieldName)?:""
            btName = a.getString(R.styleable.BtEdit_btName)?:""
            btDefaultValue = a.getString(R.styleable.BtEdit_BtDefaultValue)?:""
            btExData = a.getString(R.styleable.BtEdit_BtExData)?:""
            canSetup = false
            btVisible = a.getBoolean(R.styleable.BtEdit_BtVisible, true)
            // BtEnable defaults to the current isEnabled, so an absent attribute keeps the
            // EditText's own enabled state.
            btEnable = a.getBoolean(R.styleable.BtEdit_BtEnable, this.isEnabled)

            canSetup = true
            Setup()
        } catch (e: Exception) {

        }
        finally {
            a.recycle()
        }
        // The resting background is picked after the try block, so it is applied even if reading
        // the attributes failed. Design 1 uses btedit_dizayn, design 3 uses btedit3_dizayn, and 0
        // or any other value uses btedit2_dizayn. BtEnableChange, ClearFocus, UnFocusActivities
        // and the exit branch of onFocusChanged repeat the same mapping.
        when(btDizaynType)
        {
            0
            ->
            {
                setBackgroundResource(R.drawable.btedit2_dizayn)
            }
            1
            ->
            {
                setBackgroundResource(R.drawable.btedit_dizayn)
            }
            3
            ->
            {
                setBackgroundResource(R.drawable.btedit3_dizayn)
            }
            else
            ->
            {
                setBackgroundResource(R.drawable.btedit2_dizayn)
            }
        }
    }
    /**
     * Stays false until Init has finished reading attributes; VisibleChange and BtEnableChange
     * call Setup only while it is true.
     */
    private var canSetup = false

    /**
     * Hiding uses INVISIBLE rather than GONE, so the edit keeps its space in the layout. Becoming
     * visible runs Setup again, because Setup installs nothing while btVisible is false.
     */
    fun VisibleChange()
    {
        if (btVisible)
        {
            setVisibility(View.VISIBLE)
            if (focusLabel != null) {
                focusLabel!!.setVisibility(View.VISIBLE)
            }
            if (canSetup) {
                Setup()
            }
        }
        else
        {
            setVisibility(View.INVISIBLE)
            if (focusLabel != null) {
                focusLabel!!.setVisibility(View.INVISIBLE)
            }
        }
    }

    private var textWatcher: TextWatcher? = null
    /**
     * Rebuilds input handling for the current btTypeOfField. The previous watcher is removed
     * first, so at most one watcher from this method stays attached. When btVisible is false the
     * method stops after that removal and leaves no watcher, alignment or long-click handler.
     * setTextSize(15F) is in scaled pixels.
     */
    private fun Setup() {
        setTextSize(15F)
        sayisalList.add('0')
        sayisalList.add('1')
        sayisalList.add('2')
        sayisalList.add('3')
        sayisalList.add('4')
        sayisalList.add('5')
        sayisalList.add('6')
        sayisalList.add('7')
        sayisalList.add('8')
        sayisalList.add('9')
        sayisalList.add(',')
        sayisalList.add('.')
        if (textWatcher != null)
            removeTextChangedListener(textWatcher)
        if (btVisible) {
            // In text fields an Enter from the keyboard arrives as a newline in the text. The
            // watcher strips the newlines and moves focus to the next control.
            if (btTypeOfField == FieldType.taString.fieldType) {
                setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_CLASS_TEXT)
                textWatcher = object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    }

                    override fun afterTextChanged(s: Editable?) {
                        // textChangeKontrol is true only while BtAfterChange runs, so text that
                        // the listener sets itself does not trigger the listener again.
                        if (!textChangeKontrol) {
                            if (s != null) {
                                // The watcher detaches itself before setText, so the stripped text
                                // does not re-enter afterTextChanged, and it reattaches
                                // afterwards.
                                removeTextChangedListener(this)
                                if (s.length > 0) {
                                    if (s.contains("\n")) {
                                        var txt = ""
                                        for (i in 0..s.length - 1) {
                                            val karakter = s[i]
                                            if (karakter != '\n') {
                                                txt += karakter
                                            }
                                        }
                                        setText(txt)
                                        // Looks for the owning BtPanel at most two LinearLayouts
                                        // up and asks it for NextFocus. A LinearLayout parent
                                        // whose own parent is neither a BtPanel nor a LinearLayout
                                        // drops focus instead; any other parent shape leaves focus
                                        // unchanged. The phone and mail watchers and onKeyUp use
                                        // the same walk.
                                        var parent: ViewParent? = getParent()
                                        if (parent != null) {
                                            if (parent is BtPanel) {
                                                parent.NextFocus()
                                            }
                                            else if (parent is LinearLayout){
                                                parent = parent.getParent()
                                                if (parent is BtPanel) {
                                                    parent.NextFocus()
                                                }
                                                else if (parent is LinearLayout){
                                                    parent = parent.getParent()
                                                    if (parent is BtPanel)
                                                        parent.NextFocus()
                                                }
                                                else {
                                                    clearFocus()
                                                }
                                            }
                                        }
                                    }
                                }
                                addTextChangedListener(this)
                            }

                            // The OnAfterChange script runs before BtAfterChange for every change
                            // that passes the textChangeKontrol guard, including a change that
                            // only stripped newlines.
                            if (vbs && vbsScript.size > 0)
                            {
                                for (i in 0..vbsEvent.size-1)
                                {
                                    if (vbsEvent.get(i) == "OnAfterChange")
                                    {
                                        if (vbsScript.get(i).length > 0)
                                        {
                                            interpreter.eval(vbsScript.get(i))
                                        }
                                        break
                                    }
                                }
                            }

                            textChangeKontrol = true

                            btEditListener?.BtAfterChange()

                            textChangeKontrol = false
                        }
                    }
                }
                addTextChangedListener(textWatcher)
            } else if (btTypeOfField == FieldType.taFloat.fieldType) {
                setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER)
                if (btDecimalType == DecimalType.dftCustom.fieldType) {
                    // An empty field is seeded with '0' under silKontrol, so the watcher lets it
                    // pass. sonText must match the shown text, because every later edit is
                    // compared with it.
                    if (getText().toString().length == 0) {
                        silKontrol = true
                        setText("0")
                        sonText = "0"
                        silKontrol = false
                    }
                    textWatcher = object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                        }

                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        }

                        override fun afterTextChanged(s: Editable?) {
                            // silKontrol is raised for the whole filtering pass and the watcher is
                            // detached, so the setText calls below do not re-enter. finally
                            // reattaches the watcher even if an exception escapes.
                            if (!silKontrol) {
                                silKontrol = true
                                try {
                                    removeTextChangedListener(this)
                                    if (s != null) {
                                        try {
                                            // Cursor position after the user's edit, saved before
                                            // any setText moves it; the branches below place the
                                            // cursor relative to it.
                                            var baslangicSira = selectionStart
                                            var txt = ""
                                            if (s.length > 0) {
                                                txt = TekKarakterCikar(s.toString(), '.')
                                            }

                                            var yeniKontrol: Boolean = true
                                            // yeniKontrol turns false if any character is outside
                                            // sayisalList. Such an edit is reverted at the end of
                                            // this block, with the cursor at the end of sonText.
                                            for (c in s.toString()) {
                                                if (!sayisalList.contains(c))
                                                    yeniKontrol = false
                                            }

                                            // Any change in the number of '.' characters, or an
                                            // added ',', restores sonText with the cursor at its
                                            // end. A '.' can therefore not be typed or deleted
                                            // directly.
                                            if (yeniKontrol) {
                                                //Virgul sayisi son text kontrolu
                                                if (KarakterSay(sonText, '.') < KarakterSay(s.toString(), '.')) {
                                                    setText(sonText)
                                                    setSelection(sonText.length)
                                                } else if (KarakterSay(sonText, '.') > KarakterSay(s.toString(), '.')) {
                                                    setText(sonText)
                                                    setSelection(sonText.length)
                                                } else if (KarakterSay(sonText, ',') < KarakterSay(s.toString(), ',')) {
                                                    setText(sonText)
                                                    setSelection(sonText.length)
                                                } else {
                                                    // Replaces the initial '0'. When txt is '07' the
                                                    // second character wins and the text becomes '7';
                                                    // when txt is '70' the first character wins, again
                                                    // giving '7'. Only one character is kept, even if
                                                    // txt is longer.
                                                    if (sonText == "0" && txt != "00") {
                                                        if (txt[0] == '0') {
                                                            sonText = txt[1].toString()
                                                            setText(sonText)
                                                            setSelection(sonText.length)
                                                        } else {
                                                            sonText = txt[0].toString()
                                                            setText(sonText)
                                                            setSelection(sonText.length)
                                                        }
                                                    } else {
                                                        // Typing another zero onto '0' keeps the text at
                                                        // '0'.
                                                        if (sonText == "0" && txt == "00") {
                                                            sonText = "0"
                                                            setText(sonText)
                                                            setSelection(sonText.length)
                                                        } else {
                                                            // A text shorter than sonText means a deletion.
                                                            // Leading '0' characters are dropped, so txt '0012'
                                                            // gives txt2 '12', and the rest goes through
                                                            // BtFloatToStrOnd into sonText. yaz2 records that
                                                            // leading zeros were there and sends the cursor to
                                                            // 0. Otherwise the cursor moves back one when the
                                                            // rebuilt text has fewer '.' than before.
                                                            if (s.toString().length < sonText.length) {
                                                                var yaz: Boolean = false
                                                                var yaz2: Boolean = false
                                                                var txt2 = ""

                                                                for (i in 0..txt.length - 1) {
                                                                    if (yaz == false && txt[i] != 48.toChar())
                                                                        yaz = true
                                                                    else if (yaz == false && txt[i] == 48.toChar())
                                                                        yaz2 = true

                                                                    if (yaz)
                                                                        txt2 += txt[i]
                                                                }

                                                                var oncekiText = sonText
                                                                sonText = BtFloatToStrOnd(txt2)
                                                                setText(sonText)

                                                                if (yaz2) {
                                                                    setSelection(0)
                                                                } else if (KarakterSay(sonText, '.') < KarakterSay(oncekiText, '.')) {
                                                                    setSelection(baslangicSira - 1)
                                                                } else {
                                                                    setSelection(baslangicSira)
                                                                }
                                                            } else {
                                                                // Insertions and replacements get the same stripping
                                                                // of leading zeros. The cursor moves forward one
                                                                // when the BtFloatToStrOnd result has more '.' than
                                                                // the previous sonText, and otherwise stays at
                                                                // baslangicSira.
                                                                var yaz: Boolean = false
                                                                var txt2 = ""
                                                                for (i in 0..txt.length - 1) {
                                                                    if (yaz == false && txt[i] != 48.toChar())
                                                                        yaz = true

                                                                    if (yaz)
                                                                        txt2 += txt[i]
                                                                }

                                                                var oncekiText = sonText
                                                                sonText = BtFloatToStrOnd(txt2)
                                                                setText(sonText)

                                                                if (KarakterSay(sonText, '.') > KarakterSay(oncekiText, '.')) {
                                                                    setSelection(baslangicSira + 1)
                                                                } else {
                                                                    setSelection(baslangicSira)
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                setText(sonText)
                                                setSelection(sonText.length)
                                            }
                                        } catch (ex: Exception) {
                                        }
                                    }
                                } finally {
                                    addTextChangedListener(this)
                                }
                                silKontrol = false
                            }

                            // The script and BtAfterChange sit outside the silKontrol check, so
                            // they also fire for changes made by code, such as the ones from
                            // setString.
                            if (vbs && vbsScript.size > 0)
                            {
                                for (i in 0..vbsEvent.size-1)
                                {
                                    if (vbsEvent.get(i) == "OnAfterChange")
                                    {
                                        if (vbsScript.get(i).length > 0)
                                        {
                                            interpreter.eval(vbsScript.get(i))
                                        }
                                        break
                                    }
                                }
                            }

                            btEditListener?.BtAfterChange()
                        }
                    }
                    addTextChangedListener(textWatcher)
                } else {
                    // This seed is the fixed '0,00' whatever decimal is. setString builds its zero
                    // from decimal instead.
                    if (getText().toString().length == 0) {
                        silKontrol = true
                        setText("0,00")
                        sonText = "0,00"
                        silKontrol = false
                    }
                    setOnFocusChangeListener(object : View.OnFocusChangeListener {
                        override fun onFocusChange(v: View, hasFocus: Boolean) {
                            if (!hasFocus) {
                                if (getText().toString().length > 0) {
                                    if (getText().toString() != ",") {
                                        if (getText().toString()[0] == ',') {

                                        } else {
                                            var sonKarakter = getText().toString()[getText().toString().length - 1]
                                        }
                                    }
                                }
                            }
                        }
                    })
                    textWatcher = object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                        }

                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        }

                        override fun afterTextChanged(s: Editable?) {
                            // Unlike the custom watcher, this one does not raise silKontrol while
                            // it rewrites the text and relies on being detached. Each early return
                            // leaves through finally, which reattaches the watcher, but it skips
                            // the script and BtAfterChange below.
                            if (!silKontrol) {
                                try {
                                    removeTextChangedListener(this)
                                    if (s != null) {
                                        try {
                                            var baslangicSira: Int = selectionStart
                                            var txt: String = ""
                                            if (s.length > 0) {
                                                txt = TekKarakterCikar(s.toString(), '.')
                                            }

                                            // Length of sonText's integer part, which is the index
                                            // of its comma; for '0,00' it is 1. It is used as the
                                            // cursor position when the comma is deleted.
                                            var virgulSira = BtDelimitter(sonText, ',')[0].length

                                            // Deleting the comma is refused: sonText comes back
                                            // with the cursor just before its comma.
                                            if (KarakterSay(s.toString(), ',') < 1) {
                                                setText(sonText)
                                                setSelection(virgulSira)
                                                return
                                            } else {
                                                // An integer part longer than nine characters in txt
                                                // is refused, and the cursor is placed one past that
                                                // length.
                                                var txt0Uzunluk = BtDelimitter(txt, ',')[0].length
                                                if (txt0Uzunluk > 9) {
                                                    setText(sonText)
                                                    setSelection(txt0Uzunluk + 1)
                                                    return
                                                } else {
                                                    // A new '.' is refused. The cursor goes to
                                                    // sonText.length - decimal, which for '0,00' with
                                                    // decimal 2 is 2, just after the comma.
                                                    if (KarakterSay(sonText, '.') < KarakterSay(s.toString(), '.')) {
                                                        //Hatali kontrol
                                                        setText(sonText)
                                                        setSelection(sonText.length - decimal)
                                                        return
                                                    } else {
                                                        // stringFarki compares txt with sonText. If it
                                                        // throws, a default stringFarkBilgileri is used, and
                                                        // its fields then decide the branch below.
                                                        var fark = stringFarkBilgileri()
                                                        try {
                                                            fark = stringFarki(txt, sonText)
                                                        } catch (ex: Exception) {
                                                        }
                                                        var gecerli: Boolean = true
                                                        for (c in s.toString()) {
                                                            if (!sayisalList.contains(c))
                                                                gecerli = false
                                                        }

                                                        // A character outside sayisalList restores sonText
                                                        // with the cursor at sonText.length - decimal - 1,
                                                        // which for '0,00' is 1, just before the comma.
                                                        if (!gecerli) {
                                                            //Hatalı işlem.
                                                            setText(sonText)
                                                            setSelection(sonText.length - decimal - 1)
                                                        } else {
                                                            // fark.virguldenOnce chooses between an edit in the
                                                            // integer part and an edit in the fraction. In the
                                                            // integer branch, a previous integer part equal to
                                                            // zero is replaced by fark.farkliKarakter.
                                                            // Otherwise, a leading comma left by a deletion gets
                                                            // a '0' in front. sira starts from
                                                            // fark.farkliKarakterSira.
                                                            if (fark.virguldenOnce) {
                                                                var sira: Int
                                                                if (fark.sonTextVirguldenOnceString.toDouble() == 0.0) {
                                                                    txt = (fark.farkliKarakter.toString() + "," + fark.newTextVirguldenSonrakiString.toString())
                                                                    sira = fark.farkliKarakterSira.toInt() + 1
                                                                } else if (fark.karakterSilindiMi) {
                                                                    if (txt[0] == ',')
                                                                        txt = "0" + txt
                                                                    sira = fark.farkliKarakterSira.toInt()
                                                                } else {
                                                                    sira = fark.farkliKarakterSira.toInt() + 1
                                                                }
                                                                // sonText is rebuilt as the BtFloatToStrOnd result
                                                                // for txt's integer part, cut at its first comma,
                                                                // then ',' and the fraction passed through
                                                                // BtDoldur_Chr with decimal and '0'. virgul1 and
                                                                // virgul2 count '.' before and after the rebuild. If
                                                                // the result has a '.', a gained '.' after an insert
                                                                // moves the cursor one right of baslangicSira, and a
                                                                // lost '.' after a deletion moves it one left.
                                                                var virgul1 = KarakterSay(sonText, '.')
                                                                //Son text belirle ve selectionu ayarla.
                                                                sonText = BtDelimitter(BtFloatToStrOnd(BtDelimitter(txt, ',')[0]), ',')[0].toString() + "," + BtDoldur_Chr(BtDelimitter(txt, ',')[1], decimal, '0')
                                                                var virgul2 = KarakterSay(sonText, '.')

                                                                setText(sonText)

                                                                if (virgul2 > 0 && fark.karakterSilindiMi == false) {
                                                                    sira = if (virgul2 > virgul1) baslangicSira + 1 else baslangicSira
                                                                } else if (virgul2 > 0 && fark.karakterSilindiMi == true) {
                                                                    sira = if (virgul2 < virgul1) baslangicSira - 1 else baslangicSira
                                                                }
                                                                setSelection(sira)
                                                            } else {
                                                                // Fraction edits rebuild the integer part the same
                                                                // way but pass the fraction through SonunaEkle, and
                                                                // the cursor stays at baslangicSira.
                                                                sonText = BtDelimitter(BtFloatToStrOnd(BtDelimitter(txt, ',')[0]), ',')[0].toString() + "," + SonunaEkle(BtDelimitter(txt, ',')[1], decimal, '0')
                                                                setText(sonText)
                                                                setSelection(baslangicSira)
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (ex: Exception) {
                                            setText(sonText)
                                            try {
                                                if (sonText.length > 0)
                                                    setSelection(sonText.length)
                                            } catch (exx: Exception) {
                                            }
                                        }
                                    }
                                } finally {
                                    addTextChangedListener(this)
                                }
                            }

                            if (vbs && vbsScript.size > 0)
                            {
                                for (i in 0..vbsEvent.size-1)
                                {
                                    if (vbsEvent.get(i) == "OnAfterChange")
                                    {
                                        if (vbsScript.get(i).length > 0)
                                        {
                                            interpreter.eval(vbsScript.get(i))
                                        }
                                        break
                                    }
                                }
                            }

                            btEditListener?.BtAfterChange()
                        }
                    }
                    addTextChangedListener(textWatcher)
                }
            } else if (btTypeOfField == FieldType.taDate.fieldType) {
                // TYPE_NULL keeps the soft keyboard from editing the text, so the date is either
                // set by code or normalised on focus.
                setInputType(InputType.TYPE_NULL)

                textWatcher = object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    }

                    override fun afterTextChanged(s: Editable) {
                        if (vbs && vbsScript.size > 0)
                        {
                            for (i in 0..vbsEvent.size-1)
                            {
                                if (vbsEvent.get(i) == "OnAfterChange")
                                {
                                    if (vbsScript.get(i).length > 0)
                                    {
                                        interpreter.eval(vbsScript.get(i))
                                    }
                                    break
                                }
                            }
                        }
                        btEditListener?.BtAfterChange()
                    }
                }
                addTextChangedListener(textWatcher)
                // On focus gain, text that is not empty, has no space and splits into exactly
                // three '/' parts is normalised and rewritten; any other text is left alone. A
                // view holds only one focus listener, so this one replaces any set earlier.
                setOnFocusChangeListener(object : View.OnFocusChangeListener {
                    override fun onFocusChange(v: View, hasFocus: Boolean) {
                        if (!hasFocus) {
                        } else {
                            var dijital = Calendar.getInstance()

                            var tarihTxt = getText().toString()
                            if (tarihTxt.length > 0 && !tarihTxt.contains(" ") && BtDelimitter(getText().toString(), '/').size == 3) {
                                var _sYear = 0
                                var _sMonth = 0
                                var _sTag = 0
                                // On focus, a date is read from its three '/'-separated parts:
                                // day, month and year. A part counts only when it reads as a
                                // number. For example, "05/03/2024" gives day 5,
                                // month 3, year 2024, and the text is rewritten as "5/3/2024"
                                // without zero padding.
                                var parcalar = BtDelimitter(tarihTxt, '/')
                                if (parcalar[0].toIntOrNull() != null) {
                                    _sTag = parcalar[0].toInt()
                                }
                                else
                                {
                                    _sTag = dijital.get(Calendar.DAY_OF_MONTH)
                                }

                                if (parcalar[1].toIntOrNull() != null) {
                                    _sMonth = parcalar[1].toInt()
                                }
                                else
                                {
                                    _sMonth = dijital.get(Calendar.MONTH) + 1
                                }

                                if (parcalar[2].toIntOrNull() != null) {
                                    _sYear = parcalar[2].toInt()
                                }
                                // The year is replaced by the current year when it reads as 0, as
                                // well as when it is not a number.
                                if (_sYear == 0)
                                {
                                    _sYear = dijital.get(Calendar.YEAR)
                                }
                                //Ayındaki gün sayısı
                                dijital.set(_sYear, _sMonth.coerceIn(1, 12) - 1, 1)
                                // The month is clamped into 1..12 for the calendar, and the day is
                                // capped at that month's length. '31/2/y' with y not a leap year
                                // becomes '28/2/y', and '31/13/y' uses December and shows
                                // '31/12/y'.
                                var maxDay = dijital.getActualMaximum(Calendar.DAY_OF_MONTH)

                                if (_sTag > maxDay)
                                    _sTag = maxDay
                                if (_sMonth > 12)
                                    _sMonth = 12

                                var ayaz = "" + _sTag + "/" + _sMonth + "/" + _sYear

                                setText(ayaz)
                            }
                        }
                    }
                })
            } else if (btTypeOfField == FieldType.taTime.fieldType) {
                // Time fields also use TYPE_NULL. Focus gain writes the current time, and a double
                // click opens a picker.
                setInputType(InputType.TYPE_NULL)

                textWatcher = object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    }

                    override fun afterTextChanged(s: Editable) {
                        if (vbs && vbsScript.size > 0)
                        {
                            for (i in 0..vbsEvent.size-1)
                            {
                                if (vbsEvent.get(i) == "OnAfterChange")
                                {
                                    if (vbsScript.get(i).length > 0)
                                    {
                                        interpreter.eval(vbsScript.get(i))
                                    }
                                    break
                                }
                            }
                        }
                        btEditListener?.BtAfterChange()
                    }
                }
                addTextChangedListener(textWatcher)
                setOnFocusChangeListener(object : View.OnFocusChangeListener {
                    override fun onFocusChange(v: View, hasFocus: Boolean) {
                        if (!hasFocus) {
                        } else {
                            var dijital = Calendar.getInstance()
                            // Hour and minute are joined without padding, so 9:05 shows as '9:5'.
                            // setText is skipped when the text already has that value, so
                            // refocusing within the same minute raises no change event.
                            var ayaz = "" + dijital.get(Calendar.HOUR_OF_DAY) + ":" + dijital.get(Calendar.MINUTE)
                            if (getText().toString() != ayaz)
                                setText(ayaz)
                        }
                    }

                })
                // A first click makes the edit non-focusable and schedules m_pending_check 200 ms
                // later; a click inside that window sets m_clickcnt to 2. The check puts back the
                // saved focusability. On a double click while the edit was non-focusable, it shows
                // the BtEditSaatSecim picker, which is created once and reused. m_clickcnt then
                // goes back to 0.
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (m_clickcnt == 0) {
                            mt_sub()
                            get()?.removeCallbacks(m_pending_check)
                            m_clickcnt = 1
                            get()?.postDelayed(m_pending_check, m_dclick_duration)
                        } else {
                            m_clickcnt = 2
                        }
                    }
                    var timerClick : BtEditSaatSecim? = null
                    private var m_clickcnt = 0
                    private var m_pending_check: Runnable? = null
                    private var m_dclick_duration = 0L
                    // Must run before the first click, because it fills m_ref, m_pending_check and
                    // the 200 ms window. It is chained onto the object expression, so
                    // setOnClickListener receives the prepared listener.
                    fun set_timer_click(): View.OnClickListener {
                        m_ref = WeakReference(this@BtEdit)
                        m_pending_check = Runnable {
                            val odaklanamaz = !mt_isf()
                            if (m_clickcnt == 2) {
                                if (odaklanamaz) {
                                    if (timerClick == null)
                                        timerClick = BtEditSaatSecim(this@BtEdit, appContext)
                                    val tpd = timerClick?.tpd()
                                    tpd?.show()
                                }
                            }
                            m_clickcnt = 0
                        }
                        m_dclick_duration = 200L
                        return this
                    }

                    private var mt_prev = false
                    private var mt_cur = false
                    private var m_ref: WeakReference<EditText>? = null
                    // Saves the current focusability in mt_prev before clearing it, so that mt_isf
                    // can restore it.
                    private fun mt_sub() {
                        val ed = get()
                        if (ed != null) {
                            mt_prev = ed.isFocusable
                            ed.isFocusable = false
                        }
                    }

                    // Reads the focusability at check time, then restores the value that mt_sub
                    // saved. It returns false when m_ref has no view.
                    private fun mt_isf(): Boolean {
                        val ed = get()
                        if (ed != null) {
                            mt_cur = ed.isFocusable
                            ed.isFocusable = mt_prev
                            return mt_cur
                        }
                        return false
                    }

                    fun get(): EditText? {
                        return if (m_ref == null) null else m_ref!!.get()
                    }

                }.set_timer_click())
            } else if (btTypeOfField == FieldType.taShortTime.fieldType) {
                // Short-time fields get only the script and BtAfterChange hooks, and their input
                // type is set after the watcher is attached.
                textWatcher = object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    }

                    override fun afterTextChanged(s: Editable) {
                        if (vbs && vbsScript.size > 0)
                        {
                            for (i in 0..vbsEvent.size-1)
                            {
                                if (vbsEvent.get(i) == "OnAfterChange")
                                {
                                    if (vbsScript.get(i).length > 0)
                                    {
                                        interpreter.eval(vbsScript.get(i))
                                    }
                                    break
                                }
                            }
                        }

                        btEditListener?.BtAfterChange()
                    }
                }
                addTextChangedListener(textWatcher)
                setInputType(InputType.TYPE_DATETIME_VARIATION_TIME)
            } else if (btTypeOfField == FieldType.taMultiLine.fieldType) {
                // Multi-line fields keep their newlines: there is no stripping, gravity is top,
                // and IME_FLAG_NO_ENTER_ACTION makes Enter insert a line break instead of an
                // action.
                textWatcher = object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    }

                    override fun afterTextChanged(s: Editable) {
                        if (vbs && vbsScript.size > 0)
                        {
                            for (i in 0..vbsEvent.size-1)
                            {
                                if (vbsEvent.get(i) == "OnAfterChange")
                                {
                                    if (vbsScript.get(i).length > 0)
                                    {
                                        interpreter.eval(vbsScript.get(i))
                                    }
                                    break
                                }
                            }
                        }

                        btEditListener?.BtAfterChange()
                    }
                }
                addTextChangedListener(textWatcher)
                setGravity(Gravity.TOP)
                setSingleLine(false)
                setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION)
            } else if (btTypeOfField == FieldType.taPhone.fieldType) {
                // Phone fields: LengthFilter caps input at 11 characters and the watcher checks
                // the same limit. Only sayisalList characters are accepted; any other text
                // restores sonText.
                var lngFilters: Array<InputFilter>? = null
                lngFilters = arrayOf(InputFilter.LengthFilter(11))
                setFilters(lngFilters)
                setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER)
                textWatcher = object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    }

                    override fun afterTextChanged(s: Editable?) {
                        // Both flags must be clear. silKontrol covers setString's own setText, and
                        // textChangeKontrol covers text set from BtAfterChange. While either flag
                        // is set, the script and the listener are skipped too.
                        if (!textChangeKontrol && !silKontrol) {
                            if (s != null) {
                                try {
                                    removeTextChangedListener(this)
                                    if (s.length > 0) {
                                        if (s.contains("\n")) {
                                            var txt = ""
                                            for (i in 0..s.length - 1) {
                                                val karakter = s[i]
                                                if (karakter != '\n')
                                                    txt += karakter
                                            }
                                            setText(txt)
                                            var parent: ViewParent? = getParent()
                                            if (parent != null) {
                                                if (parent is BtPanel) {
                                                    (parent as BtPanel).NextFocus()
                                                }
                                                else if (parent is LinearLayout){
                                                    parent = (parent as LinearLayout).getParent()
                                                    if (parent is BtPanel) {
                                                        (parent as BtPanel).NextFocus()
                                                    }
                                                    else if (parent is LinearLayout){
                                                        parent = (parent as LinearLayout).getParent()
                                                        if (parent is BtPanel)
                                                            (parent as BtPanel).NextFocus()
                                                    }
                                                    else {
                                                        clearFocus()
                                                    }
                                                }
                                            }
                                        } else {
                                            var yeniKontrol = true
                                            for (c in s.toString()) {
                                                if (!sayisalList.contains(c))
                                                    yeniKontrol = false
                                            }
                                            if (!yeniKontrol || s.toString().length > 11)
                                                setText(sonText)
                                            else
                                                setText(s.toString())
                                        }
                                    }
                                } catch (ex: Exception) {
                                } finally {
                                    // finally copies whatever is now shown into sonText and puts
                                    // the cursor at the end. After any path, even an exception,
                                    // sonText therefore matches the text.
                                    sonText = getText().toString()
                                    if (sonText.length > 0)
                                        setSelection(sonText.length)
                                    addTextChangedListener(this)
                                }
                            }

                            if (vbs && vbsScript.size > 0)
                            {
                                for (i in 0..vbsEvent.size-1)
                                {
                                    if (vbsEvent.get(i) == "OnAfterChange")
                                    {
                                        if (vbsScript.get(i).length > 0)
                                        {
                                            interpreter.eval(vbsScript.get(i))
                                        }
                                        break
                                    }
                                }
                            }
                            textChangeKontrol = true
                            btEditListener?.BtAfterChange()
                            textChangeKontrol = false
                        }
                    }
                }
                addTextChangedListener(textWatcher)
            } else if (btTypeOfField == FieldType.taMail.fieldType) {
                // Mail fields behave like text fields (newline stripping, next focus, hooks) but
                // use the email address input type.
                setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                textWatcher = object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    }

                    override fun afterTextChanged(s: Editable?) {
                        if (!textChangeKontrol) {
                            if (s != null) {
                                removeTextChangedListener(this)
                                if (s.length > 0) {
                                    if (s.contains("\n")) {
                                        var txt = ""
                                        for (i in 0..s.length - 1) {
                                            val karakter = s[i]
                                            if (karakter != '\n')
                                                txt += karakter
                                        }
                                        setText(txt)
                                        var parent: ViewParent? = getParent()
                                        if (parent != null) {
                                            if (parent is BtPanel) {
                                                (parent as BtPanel).NextFocus()
                                            }
                                            else if (parent is LinearLayout){
                                                parent = (parent as LinearLayout).getParent()
                                                if (parent is BtPanel) {
                                                    (parent as BtPanel).NextFocus()
                                                }
                                                else if (parent is LinearLayout){
                                                    parent = (parent as LinearLayout).getParent()
                                                    if (parent is BtPanel)
                                                        (parent as BtPanel).NextFocus()
                                                }
                                                else {
                                                    clearFocus()
                                                }
                                            }
                                        }
                                    }
                                }
                                addTextChangedListener(this)
                            }

                            if (vbs && vbsScript.size > 0)
                            {
                                for (i in 0..vbsEvent.size-1)
                                {
                                    if (vbsEvent.get(i) == "OnAfterChange")
                                    {
                                        if (vbsScript.get(i).length > 0)
                                        {
                                            interpreter.eval(vbsScript.get(i))
                                        }
                                        break
                                    }
                                }
                            }
                            textChangeKontrol = true
                            btEditListener?.BtAfterChange()
                            textChangeKontrol = false
                        }
                    }
                }
                addTextChangedListener(textWatcher)
            }
            // Defaults are chosen only while alignment is -1. Text, phone, mail, date and both
            // time types get left, and floats get right. Multi-line stays -1 and falls through to
            // plain LEFT below. Left and right also centre the text vertically.
            if (alignment == -1) {
                if (btTypeOfField == FieldType.taString.fieldType || btTypeOfField == FieldType.taPhone.fieldType ||
                btTypeOfField == FieldType.taMail.fieldType) {
                    alignment = Alignment.taLeftJustify.fieldType
                } else if (btTypeOfField == FieldType.taFloat.fieldType) {
                    alignment = Alignment.taRightJustify.fieldType
                } else if (btTypeOfField == FieldType.taDate.fieldType) {
                    alignment = Alignment.taLeftJustify.fieldType
                } else if (btTypeOfField == FieldType.taShortTime.fieldType) {
                    alignment = Alignment.taLeftJustify.fieldType
                } else if (btTypeOfField == FieldType.taTime.fieldType) {
                    alignment = Alignment.taLeftJustify.fieldType
                }
            }
            if (alignment == Alignment.taCenter.fieldType) {
                setGravity(Gravity.CENTER)
            } else if (alignment == Alignment.taLeftJustify.fieldType) {
                setGravity(Gravity.LEFT or Gravity.CENTER_VERTICAL)
            } else if (alignment == Alignment.taRightJustify.fieldType) {
                setGravity(Gravity.RIGHT or Gravity.CENTER_VERTICAL)
            } else {
                setGravity(Gravity.LEFT)
            }
            // A long press goes to a helper button. barcodeBt, when present, gets the current
            // text. Otherwise lookupBt gets btOnEnterValue, which is refreshed here from
            // BtDataText when barcodeBt is null. Returning true consumes the press, so EditText's
            // own long-press handling does not run.
            setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    if (barcodeBt == null)
                        btOnEnterValue = BtDataText()
                    if (lookupBt == null)
                        lastText = BtDataText()
                    if (barcodeBt != null)
                        barcodeBt?.BitekBtClick(getText().toString())
                    else
                        lookupBt?.BitekBtClick(btOnEnterValue)
                    return true
                }
            })
        }
    }

    /**
     * Disabling resets the label and the background, hides the soft keyboard for this window and
     * disables the view. Enabling re-enables the view and, once Init has finished, re-runs Setup
     * to rebuild the watchers and listeners.
     */
    fun BtEnableChange(){
        if (!btEnable){
            if (focusLabel != null) {
                if (focusLabel!!.btTag != -100) {
                    focusLabel!!.setTextColor(Color.BLACK)
                    if (btDizaynType == 0)
                        focusLabel!!.setTypeface(null, Typeface.NORMAL)
                }
            }
            when(btDizaynType)
            {
                0
                ->
                {
                    setBackgroundResource(R.drawable.btedit2_dizayn)
                }
                1
                ->
                {
                    setBackgroundResource(R.drawable.btedit_dizayn)
                }
                3
                ->
                {
                    setBackgroundResource(R.drawable.btedit3_dizayn)
                }
                else
                ->
                {
                    setBackgroundResource(R.drawable.btedit2_dizayn)
                }
            }
            // The context is cast to Activity, so a context that is not an Activity throws
            // ClassCastException here.
            val activity = this.getContext() as Activity
            var imm: InputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0)
            setEnabled(false)
        }
        else
        {
            setEnabled(true)
            if (canSetup)
                Setup()
        }

    }

    /**
     * When nextFocusDownId points at this view, Enter reports BtExit and still reaches EditText.
     * When no next-focus id is set (-1), Enter moves focus to the next control of the owning
     * BtPanel and the key is consumed. Any other key, or Enter with a different next-focus id,
     * goes to EditText unchanged.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ENTER && nextFocusDownId == id) {
            btEditListener?.BtExit()
            return super.onKeyUp(keyCode, event)
        }
        else if (keyCode == KeyEvent.KEYCODE_ENTER && nextFocusDownId == -1)
        {
            var parent: ViewParent? = getParent()
            if (parent != null) {
                if (parent is BtPanel) {
                    parent.NextFocus()
                }
                else if (parent is LinearLayout){
                    parent = parent.getParent()
                    if (parent is BtPanel) {
                        parent.NextFocus()
                    }
                    else if (parent is LinearLayout){
                        parent = parent.getParent()
                        if (parent is BtPanel)
                            parent.NextFocus()
                    }
                    else {
                        clearFocus()
                    }
                }
            }
            return true
        }
        else
        {
            return super.onKeyUp(keyCode, event)
        }
    }


    /**
     * Dizayn runs here rather than in Init because btKontrolEditRef can be resolved only once the
     * view has a parent.
     */
    override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            if (!dizaynKontrol)
                Dizayn()
    }

    /**
     * Resolves btKontrolEditRef into btKontrolEdit and sets 4 dp horizontal padding. When
     * appContext is a BtAltForm with a non-null getCl, the search starts from that layout;
     * otherwise it starts from this view's parent, cast to View. dizaynKontrol is set first, so a
     * view that is invisible at its first attach never resolves the reference here.
     */
    fun Dizayn()
    {
        dizaynKontrol = true
        if (btVisible) {
            if (btKontrolEditRef != -1) {
                if (appContext is BtAltForm) {
                    var cl = (appContext as BtAltForm).getCl()
                    if (cl != null) {
                        btKontrolEdit = cl.findViewById(btKontrolEditRef)
                    }
                    else
                    {
                        var parent = this.getParent() as View
                        btKontrolEdit = parent.findViewById(btKontrolEditRef)
                    }
                }
                else
                {
                    var parent = this.getParent() as View
                    btKontrolEdit = parent.findViewById(btKontrolEditRef)
                }
            }
            setPadding(DpToPx(4f, this.context), 0, DpToPx(4f, this.context), 0)
        }
    }

    /**
     * True only while BtAfterChange runs from the text, phone and mail watchers, so text set
     * inside the listener does not re-enter it.
     */
    var textChangeKontrol = false

    /**
     * Gaining focus while enabled captures btOnEnterValue and lastText from BtDataText, highlights
     * the label and background, and runs the OnEnter script and then BtEnter. Losing focus, or any
     * change while disabled, restores the resting look. Only a loss while enabled also runs
     * OnBeforeExit, BtBeforeExit, OnExit and BtExit, in that order. super is called last, after
     * all callbacks.
     */
    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        if (focused && btEnable) {
            btOnEnterValue = BtDataText()
            if (focusLabel != null) {
                focusLabel!!.setTextColor(Color.RED)
                if (btDizaynType == 0) {
                    focusLabel!!.setTypeface(null, Typeface.BOLD)
                }
            }
            when(btDizaynType)
            {
                0
                ->
                {
                    setBackgroundResource(R.drawable.btedit2_dizayn2)
                }
                1
                ->
                {
                    setBackgroundResource(R.drawable.btedit_dizayn2)
                }
                3
                ->
                {
                    // Design 3 uses the same drawable whether focused or not.
                    setBackgroundResource(R.drawable.btedit3_dizayn)
                }
                else
                ->
                {
                    setBackgroundResource(R.drawable.btedit2_dizayn2)
                }
            }

            if (vbs && vbsScript.size > 0)
            {
                for (i in 0..vbsEvent.size-1)
                {
                    if (vbsEvent.get(i) == "OnEnter")
                    {
                        if (vbsScript.get(i).length > 0)
                        {
                            interpreter.eval(vbsScript.get(i))
                        }
                        break
                    }
                }
            }
            lastText = BtDataText()
            btEditListener?.BtEnter()
        }
        else if (!focused || !btEnable) {
            if (focusLabel != null) {
                if (focusLabel!!.btTag != -100) {
                    focusLabel!!.setTextColor(Color.BLACK)
                    if (btDizaynType == 0)
                        focusLabel!!.setTypeface(null, Typeface.NORMAL)
                }
            }
            when(btDizaynType)
            {
                0
                ->
                {
                    setBackgroundResource(R.drawable.btedit2_dizayn)
                }
                1
                ->
                {
                    setBackgroundResource(R.drawable.btedit_dizayn)
                }
                3
                ->
                {
                    setBackgroundResource(R.drawable.btedit3_dizayn)
                }
                else
                ->
                {
                    setBackgroundResource(R.drawable.btedit2_dizayn)
                }
            }

            if (!focused && btEnable)
            {
                if (vbs && vbsScript.size > 0)
                {
                    for (i in 0..vbsEvent.size-1)
                    {
                        if (vbsEvent.get(i) == "OnBeforeExit")
                        {
                            if (vbsScript.get(i).length > 0)
                            {
                                interpreter.eval(vbsScript.get(i))
                            }
                            break
                        }
                    }
                }
                btEditListener?.BtBeforeExit()

                if (vbs && vbsScript.size > 0)
                {
                    for (i in 0..vbsEvent.size-1)
                    {
                        if (vbsEvent.get(i) == "OnExit")
                        {
                            if (vbsScript.get(i).length > 0)
                            {
                                interpreter.eval(vbsScript.get(i))
                            }
                            break
                        }
                    }
                }
                btEditListener?.BtExit()
            }
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
    }

    /**
     * Unlike UnFocusActivities, this also drops focus. The label and background are then reset the
     * same way as the exit branch of onFocusChanged.
     */
    fun ClearFocus() {
        clearFocus()
        if (focusLabel != null) {
            if (focusLabel!!.btTag != -100) {
                focusLabel!!.setTextColor(Color.BLACK)
                if (btDizaynType == 0)
                    focusLabel!!.setTypeface(null, Typeface.NORMAL)
            }
        }
        when(btDizaynType)
        {
            0
            ->
            {
                setBackgroundResource(R.drawable.btedit2_dizayn)
            }
            1
            ->
            {
                setBackgroundResource(R.drawable.btedit_dizayn)
            }
            3
            ->
            {
                setBackgroundResource(R.drawable.btedit3_dizayn)
            }
            else
            ->
            {
                setBackgroundResource(R.drawable.btedit2_dizayn)
            }
        }
    }

    /**
     * Restores the unfocused look of the label and background without touching focus or running
     * exit callbacks.
     */
    fun UnFocusActivities() {
        if (focusLabel != null) {
            if (focusLabel!!.btTag != -100) {
                focusLabel!!.setTextColor(Color.BLACK)
                if (btDizaynType == 0)
                    focusLabel!!.setTypeface(null, Typeface.NORMAL)
            }
        }
        when(btDizaynType)
        {
            0
            ->
            {
                setBackgroundResource(R.drawable.btedit2_dizayn)
            }
            1
            ->
            {
                setBackgroundResource(R.drawable.btedit_dizayn)
            }
            3
            ->
            {
                setBackgroundResource(R.drawable.btedit3_dizayn)
            }
            else
            ->
            {
                setBackgroundResource(R.drawable.btedit2_dizayn)
            }
        }
    }

    /**
     * Writes a stored value in display form. Empty input resets by type: '0' for custom floats,
     * '0,' plus decimal zeros via BtDoldur_Chr for other floats, and '' otherwise. Float, date,
     * text and multi-line writes go through runOnUiThread, which runs at once on the UI thread and
     * is queued from other threads. BtAfterChange at the end is called directly, so from a
     * background thread it can fire before the text changes.
     */
    fun setString(str: String) {
        if (str.length == 0) {
            val activity = this.getContext() as Activity
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (btTypeOfField == FieldType.taFloat.fieldType) {
                        if (btDecimalType == DecimalType.dftCustom.fieldType) {
                            silKontrol = true
                            this@BtEdit.setText("0")
                            sonText = "0"
                            silKontrol = false
                        } else {
                            silKontrol = true
                            this@BtEdit.setText("0" + "," + BtDoldur_Chr("", decimal, '0'))
                            sonText = "0" + "," + BtDoldur_Chr("", decimal, '0')
                            silKontrol = false
                        }
                    } else {
                        this@BtEdit.setText("")
                    }
                }
            })
        } else if (btTypeOfField == FieldType.taTime.fieldType) {
            setText(str)
        } else if (btTypeOfField == FieldType.taShortTime.fieldType) {
        } else if (btTypeOfField == FieldType.taDate.fieldType) {
            val activity = this.getContext() as Activity
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    // With a 'T', the part before it is split on '-' and shown reversed, so
                    // 'y-m-dT…' gives 'd/m/y'. With a space, the part before the space is handled
                    // the same way. Otherwise the '.' parts are shown as second/first/third, so
                    // 'm.d.y' gives 'd/m/y', which reverses BtDataText's date output.
                    if (BtDelimitter(str, 'T').size == 1) {
                        if (BtDelimitter(str, ' ').size > 1) {
                            var ff = BtDelimitter(str, ' ')[0];
                            var gg = BtDelimitter(ff, '-');
                            setText(gg!![2] + "/" + gg!![1] + "/" + gg!![0]);
                        } else {
                            var orj = BtDelimitter(str, '.');
                            setText(orj!![1] + "/" + orj!![0] + "/" + orj!![2]);
                        }
                    } else {
                        var ff = BtDelimitter(str, 'T')[0];
                        var gg = BtDelimitter(ff, '-');
                        setText(gg!![2] + "/" + gg!![1] + "/" + gg!![0]);
                    }
                }
            })
        } else if (btTypeOfField == FieldType.taFloat.fieldType) {
            val activity = this.getContext() as Activity
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    // silKontrol keeps the float watcher from filtering this setText. The custom
                    // type accepts only text that parses as an Int and otherwise leaves the field
                    // unchanged. In the fixed form, a value equal to zero becomes '0,' plus
                    // SonunaEkle of '0'. A value containing '.' or ',' has its integer part passed
                    // through BtFloatToStrOnd and its fraction through SonunaEkle with decimal.
                    // Anything else is shown as given.
                    silKontrol = true
                    if (btDecimalType == DecimalType.dftCustom.fieldType) {
                        if (str.toIntOrNull() != null) {
                            sonText = BtFloatToStrOnd(str)
                            setText(sonText)
                        }
                    } else {
                        if (str.replace(',', '.').toDoubleOrNull() == 0.0) {
                            sonText = "0" + "," + SonunaEkle("0", decimal, '0')
                        } else if (KarakterSay(str, '.') > 0) {
                            sonText = BtFloatToStrOnd(BtDelimitter(str, '.')[0]).toString() + "," + SonunaEkle(BtDelimitter(str, '.')[1], decimal, '0')
                        } else if (KarakterSay(str, ',') > 0) {
                            sonText = BtFloatToStrOnd(BtDelimitter(str, ',')[0]).toString() + "," + SonunaEkle(BtDelimitter(str, ',')[1], decimal, '0')
                        } else {
                            sonText = str
                        }
                        setText(sonText)
                    }
                    silKontrol = false
                }
            })
        } else if (btTypeOfField == FieldType.taString.fieldType) {
            val activity = this.getContext() as Activity
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    setText(str)
                }
            })
        } else if (btTypeOfField == FieldType.taMultiLine.fieldType) {
            val activity = this.getContext() as Activity
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    setText(str)
                }
            })
        } else if (btTypeOfField == FieldType.taPhone.fieldType) {
            // Brackets, dashes, underscores and spaces are removed before display, so '(12) 3-4_5
            // 6' shows as '123456'. silKontrol keeps the phone watcher out, and sonText is set to
            // the same text.
            silKontrol = true
            var numara = str.replace("(", "")
            numara = numara.replace(")", "")
            numara = numara.replace("-", "")
            numara = numara.replace("_", "")
            numara = numara.replace(" ", "")
            setText(numara)
            sonText = numara
            silKontrol = false
        } else if (btTypeOfField == FieldType.taMail.fieldType) {
            setText(str)
        } else {
            setText(str)
        }

        btEditListener?.BtAfterChange()
    }

    fun SetText(str:String)
    {
        setString(str)
    }

    /**
     * Splits on '.' and shows the three parts in the order given, without the swap that setString
     * applies. Fields that are not dates are ignored.
     */
    fun setDate(str: String) {
        //Tarihi direkt ekleyebilmek için.
        if (btTypeOfField == FieldType.taDate.fieldType) {
            var tarih = BtDelimitter(str, '.')
            setText(tarih!![0] + "/" + tarih!![1] + "/" + tarih!![2])
        }
    }

    /**
     * Sets a date computed from today and formats it as zero-padded dd/MM/yyyy. The codes are: 0
     * today, 1 the locale's first day of the week, 2 six days after that, 3 the first of the
     * month, 4 the last of the month, 5 1 January, 6 31 December. Other codes, and fields that are
     * not dates, leave the text unchanged.
     */
    fun setDateWithType(dateType: Int) {
        //Tarihi direkt ekleyebilmek için.
        if (btTypeOfField == FieldType.taDate.fieldType) {
            val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy")
            val date = Calendar.getInstance()
            when (dateType) {
                0 -> //Tarih
                {
                    setText(simpleDateFormat.format(date.time))
                }
                1 -> //Hafta başı
                {
                    date.set(Calendar.DAY_OF_WEEK, date.firstDayOfWeek)
                    setText(simpleDateFormat.format(date.time))
                }
                2 -> //Hafta sonu
                {
                    date.set(Calendar.DAY_OF_WEEK, date.firstDayOfWeek + 6)
                    setText(simpleDateFormat.format(date.time))
                }
                3 -> //Ay başı
                {
                    date.set(Calendar.DAY_OF_MONTH, 1)
                    setText(simpleDateFormat.format(date.time))
                }
                4 -> //Ay sonu
                {
                    date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.getActualMaximum(Calendar.DAY_OF_MONTH))
                    setText(simpleDateFormat.format(date.time))
                }
                5 -> //Yıl başı
                {
                    date.set(date.get(Calendar.YEAR), Calendar.JANUARY, 1)
                    setText(simpleDateFormat.format(date.time))
                }
                6 -> //Yıl sonu
                {
                    date.set(date.get(Calendar.YEAR), Calendar.DECEMBER, 31)
                    setText(simpleDateFormat.format(date.time))
                }
            }
        }
    }

    //Veritabanı işlemleri için kullanılacak.
    //If is float then with dot(.) else with string.
    fun BtDataText(): String {
        // Empty text gives '' for dates and non-floats, '0' for custom floats and '0.00' for other
        // floats. A date 'd/m/y' is returned as 'm.d.y', which setString turns back into 'd/m/y'.
        if (this.getText().toString().length == 0) {
            if (btTypeOfField == FieldType.taDate.fieldType) {
                return ""
            } else if (btTypeOfField == FieldType.taFloat.fieldType) {
                if (btDecimalType == DecimalType.dftCustom.fieldType) {
                    return "0"
                } else
                    return "0.00"
            } else {
                return ""
            }
        } else if (btTypeOfField == FieldType.taDate.fieldType) {
            var tarih: ArrayList<String>? = null
            tarih = BtDelimitter(this.getText().toString(), '/')
            return tarih!![1] + "." + tarih!![0] + "." + tarih!![2]
        } else if (btTypeOfField == FieldType.taFloat.fieldType) {
            // Custom floats return the TekKarakterCikar result as it is. Fixed floats work on that
            // result as text. With no comma, text goes to KarakterDegistir with ',' and '.'. When
            // text is ',5' the parts are '' and '5', giving '0.5'. When the shown text is '12,'
            // the result is '12.00'. A lone ',' or '0,00' gives '0.00'. Anything else goes to
            // KarakterDegistir.
            if (btDecimalType == DecimalType.dftCustom.fieldType) {
                return TekKarakterCikar(this.getText().toString(), '.')
            } else {
                var text: String = TekKarakterCikar(this.getText().toString(), '.')
                if (text.length == 0) {
                    return "0.00"
                }
                if (!StringArama(text, ",")) {
                    return KarakterDegistir(TekKarakterCikar(text, '.'), ',', '.')
                } else {
                    if (BtDelimitter(text, ',')[0] == "" && BtDelimitter(text, ',')[1] != "") {
                        return "0." + BtDelimitter(text, ',')[1]
                    } else {
                        if (BtDelimitter(this.getText().toString(), ',')[1] == "" && BtDelimitter(this.getText().toString(), ',')[0] != "") {
                            return BtDelimitter(text, ',')[0] + ".00"
                        }
                    }
                }
                if (text == "," || (BtDelimitter(text, ',')[0] == "0" && BtDelimitter(text, ',')[1] == "00")) {
                    return "0.00"
                }
                return KarakterDegistir(text, ',', '.')
            }
        } else {
            return this.getText().toString()
        }
    }

    /**
     * Changes the type and rebuilds the watcher and listeners through Setup. An alignment chosen
     * by an earlier Setup is kept, because defaults apply only while it is -1.
     */
    fun setBtTypeOfField(type: FieldType) {
        this.btTypeOfField = type.fieldType
        if (textWatcher != null)
            removeTextChangedListener(textWatcher)
        Setup()
    }

    /**
     * Differs from Setup's alignment step in three ways. Only -1 with text, float, date or either
     * time type gets a default. Left and right carry no vertical centring. A value matching none
     * of the three alignments leaves gravity as it was.
     */
    fun setAligntment(alignment: Alignment)
    {
        this.alignment = alignment.fieldType
        if (this.alignment == -1) {
            if (btTypeOfField == FieldType.taString.fieldType) {
                this.alignment = Alignment.taLeftJustify.fieldType
            } else if (btTypeOfField == FieldType.taFloat.fieldType) {
                this.alignment = Alignment.taRightJustify.fieldType
            } else if (btTypeOfField == FieldType.taDate.fieldType) {
                this.alignment = Alignment.taLeftJustify.fieldType
            } else if (btTypeOfField == FieldType.taShortTime.fieldType) {
                this.alignment = Alignment.taLeftJustify.fieldType
            } else if (btTypeOfField == FieldType.taTime.fieldType) {
                this.alignment = Alignment.taLeftJustify.fieldType
            }
        }
        if (this.alignment == Alignment.taCenter.fieldType) {
            setGravity(Gravity.CENTER)
        } else if (this.alignment == Alignment.taLeftJustify.fieldType) {
            setGravity(Gravity.LEFT)
        } else if (this.alignment == Alignment.taRightJustify.fieldType) {
            setGravity(Gravity.RIGHT)
        }
    }
    //Boşmu diye.
    fun IsNull(): Boolean {
        // A float counts as null when BtDataText truncates to zero, so '0.75' is null. Other types
        // are null when BtDataText is empty.
        return if (btTypeOfField == FieldType.taFloat.fieldType) BtDataText().toFloat().toInt() == 0 else BtDataText().length == 0
    }

    fun NotIsNull(): Boolean {
        return IsNull() == false
    }

    fun GetAsString(): String {
        return this.BtDataText()
    }

    fun GetAsInteger(): Int {
        // Truncates through Float, so '12.9' gives 12. Text that does not parse as a number, such
        // as a date's 'm.d.y', throws NumberFormatException.
        return this.BtDataText().toFloat().toInt()
    }

    fun GetAsFloat(): Double {
        // Parses BtDataText as a Double, with '.' as the separator that fixed floats produce. An
        // empty text or date field yields '' here, which throws.
        return this.BtDataText().toDouble()
    }

    fun GetAsDate(): String {
        return this.BtDataText()
    }

    //SQL kullanımı için Trnk uygular.
    fun TrnkText(): String {
        return Trnk(BtDataText())
    }

    //SQL kullanımı için text alır.
    fun SQLText(): String {
        // Floats go out as BtDataText without Trnk; every other type goes through Trnk.
        val c = if (btTypeOfField != FieldType.taFloat.fieldType) TrnkText() else BtDataText()
        return c.toString()
    }

    // Checks the typed code against the lookup button's rows (compared here, its SQL stays as given): the row's
    // adAlani column goes to the form's BtEdit with that id; with kontrol an unknown code clears both
    fun CheckInRehber(kontrol: Boolean, adAlani: String) {
        val bt = lookupBt ?: return
        if (IsNull() || bt.btSQL.isEmpty()) return
        // Opens the lookup SQL with the button's web-service setting. The calling thread then
        // polls qry.serviceCheck every 50 ms until it is true before reading any rows.
        val qry = BtQuery()
        qry.btUseWebServis = bt.btUseWebServis
        qry.sql.text = bt.btSQL
        qry.Open()
        while (!qry.serviceCheck) Thread.sleep(50)
        // The code column is the first ';' part of btMasterFields. The scan stops at the first row
        // whose code equals BtDataText, so later rows with the same code are never read.
        val kodAlani = BtDelimitter(bt.btMasterFields, ';')[0]
        var ad: String? = null
        while (!qry.EOF() && ad == null) {
            if (qry.FieldByName(kodAlani).AsString() == BtDataText()) ad = qry.FieldByName(adAlani).AsString()
            qry.Next()
        }
        qry.Close()
        // The name edit is looked up in the root view by a resource id named like adAlani. When no
        // such view exists, or it is not a BtEdit, the result is null and the safe calls below
        // skip it.
        val adEdit = rootView.findViewById<View>(resources.getIdentifier(adAlani, "id", context.packageName)) as? BtEdit
        if (ad != null) adEdit?.SetText(ad)
        else if (kontrol) { SetText(""); adEdit?.SetText("") }
    }

    fun Clear() {
        // Goes through SetText(''), so a float resets to its zero form and BtAfterChange fires.
        SetText("")
    }

    fun setBtKontrolEdit(view: BtEdit, buyukMu: Boolean = false) {
        // Stores the control edit and its id, then rebuilds the watchers through Setup.
        btKontrolEdit = view
        btKontrolEditRef = view.id
        btKontrolBuyukMu = buyukMu

        if (textWatcher != null)
            removeTextChangedListener(textWatcher)
        Setup()
    }

    fun removeBtEditListener() {
        this.btEditListener = null
    }

    /**
     * Does nothing when the edit already has focus. Otherwise, the owning BtPanel, reached through
     * at most two LinearLayouts, drops its focus with ClearFocus before this edit requests focus.
     * With no BtPanel on that path, the edit just requests focus. A view with no parent does
     * nothing.
     */
    fun Focus() {
        if (!this.hasFocus()) {
            var parent: ViewParent? = getParent()
            if (parent != null) {
                if (parent is BtPanel) {
                    parent.ClearFocus()
                    requestFocus()
                }
                else if (parent is LinearLayout){
                    parent = parent.getParent()
                    if (parent is BtPanel) {
                        parent.ClearFocus()
                        requestFocus()
                    }
                    else if (parent is LinearLayout){
                        parent = parent.getParent()
                        if (parent is BtPanel)
                        {
                            parent.ClearFocus()
                            requestFocus()
                        }
                        else {
                            requestFocus()
                        }
                    }
                    else {
                        requestFocus()
                    }
                }
                else {
                    requestFocus()
                }
            }
        }
    }
}
