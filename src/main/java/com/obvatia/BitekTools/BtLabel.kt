/*
 * Implements a text label that acts as the caption of another form control and can restyle that
 * control's layout. Construction reads the XML attributes, attaches click and long-click
 * listeners, and tries to link the target named by FocusControl. Linking copies the label text
 * into the target's btCaption and needs a parent to look the id up, so in practice it completes in
 * onAttachedToWindow. There, if an enclosing BtPanel has dizaynKontrol set, Dizayn restyles the
 * label and rewrites the target's layout params, either as a weighted LinearLayout row
 * (btDizaynType 0) or side by side in a RelativeLayout (type 1). Scrolling labels instead start a
 * background thread that is fed from a padded character buffer.
 */
package com.obvatia.BitekTools

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.obvatia.bitekmobil.AlignType
import com.obvatia.bitekmobil.BtLabelEventListener
import com.obvatia.bitekmobil.DisplayType
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.LabelType
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.appContext

class BtLabel : TextView {

    /**
     * Stored only by setBtLabelEventListener in this class; internal, so other classes in the
     * module read it.
     */
    internal var mListener:BtLabelEventListener? = null
    /**
     * Non-null once KayanYaziThread has started a thread, which keeps that method from starting a
     * second one.
     */
    var kayanYaziThread: Thread? = null
    /**
     * Set first thing in Dizayn; onAttachedToWindow restyles only while it is false, so
     * re-attaching does not apply the design twice.
     */
    var dizaynKontrol = false
    /**
     * Read only by Setup. When Setup runs from the constructor it is still false, so setting it
     * later only affects calls made through setFocusControl.
     */
    var gridLabel:Boolean = false
    var vbs:Boolean = false

    internal lateinit var focusControl: View
    /**
     * -1 means no linked control, which is also the getResourceId default. Otherwise it holds the
     * view id that FocusKontrol and Dizayn search for in the parent's subtree.
     */
    var focusControlRef:Int = -1
        private set
    private var btAlignType: Int = AlignType.alNone.fieldType
    internal var btDisplayType: Int = DisplayType.None.fieldType
    private var btlabelType: Int = LabelType.ltLabel.fieldType
    var btDizaynType: Int = 0
    var btFullText:String = ""
    var btTag:Int = -1
    var btName:String=""
    var vbsScript:ArrayList<String> = ArrayList<String>()
    var vbsEvent:ArrayList<String> = ArrayList<String>()
    /**
     * Filled by KayanYaziThread with the label's characters followed by ten spaces. It is public,
     * and the runnable receives this label.
     */
    val textArr = ArrayList<Char>()


    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context,
        attrs,
        defStyleAttr) {
        init(context, attrs, defStyleAttr)
    }

    /**
     * Attributes missing from XML keep the defaults given here: 0 for the type fields, -1 for
     * BtTag and FocusControl, and "" for both strings.
     */
    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int){
        val typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.BtLabel, defStyleAttr, 0
        )
        try {
            btlabelType = typedArray.getInteger(R.styleable.BtLabel_BtLabelType, 0)
            btAlignType = typedArray.getInteger(R.styleable.BtLabel_Align, 0)
            btDisplayType = typedArray.getInteger(R.styleable.BtLabel_BtDisplayType, 0)
            focusControlRef = typedArray.getResourceId(R.styleable.BtLabel_FocusControl,-1)
            btTag = typedArray.getInteger(R.styleable.BtLabel_BtTag,-1)
            btDizaynType = typedArray.getInteger(R.styleable.BtLabel_BtDizaynType,0)
            btFullText = typedArray.getString(R.styleable.BtLabel_BtFullText) ?: ""
            btName = typedArray.getString(R.styleable.BtLabel_btName) ?: ""
            // Any exception thrown by an attribute read is swallowed. The fields read after it
            // keep their property defaults, and Setup is skipped for this instance.
            Setup()
        }catch (e:Exception){

        }finally {
            // Runs whether or not reading failed, so the TypedArray is always returned to the
            // framework.
            typedArray.recycle()
        }
    }

    /**
     * Scrolling labels get no click handlers. Each call installs fresh listener objects, which
     * replace any earlier ones.
     */
    private fun Setup() {
        if (!gridLabel && btlabelType!= LabelType.ltScrolling.fieldType) {
            setOnClickListener(BtLabelClickListener(this@BtLabel))
            setOnLongClickListener(BtLabelLongClickListener(this@BtLabel))

            // During construction there is no parent and focusControl is unset, so FocusKontrol
            // returns at once. The link is made later, on attach or through setFocusControl.
            FocusKontrol()
        }
    }

    /**
     * Runs only once per label, only for ltScrolling, and only when the text is not empty.
     * Otherwise it leaves textArr and the thread untouched.
     */
    fun KayanYaziThread(){
        if(kayanYaziThread == null && btlabelType == LabelType.ltScrolling.fieldType){
            if(text.toString().length > 0){
                for (i in 0 until text.toString().length) {
                    textArr.add(text[i])
                }
                // 0..9 is inclusive, so ten spaces are appended. The text "Hi" gives a buffer of
                // 12 characters.
                for (i in 0..9) {
                    textArr.add(' ')
                }
                // Forces a single ellipsized italic line before the thread starts, so the
                // scrolling text stays on one row.
                ellipsize = TextUtils.TruncateAt.END
                maxLines = 1
                setTypeface(null, Typeface.ITALIC)
                // The !! throws NullPointerException if appContext has not been set, and in that
                // case no thread is started.
                kayanYaziThread = Thread(BtLabelKayanYaziRunnable(this@BtLabel, appContext!!))
                kayanYaziThread?.start()
            }
        }
    }

    /**
     * Copies this label's current text into the target's btCaption and registers this label as its
     * focusLabel. The caption is a snapshot; later text changes reach the target only if this runs
     * again. The target is looked up by id inside the parent's subtree; without a parent, the
     * control already set is used.
     */
    fun FocusKontrol(){
        if(focusControlRef != -1){
            val tmpParent = parent as? View
            // The id is searched within the parent's whole subtree, so the target may be a sibling
            // or sit deeper inside the parent.
            if (tmpParent != null)
                focusControl = tmpParent.findViewById<View>(focusControlRef)
            else if (!this::focusControl.isInitialized)
                return
            // Only these six types are linked. A view of any other type is stored in focusControl
            // but gets no caption.
            if (focusControl is BtEdit) {
                (focusControl as BtEdit).btCaption = text.toString()
                (focusControl as BtEdit).focusLabel = this
            } else if (focusControl is BtComboBox) {
                (focusControl as BtComboBox).btCaption = text.toString()
                (focusControl as BtComboBox).focusLabel = this
            } else if (focusControl is BtCheck) {
                (focusControl as BtCheck).btCaption = text.toString()
                (focusControl as BtCheck).focusLabel = this
            } else if (focusControl is BtRadioGroup) {
                (focusControl as BtRadioGroup).btCaption = text.toString()
                (focusControl as BtRadioGroup).focusLabel = this
            } else if (focusControl is BtListBox) {
                (focusControl as BtListBox).btCaption = text.toString()
                (focusControl as BtListBox).focusLabel = this
            }else if (focusControl is BtImage) {
                (focusControl as BtImage).btCaption = text.toString()
                (focusControl as BtImage).focusLabel = this
            }
        }
    }

    /**
     * The label now has a parent, so FocusKontrol can find its target. This also gives
     * BtRadioGroup and BtListBox their caption, which Dizayn's type 0 branch does not set.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        FocusKontrol()

        // Looks at most three levels up: a direct BtPanel, a LinearLayout inside a BtPanel, or a
        // LinearLayout nested in a LinearLayout inside a BtPanel. Deeper panels are not found.
        if(parent is BtPanel){
            if((parent as BtPanel).dizaynKontrol && !this.dizaynKontrol)
                Dizayn()
        }
        else if(parent is LinearLayout){
            if((parent as LinearLayout).parent is BtPanel){
                val tmpBtPanel = (parent as LinearLayout).parent as BtPanel
                if(tmpBtPanel.dizaynKontrol && !this.dizaynKontrol)
                    Dizayn()
            }else if((parent as LinearLayout).parent is LinearLayout){
                val tmpLinear = (parent as LinearLayout).parent as LinearLayout
                if(tmpLinear.parent is BtPanel){
                    val tmpBtPanel = tmpLinear.parent as BtPanel
                    if(tmpBtPanel.dizaynKontrol && !this.dizaynKontrol)
                        Dizayn()
                }
            }
        }
    }

    /**
     * Applies the design look to this label and to its linked control. It reads parent without a
     * null check and throws if the label is detached.
     */
    fun Dizayn(){
        // Set before any styling so that a later attach does not call this method again.
        this.dizaynKontrol = true
        if(focusControlRef != -1){
            // The lookup is repeated here rather than reusing the earlier one, so the control
            // currently under that id is the one that gets restyled.
            focusControl = (parent as View).findViewById<View>(focusControlRef)

            // Type 0 expects the label and its control to sit in LinearLayout rows sized by
            // weights. Type 1 positions them with RelativeLayout margins.
            if(btDizaynType == 0){
                this.setBackgroundResource(R.drawable.btlabel2_dizayn)
                if (focusControl is BtEdit) {
                    (focusControl as BtEdit).btCaption = text.toString()
                    (focusControl as BtEdit).focusLabel = this

                    // With width 0 and weight 1, the barcode button gets a share of the row's free
                    // space instead of its own width.
                    if((focusControl as BtEdit).barcodeBt != null){
                        if((focusControl as BtEdit).parent is LinearLayout) {
                            //          BARKOD IÇIN AYARLANAN PARAMETRELER
                            val barkod = LinearLayout.LayoutParams(DpToPx(0f, context), ViewGroup.LayoutParams.MATCH_PARENT, 1.0f)
                            (focusControl as BtEdit).barcodeBt!!.layoutParams = barkod
                        }
                    }
                    if((focusControl as BtEdit).lookupBt != null){
                        // focusLabel was set to this on the lines above, so the check is really
                        // whether this label's btTag is -100.
                        val gizleButon = ((focusControl as BtEdit).focusLabel?.btTag == -100)
                        if(!gizleButon){
                            focusControl.setBackgroundResource(R.drawable.btedit2_dizayn)
                            if((focusControl as BtEdit).parent is LinearLayout){
                                //          BUTON VE TEXTBOXA AYARLANAN PARAMETRELER
                                val tmpTextParam = LinearLayout.LayoutParams(DpToPx(0f, context), ViewGroup.LayoutParams.MATCH_PARENT, 6f)
                                // Weights 6 and 1 split the edit's row between field and button.
                                // With 700 px free, the field gets 600 and the button 100.
                                focusControl.layoutParams = tmpTextParam
                                val tmpButtonParam = LinearLayout.LayoutParams(DpToPx(0f, context), ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                                (focusControl as BtEdit).lookupBt!!.layoutParams = tmpButtonParam
                            }
                        }else{
                            focusControl.setBackgroundResource(R.drawable.btedit2_dizayn)
                            if((focusControl as BtEdit).parent is LinearLayout){
                                //          BUTON VE TEXTBOXA AYARLANAN PARAMETRELER
                                val tmpTextParam = LinearLayout.LayoutParams(DpToPx(0f, context), ViewGroup.LayoutParams.MATCH_PARENT)
                                // The field keeps width 0 with no weight, and the lookup button is
                                // fixed at 40 dp.
                                focusControl.layoutParams = tmpTextParam
                                val tmpButtonParam = LinearLayout.LayoutParams(DpToPx(40f, context), ViewGroup.LayoutParams.MATCH_PARENT)
                                (focusControl as BtEdit).lookupBt!!.layoutParams = tmpButtonParam
                            }
                        }
                    }else{
                        focusControl.setBackgroundResource(R.drawable.btedit2_dizayn)
                        if((focusControl as BtEdit).parent is LinearLayout){
                            // Without a lookup button, the edit fills its parent in both
                            // directions.
                            val tmpTextParam = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                            focusControl.layoutParams = tmpTextParam
                        }
                    }
                    // New params replace the old ones. Only the width is kept, height becomes
                    // MATCH_PARENT, and the other margins and any weight drop to their defaults.
                    if (this.parent is LinearLayout) {
                        val tmpIlk = this.layoutParams.width
                        var param = LinearLayout.LayoutParams(tmpIlk, ViewGroup.LayoutParams.MATCH_PARENT)
                        param.topMargin = 0
                        this.layoutParams = param
                    }
                    this.gravity = Gravity.CENTER_VERTICAL
                    this.setPadding(DpToPx(4f, context), 0, DpToPx(4f, context), 0)

                } else if (focusControl is BtComboBox) {
                    (focusControl as BtComboBox).btCaption = text.toString()
                    (focusControl as BtComboBox).focusLabel = this
                    (focusControl as BtComboBox).gravity = Gravity.CENTER_VERTICAL
                    if((focusControl as BtComboBox).lookupBt != null){
                        // The combo box uses the same 6 to 1 split as the edit but gets the
                        // combobox background.
                        focusControl.setBackgroundResource(R.drawable.btcombobox2_dizayn)
                        if((focusControl as BtComboBox).parent is LinearLayout){
                            //          BUTON VE TEXTBOXA AYARLANAN PARAMETRELER
                            val tmpTextParam = LinearLayout.LayoutParams(DpToPx(0f, context), ViewGroup.LayoutParams.MATCH_PARENT, 6f)
                            focusControl.layoutParams = tmpTextParam
                            val tmpButtonParam = LinearLayout.LayoutParams(DpToPx(0f, context), ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                            (focusControl as BtComboBox).lookupBt!!.layoutParams = tmpButtonParam
                        }
                    }else{
                        focusControl.setBackgroundResource(R.drawable.btcombobox2_dizayn)
                        if((focusControl as BtComboBox).parent is LinearLayout){
                            val tmpTextParam = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                            focusControl.layoutParams = tmpTextParam
                        }
                    }
                    if (this.parent is LinearLayout) {
                        val tmpIlk = this.layoutParams.width
                        var param = LinearLayout.LayoutParams(tmpIlk, ViewGroup.LayoutParams.MATCH_PARENT)
                        param.topMargin = 0
                        this.layoutParams = param
                    }
                    this.gravity = Gravity.CENTER_VERTICAL
                    this.setPadding(DpToPx(4f, context), 0, DpToPx(4f, context), 0)

                } else if (focusControl is BtCheck) {
                    (focusControl as BtCheck).btCaption = text.toString()
                    (focusControl as BtCheck).focusLabel = this
                    (focusControl as BtCheck).gravity = Gravity.CENTER_VERTICAL
                    // The check box gets the label's own background drawable and fills its
                    // LinearLayout parent.
                    focusControl.setBackgroundResource(R.drawable.btlabel2_dizayn)
                    if((focusControl as BtCheck).parent is LinearLayout){
                        val tmpTextParam = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        focusControl.layoutParams = tmpTextParam
                    }
                    if (this.parent is LinearLayout) {
                        val tmpIlk = this.layoutParams.width
                        var param = LinearLayout.LayoutParams(tmpIlk, ViewGroup.LayoutParams.MATCH_PARENT)
                        param.topMargin = 0
                        this.layoutParams = param
                    }
                    this.gravity = Gravity.CENTER_VERTICAL
                    this.setPadding(DpToPx(4f, context), 0, DpToPx(4f, context), 0)

                } else if (focusControl is BtImage) {
                    (focusControl as BtImage).btCaption = text.toString()
                    (focusControl as BtImage).focusLabel = this
                    // The image and an empty spacer TextView each take weight 3, and the lookup
                    // button takes weight 1. Sharing 700 px, that gives 300, 300 and 100.
                    if((focusControl as BtImage).lookupBt != null){
                        if((focusControl as BtImage).parent is LinearLayout){
                            val tmpTextParam = LinearLayout.LayoutParams(DpToPx(0f, context), ViewGroup.LayoutParams.MATCH_PARENT, 3f)
                            focusControl.layoutParams = tmpTextParam
                        }
                        // A new spacer is added on every call. onAttachedToWindow makes only one
                        // such call per label, because dizaynKontrol is set first.
                        val newText = TextView(context)
                        newText.text=""
                        if(this.parent is LinearLayout) {
                            val tmpTextParam = LinearLayout.LayoutParams(DpToPx(0f, context), ViewGroup.LayoutParams.MATCH_PARENT, 3f)
                            newText.layoutParams = tmpTextParam
                        }
                        newText.setBackgroundResource(R.drawable.btlabel2_dizayn)
                        // The spacer is appended at the end of the label's parent, and only when
                        // that parent is a LinearLayout or a BtPanel.
                        if(this.parent is LinearLayout) {
                            (this.parent as LinearLayout).addView(newText)
                        }else if(this.parent is BtPanel) {
                            (this.parent as BtPanel).addView(newText)
                        }
                        val tmpButtonParam = LinearLayout.LayoutParams(DpToPx(0f, context), ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                        (focusControl as BtImage).lookupBt!!.layoutParams = tmpButtonParam

                        // Removing and re-adding the button moves it to the last position in the
                        // label's parent, after the spacer that was just added.
                        if(this.parent is LinearLayout) {
                            (this.parent as LinearLayout).removeView((focusControl as BtImage).lookupBt!!)
                            (this.parent as LinearLayout).addView((focusControl as BtImage).lookupBt!!)
                        }else if(this.parent is BtPanel) {
                            (this.parent as BtPanel).removeView((focusControl as BtImage).lookupBt!!)
                            (this.parent as BtPanel).addView((focusControl as BtImage).lookupBt!!)
                        }
                    }else{
                        if((focusControl as BtImage).parent is LinearLayout){
                            val imageParam = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                            focusControl.layoutParams = imageParam
                        }
                    }
                    if (this.parent is LinearLayout) {
                        val tmpIlk = this.layoutParams.width
                        var param = LinearLayout.LayoutParams(tmpIlk, ViewGroup.LayoutParams.MATCH_PARENT)
                        param.topMargin = 0
                        this.layoutParams = param
                    }
                    this.gravity = Gravity.CENTER_VERTICAL
                    this.setPadding(DpToPx(4f, context), 0, DpToPx(4f, context), 0)

                }
            }else if(btDizaynType == 1){
                if (focusControl is BtEdit) {
                    (focusControl as BtEdit).btCaption = text.toString()
                    (focusControl as BtEdit).focusLabel = this
                    focusControl.setBackgroundResource(R.drawable.btedit_dizayn)
                    // The cast throws ClassCastException unless the label's params are
                    // RelativeLayout.LayoutParams, so type 1 requires a RelativeLayout parent.
                    val layoutParams: RelativeLayout.LayoutParams = this.layoutParams as RelativeLayout.LayoutParams
                    val tmpWidth:Int = focusControl.layoutParams.width
                    val tmpHeight:Int = focusControl.layoutParams.height
                    val btLabel2_dizayn = RelativeLayout.LayoutParams(tmpWidth, tmpHeight)
                    btLabel2_dizayn.apply {
                        topMargin = layoutParams.topMargin
                        // Places the control 10 px, not dp, to the right of the label. A
                        // leftMargin of 20 and a width of 100 give 130. A WRAP_CONTENT width of -2
                        // would give 28.
                        leftMargin = layoutParams.leftMargin + layoutParams.width + 10
                    }
                    // Fresh params keep only the control's width and height, so its other
                    // RelativeLayout rules and margins are dropped.
                    focusControl.layoutParams = btLabel2_dizayn

                } else if (focusControl is BtComboBox) {
                    (focusControl as BtComboBox).btCaption = text.toString()
                    (focusControl as BtComboBox).focusLabel = this

                    focusControl.setBackgroundResource(R.drawable.btcombobox_dizayn)
                    val layoutParams: RelativeLayout.LayoutParams = this.layoutParams as RelativeLayout.LayoutParams
                    val tmpWidth:Int = focusControl.layoutParams.width
                    val tmpHeight:Int = focusControl.layoutParams.height
                    val btLabel2_dizayn = RelativeLayout.LayoutParams(tmpWidth, tmpHeight)
                    btLabel2_dizayn.apply {
                        topMargin = layoutParams.topMargin
                        leftMargin = layoutParams.leftMargin + layoutParams.width + 10
                    }
                    focusControl.layoutParams = btLabel2_dizayn

                } else if (focusControl is BtCheck) {
                    (focusControl as BtCheck).btCaption = text.toString()
                    (focusControl as BtCheck).focusLabel = this

                    val layoutParams: RelativeLayout.LayoutParams = this.layoutParams as RelativeLayout.LayoutParams
                    val tmpWidth:Int = focusControl.layoutParams.width
                    val tmpHeight:Int = focusControl.layoutParams.height
                    val btLabel2_dizayn = RelativeLayout.LayoutParams(tmpWidth, tmpHeight)
                    btLabel2_dizayn.apply {
                        topMargin = layoutParams.topMargin
                        leftMargin = layoutParams.leftMargin + layoutParams.width + 10
                    }
                    focusControl.layoutParams = btLabel2_dizayn

                } else if (focusControl is BtImage) {
                    (focusControl as BtImage).btCaption = text.toString()
                    (focusControl as BtImage).focusLabel = this
                    val layoutParams: RelativeLayout.LayoutParams = this.layoutParams as RelativeLayout.LayoutParams
                    // The label's own params are changed in place and reassigned so the new top
                    // margin takes effect. The image then lines up with the label's top, 3 dp
                    // lower.
                    layoutParams.topMargin =layoutParams.topMargin + DpToPx(3f, context)
                    this.layoutParams =layoutParams
                    val tmpWidth:Int = focusControl.layoutParams.width
                    val tmpHeight:Int = focusControl.layoutParams.height
                    val btLabel2_dizayn = RelativeLayout.LayoutParams(tmpWidth, tmpHeight)
                    btLabel2_dizayn.apply {
                        topMargin = layoutParams.topMargin
                        leftMargin = layoutParams.leftMargin + layoutParams.width + 10
                    }
                    focusControl.layoutParams = btLabel2_dizayn
                } else if (focusControl is BtRadioGroup) {
                    val layoutParams: RelativeLayout.LayoutParams = this.layoutParams as RelativeLayout.LayoutParams
                    val tmpWidth:Int = focusControl.layoutParams.width
                    val tmpHeight:Int = focusControl.layoutParams.height
                    val btLabel2_dizayn = RelativeLayout.LayoutParams(tmpWidth, tmpHeight)
                    btLabel2_dizayn.apply {
                        topMargin = layoutParams.topMargin
                        leftMargin = layoutParams.leftMargin + layoutParams.width + 10
                    }
                    focusControl.layoutParams = btLabel2_dizayn
                } else if (focusControl is BtListBox) {
                    val layoutParams: RelativeLayout.LayoutParams = this.layoutParams as RelativeLayout.LayoutParams
                    val tmpWidth:Int = focusControl.layoutParams.width
                    val tmpHeight:Int = focusControl.layoutParams.height
                    val btLabel2_dizayn = RelativeLayout.LayoutParams(tmpWidth, tmpHeight)
                    btLabel2_dizayn.apply {
                        topMargin = layoutParams.topMargin
                        leftMargin = layoutParams.leftMargin + layoutParams.width + 10
                    }
                    focusControl.layoutParams = btLabel2_dizayn
                }
            }
        }

        // Text styling depends only on the label type. Types other than ltLabel and ltHeader keep
        // their current colour and size.
        if(btlabelType == LabelType.ltLabel.fieldType){
            setTextColor(Color.BLACK)
            textSize = 16f
        }else if(btlabelType == LabelType.ltHeader.fieldType){
            // Headers get one of two backgrounds. btTag -100 selects btlabel_header in either
            // design type, and otherwise only type 0 gets btlabel2_dizayn.
            if(btTag!=-100 && btDizaynType==0)
                this.setBackgroundResource(R.drawable.btlabel2_dizayn)
            if(btTag==-100){
                this.setBackgroundResource(R.drawable.btlabel_header)
            }
            this.setTypeface(null,Typeface.BOLD)
            setTextColor(Color.rgb(255,255,255))
            textSize = 20f
            if(btDizaynType == 0){
                if(this.parent is LinearLayout){
                    val tmpWidth = this.layoutParams.width
                    var param = LinearLayout.LayoutParams(tmpWidth, ViewGroup.LayoutParams.MATCH_PARENT)
                    param.topMargin = 0
                    this.layoutParams = param
                }
                this.gravity = Gravity.CENTER_VERTICAL
                this.setPadding(DpToPx(4f, context), 0, DpToPx(4f, context), 0)
            }
        }
        // invalidate redraws right away on the calling thread. postInvalidate queues one more
        // redraw through the view's message loop.
        this.invalidate()
        this.postInvalidate()
    }

    /**
     * Setup reinstalls the listeners and runs FocusKontrol. With a parent present, that replaces
     * the stored view with whatever the parent's subtree holds under the same id. If the view has
     * no id (-1), no caption is copied.
     */
    fun setFocusControl(focusControl:View){
        this.focusControl = focusControl
        this.focusControlRef = focusControl.id
        Setup()
    }

    /**
     * Throws UninitializedPropertyAccessException if no control has been linked yet, since
     * focusControl is lateinit.
     */
    fun getFocusControl():View{
        return this.focusControl
    }

    /**
     * Only stores the type. Listeners and scrolling are set up from it only when Setup or
     * KayanYaziThread next run.
     */
    fun setBtLabelType(type:LabelType){
        this.btlabelType = type.fieldType
    }

    fun getBtLabelType():Int{
        return this.btlabelType
    }

    fun setBtAlignType(type:AlignType){
        this.btAlignType = type.fieldType
    }

    fun setBtDisplayType(type: DisplayType){
        this.btDisplayType = type.fieldType
    }

    fun getBtDisplayType():Int{
        return this.btDisplayType
    }

    /**
     * Hiding uses INVISIBLE, so the label keeps its space in the layout.
     */
    fun setBtVisible(b: Boolean) { visibility = if (b) View.VISIBLE else View.INVISIBLE }

    /**
     * Replaces any earlier listener. Only one listener is held at a time.
     */
    fun setBtLabelEventListener(eventListener:BtLabelEventListener){
        this.mListener = eventListener
    }

}
