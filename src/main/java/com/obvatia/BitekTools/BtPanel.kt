/*
 * A RelativeLayout that gathers labelled input controls placed inside it, arranges them once it is
 * attached, and can shrink to a header strip. Dizayn does the layout. It pulls nested controls up
 * into the panel and sorts the BtLabel children by btTag. It then either moves each label and its
 * focusControl into horizontal rows of a vertical LinearLayout (btDizaynType 0) or positions them
 * by margins (btDizaynType 1), and measures defHeight. visibleButon, the header-label tap, Open
 * and Close all share btOpened, btOpenable and defHeight to switch the height between defHeight
 * and a 40dp or 45dp strip. The other methods walk getChildsBtPanel(this) to clear, check, enable,
 * focus, read or hide controls by btName, and BtPanelPost writes the named values through a
 * BtQuery.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtPanelEventListener
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtPanelToFields
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.FieldType
import com.obvatia.bitekmobil.LabelType
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.RunType
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.getChildsBtPanel
import com.obvatia.bitekmobil.isBtComponent
import com.obvatia.bitekmobil.isFocusableComponent

/**
 * Must be created with an Activity context, because the click handler and BtClearValues cast
 * context to Activity.
 */
class BtPanel : RelativeLayout {

    /**
     * Labels that Dizayn arranges, rebuilt on each run. After sorting they are in ascending btTag
     * order, and labels[0] decides whether a header with visibleButon is built (btTag -100).
     */
    private val labels = ArrayList<BtLabel>()
    private var btBackground = 0

    /**
     * Chooses the arrangement in Dizayn: 0 builds LinearLayout rows and 1 sets RelativeLayout
     * margins. Any other value skips arrangement, but the height steps at the end of Dizayn still
     * run. Read from BtDizaynType, default 0.
     */
    var btDizaynType: Int = 0
    /**
     * Full open height in pixels, measured at the end of Dizayn. Open, the header-label tap and
     * visibleButon's click restore the panel to it. It stays 0 when there are no labels.
     */
    var defHeight = 0
    /**
     * Guard for Dizayn: true after a complete run, so attaching again rebuilds nothing. Remove and
     * Open(true) clear it to force a rebuild.
     */
    var dizaynKontrol: Boolean = false
    /**
     * Open/close toggle beside the header label. It stays null when the lowest sorted btTag is not
     * -100, and then Open and Close do nothing.
     */
    var visibleButon: BitekBt? = null
    var vbs: Boolean = false
    /**
     * Receives BtOpenChange when the height switches between open and closed, and
     * BtAfterOpenCloseClicked after each tap on the toggle or the header label.
     */
    private var btPanelListener: BtPanelEventListener? = null

    var btFieldName = ""
    var btName = ""

    var vbsScript: ArrayList<String> = ArrayList()
    var vbsEvent: ArrayList<String> = ArrayList()

    /**
     * Current open state. It starts from BtOpened, which defaults to btOpenable, so a panel that
     * cannot open starts closed.
     */
    var btOpened: Boolean = true
    /**
     * When false, the toggle cannot open the panel, Dizayn leaves it collapsed and Open does
     * nothing. A tap on the header label can still close an open panel.
     */
    var btOpenable: Boolean = true

    /**
     * Gap in dp added after each line in the btDizaynType 1 height sums. A value of 0 or below
     * adds nothing after most lines, and 6dp after an image line. Defaults to 3.
     */
    var btLineSep = 0

    /**
     * Each constructor ends in init, so attributes and the click handler are set up however the
     * view is created or inflated.
     */
    constructor(context: Context) : super(context) { init(context, null, 0) }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(context, attrs, 0) }

    constructor(
        context: Context, attrs: AttributeSet,
        defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(context, attrs, defStyleAttr) }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {

        // With attrs null, as from the one-argument constructor, every value below comes from its
        // default.
        val a = context.obtainStyledAttributes(attrs, R.styleable.BtPanel, defStyle, 0)

        try {
            // A missing string attribute reads as null and is stored as an empty string.
            btFieldName = if (a.getString(R.styleable.BtPanel_BtFieldName) != null) a.getString(R.styleable.BtPanel_BtFieldName) else ""
            btName = if (a.getString(R.styleable.BtPanel_btName) != null) a.getString(R.styleable.BtPanel_btName) else ""
            btOpenable = a.getBoolean(R.styleable.BtPanel_BtOpenable, true)
            // The BtOpened default is the btOpenable value read on the line before, so that line
            // must stay first.
            btOpened = a.getBoolean(R.styleable.BtPanel_BtOpened, btOpenable)
            btLineSep = a.getInt(R.styleable.BtPanel_BtLineSep, 3)
            btDizaynType = a.getInt(R.styleable.BtPanel_BtDizaynType, 0)
            // Setup runs inside the try, so if reading an attribute throws, the click handler is
            // never set and the error is only printed.
            Setup()
        } catch (e: Exception) {
            println(e.message)
        } finally {
            // recycle sits in finally, so the TypedArray is released on both success and failure.
            a.recycle()
        }
    }

    /**
     * A tap on the panel's own background takes focus from the controls through ClearFocus and
     * hides the soft keyboard for this window.
     */
    private fun Setup() {
        setOnClickListener(object: View.OnClickListener {
            override fun onClick(view:View) {
                ClearFocus()
                // The cast to Activity throws if the panel was built with any other Context.
                val imm = (context as Activity).getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(windowToken, 0)
            }
        })
    }

    /**
     * Dizayn runs here, once the views declared in the layout are in place. dizaynKontrol keeps
     * later attaches from rebuilding.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Dizayn()
    }

    /**
     * Builds the layout in a fixed order. It lifts nested controls, drops empty containers,
     * collects headers, picks the labels that take part, sorts them, arranges them by
     * btDizaynType, then measures defHeight and applies the open or closed height. Each step needs
     * the one before: sorting needs the final labels list, and measuring needs the views already
     * placed.
     */
    fun Dizayn() {
        if (!dizaynKontrol) {

            labels.clear()

            val headers = ArrayList<View>() // Label Örnekleme ve Yüksekliği Hesaplama
            // With no labels it stays 0, and the panel's height is then set to 0 at the end.
            defHeight = 0
            // Replaced in btDizaynType 0. For other types this instance never joins the view tree
            // and is not measured.
            var ll = LinearLayout(context)

            // First pass. A Bt component whose parent is a LinearLayout other than this panel
            // becomes a direct child, unless that LinearLayout is tagged "-100"; those keep their
            // content as header material. Components under other kinds of parent stay where they
            // are. Each BitekBt found gets its own Dizayn.
            for (child in getChildsBtPanel(this)) {

                if (child.parent !== this && isBtComponent(child)) {//İç içe panellerden gelen kontroller dışarı alınıyor
                    if (child.parent is LinearLayout) {
                        if ((child.parent as LinearLayout).tag != "-100") {
                            (child.parent as LinearLayout).removeView(child)
                            // The view is removed from its old parent first, because Android will
                            // not add a view that still has a parent.
                            this.addView(child)
                        }
                    }
                }

                if (child is BitekBt) {
                    child.Dizayn()
                }

            }

            for (child in getChildsBtPanel(this)) { //Çocukları Tarıyalım Panel Header'ı Diye

                // Empty LinearLayouts left behind by the first pass are removed. Ones tagged
                // "-100" are kept even when empty and are gathered as headers.
                if (child is LinearLayout) {
                    if (child.childCount == 0 && child.tag != "-100") {
                        this.removeView(child)
                        continue
                    }

                }
                if (child is LinearLayout && child.tag == "-100") headers.add(child)
            }

            // Only direct BtLabel children are seen here, so the first pass must run first for
            // labels lifted out of nested layouts to be included.
            for (i in 0 until this.childCount) {

                if (this.getChildAt(i) is BtLabel) {

                    val label = getChildAt(i) as BtLabel

                    // A focusControlRef of -1 means the label has no linked control, and such a
                    // label always takes part. Otherwise FocusKontrol is called before
                    // focusControl is read.
                    if (label.focusControlRef != -1) {
                        label.FocusKontrol()
                        val child = label.focusControl
                        // A visible control keeps its label in the list. A hidden one is made
                        // INVISIBLE together with its label, and both get new params with
                        // topMargin 0, so they sit at the top-left corner instead of taking a row.
                        // They stay out of labels and so out of every later step. A hidden edit
                        // whose label has btTag -100 still joins, so it can still head the panel.
                        if (child is BtEdit) {

                            if (child.btVisible) {
                                labels.add(label)
                            } else {
                                if (label.btTag == -100) {
                                    labels.add(label)
                                } else {
                                    label.visibility = View.INVISIBLE

                                    child.visibility = View.INVISIBLE

                                    var w = label.getLayoutParams().width
                                    var h = label.getLayoutParams().height

                                    var ln = RelativeLayout.LayoutParams(w, h)
                                    ln.topMargin = 0
                                    label.setLayoutParams(ln)

                                    w = child.getLayoutParams().width
                                    h = child.getLayoutParams().height

                                    ln = RelativeLayout.LayoutParams(w, h)
                                    ln.topMargin = 0
                                    child.setLayoutParams(ln)

                                    // The lookup button's new size comes from getWidth and
                                    // getHeight, which are 0 until the button has been laid out.
                                    if (child.lookupBt != null) {
                                        w = child.lookupBt!!.getWidth()
                                        h = child.lookupBt!!.getHeight()

                                        ln = RelativeLayout.LayoutParams(w, h)
                                        ln.topMargin = 0
                                        child.lookupBt!!.setLayoutParams(ln)
                                    }
                                }
                            }
                        } else if (child is BtComboBox) {

                            if (child.btVisible) {
                                labels.add(label)
                            } else {

                                label.visibility = View.INVISIBLE
                                child.visibility = View.INVISIBLE


                                var w = label.getLayoutParams().width
                                var h = label.getLayoutParams().height
                                var ln = RelativeLayout.LayoutParams(w, h)
                                ln.topMargin = 0
                                label.setLayoutParams(ln)

                                w = child.getLayoutParams().width
                                h = child.getLayoutParams().height
                                ln = RelativeLayout.LayoutParams(w, h)
                                ln.topMargin = 0
                                child.setLayoutParams(ln)

                                if (child.lookupBt != null) {
                                    w = child.lookupBt!!.getWidth()
                                    h = child.lookupBt!!.getHeight()

                                    ln = RelativeLayout.LayoutParams(w, h)
                                    ln.topMargin = 0
                                    child.lookupBt!!.setLayoutParams(ln)
                                }
                            }
                        } else if (child is BtCheck) {

                            if (child.btVisible) {
                                labels.add(label)
                            } else {

                                label.visibility = View.INVISIBLE
                                child.visibility = View.INVISIBLE

                                var w = label.getLayoutParams().width
                                var h = label.getLayoutParams().height
                                var ln = RelativeLayout.LayoutParams(w, h)
                                ln.topMargin = 0
                                label.setLayoutParams(ln)
                                w = child.getLayoutParams().width
                                h = child.getLayoutParams().height
                                ln = RelativeLayout.LayoutParams(w, h)
                                ln.topMargin = 0
                                child.setLayoutParams(ln)
                            }
                        } else if (child is BtImage) {

                            if (child.btVisible) {
                                labels.add(label)
                            } else {

                                label.visibility = View.INVISIBLE
                                child.visibility = View.INVISIBLE

                                var w = label.getLayoutParams().width
                                var h = label.getLayoutParams().height
                                var ln = RelativeLayout.LayoutParams(w, h)
                                ln.topMargin = 0
                                label.setLayoutParams(ln)

                                w = child.getLayoutParams().width
                                h = child.getLayoutParams().height
                                ln = RelativeLayout.LayoutParams(w, h)
                                ln.topMargin = 0
                                child.setLayoutParams(ln)
                                if (child.lookupBt != null) {
                                    w = child.lookupBt!!.getWidth()
                                    h = child.lookupBt!!.getHeight()

                                    ln = RelativeLayout.LayoutParams(w, h)
                                    ln.topMargin = 0
                                    child.lookupBt!!.setLayoutParams(ln)
                                }
                            }
                        } else if (child is BtListBox) {

                            if (child.btVisible) {
                                labels.add(label)
                            } else {

                                label.visibility = View.INVISIBLE
                                child.visibility = View.INVISIBLE

                                var w = label.getLayoutParams().width
                                var h = label.getLayoutParams().height
                                var ln = RelativeLayout.LayoutParams(w, h)
                                ln.topMargin = 0
                                label.setLayoutParams(ln)

                                w = child.getLayoutParams().width
                                h = child.getLayoutParams().height
                                ln = RelativeLayout.LayoutParams(w, h)
                                ln.topMargin = 0
                                child.setLayoutParams(ln)
                                if (child.lookupBt != null) {
                                    w = child.lookupBt!!.getWidth()
                                    h = child.lookupBt!!.getHeight()

                                    ln = RelativeLayout.LayoutParams(w, h)
                                    ln.topMargin = 0
                                    child.lookupBt!!.setLayoutParams(ln)
                                }
                            }
                        } else if (child is BtRadioGroup) {

                            if (child.btVisible) {
                                labels.add(label)
                            } else {

                                label.visibility = View.INVISIBLE
                                child.visibility = View.INVISIBLE

                                var w = label.getLayoutParams().width
                                var h = label.getLayoutParams().height
                                var ln = RelativeLayout.LayoutParams(w, h)
                                ln.topMargin = 0

                                label.setLayoutParams(ln)

                                w = child.getLayoutParams().width
                                h = child.getLayoutParams().height
                                ln = RelativeLayout.LayoutParams(w, h)
                                ln.topMargin = 0

                                child.setLayoutParams(ln)
                            }
                        } else {
                            // A label linked to any other kind of control always takes part,
                            // whatever that control's visibility.
                            labels.add(label)
                        }
                    } else {
                        labels.add(label)
                    }
                }
            }

            for (i in labels.indices) { //Btag'ı büyük olanları listenin sonlarına atıyoruz
                // Each pass swaps a smaller btTag into position i, so the minimum of the rest
                // settles there. Example with tags [3, -100, 1]: i=0 swaps -100 forward to give
                // [-100, 3, 1], then i=1 swaps 1 and 3 to give [-100, 1, 3]. A header only forms
                // when -100 is the lowest tag present. Labels with equal tags can change order,
                // e.g. [2a, 2b, 1] ends as [1, 2b, 2a].
                for (a in i + 1 until labels.size) {
                    if (labels[a].btTag < labels[i].btTag) {
                        val tmpLabel = labels[a]
                        labels[a] = labels[i]
                        labels[i] = tmpLabel
                    }
                }
            }

            // Any other btDizaynType leaves the labels where they are, but the measuring and
            // height steps below still run.
            when (this.btDizaynType) {
                0 -> {
                    // Each type 0 run adds a new vertical LinearLayout to the panel, and the label
                    // rows go into it. Its measured height becomes defHeight.
                    ll = LinearLayout(context)
                    ll.setOrientation(LinearLayout.VERTICAL)
                    ll.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    this.addView(ll)

                    if (labels.size > 0) {

                        if (visibleButon != null) { //Daha önceden varsa yine kaldıralım tekrar yaparız
                            this.removeView(visibleButon)
                            visibleButon = null
                        }

                        // A header is built only when the lowest btTag is -100. It is a 40dp
                        // horizontal strip holding visibleButon, that label, and when linked, the
                        // label's control and lookup button.
                        if (labels[0].btTag == -100 && visibleButon == null) { //gizli yukarı aşağı buton
                            visibleButon = BitekBt(context)
                            visibleButon!!.setBtRunType(RunType.rfUpDown)
                            visibleButon!!.btDizaynType = 0
                            visibleButon!!.Dizayn()

                            val rl = LinearLayout(context)
                            rl.setOrientation(LinearLayout.HORIZONTAL)
                            rl.setBackgroundResource(R.drawable.panel_header_dizayn)
                            // The strip is 40dp, the same height the panel shrinks to when closed
                            // in type 0. It is the first child of ll at the panel's top, so only
                            // the strip stays showing when closed.
                            val llHh = DpToPx(40f, context)
                            rl.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, llHh)

                            // Each view leaves this panel before joining rl, in the order button,
                            // label, control, lookup button, which is their left-to-right order in
                            // the strip.
                            if (labels[0].focusControlRef != -1) {

                                labels[0].FocusKontrol()
                                // For an edit, the control and its lookup button become GONE when
                                // btVisible is false, so a hidden edit gives up its space in the
                                // strip.
                                if (labels[0].focusControl is BtEdit) {
                                    this.removeView(labels[0])
                                    this.removeView(labels[0].focusControl)
                                    rl.addView(visibleButon)
                                    rl.addView(labels[0])
                                    rl.addView(labels[0].focusControl)
                                    (labels[0].focusControl as BtEdit).visibility = if (!(labels[0].focusControl as BtEdit).btVisible) View.GONE else View.VISIBLE
                                    if ((labels[0].focusControl as BtEdit).lookupBt != null) {
                                        this.removeView((labels[0].focusControl as BtEdit).lookupBt)
                                        rl.addView((labels[0].focusControl as BtEdit).lookupBt)
                                        (labels[0].focusControl as BtEdit).lookupBt!!.visibility = if (!(labels[0].focusControl as BtEdit).btVisible) View.GONE else View.VISIBLE
                                    }
                                } else {
                                    this.removeView(labels[0])
                                    this.removeView(labels[0].focusControl)
                                    rl.addView(visibleButon)
                                    rl.addView(labels[0])
                                    rl.addView(labels[0].focusControl)
                                }
                            } else {
                                this.removeView(labels[0])
                                rl.addView(visibleButon)
                                rl.addView(labels[0])
                            }

                            ll.addView(rl)

                            // The button is 30x30dp with a 5dp top margin, so 5 + 30 + 5 = 40dp
                            // centres it vertically in the strip. A 4dp left margin insets it.
                            val wwH = DpToPx(30f, context)
                            val hhH = DpToPx(30f, context)

                            val layoutParams = LinearLayout.LayoutParams(wwH, hhH)
                            layoutParams.leftMargin = DpToPx(4f, context)
                            layoutParams.topMargin = DpToPx(5f, context)

                            visibleButon!!.setLayoutParams(layoutParams)
                            // A click copies the button's own upDown into btOpened, so the button
                            // holds the new state. The height becomes defHeight when open and 40dp
                            // when closed. If the panel cannot open, only canOpenable is cleared
                            // and the height stays as it was.
                            visibleButon!!.setBitekBtEventListener(object : BitekBtEventListener {
                                override fun BtAfterClick() {
                                    if (btOpenable) {
                                        visibleButon!!.canOpenable = true
                                        val params: ViewGroup.LayoutParams = this@BtPanel.layoutParams
                                        btOpened = visibleButon!!.upDown
                                        params.height = if (!btOpened) DpToPx(40f, context) else defHeight
                                        this@BtPanel.layoutParams = params
                                        btPanelListener?.BtOpenChange()
                                    } else {
                                        visibleButon!!.canOpenable = false
                                    }
                                    btPanelListener?.BtAfterOpenCloseClicked()
                                }
                            })

                            // A tap on the header label toggles without the button. A closed,
                            // openable panel opens to defHeight with the up image. An open panel
                            // closes to 40dp with the down image, even when btOpenable is false. A
                            // closed panel that cannot open only clears canOpenable.
                            // BtAfterOpenCloseClicked fires every time.
                            labels[0].setOnClickListener(object : View.OnClickListener {
                                override fun onClick(view: View) {
                                    var params: ViewGroup.LayoutParams = this@BtPanel.layoutParams
                                    if (visibleButon != null && btOpenable && !btOpened) {
                                        visibleButon!!.canOpenable = true
                                        params.height = defHeight
                                        btOpened = true
                                        visibleButon!!.upDown = true
                                        this@BtPanel.layoutParams = params
                                        visibleButon!!.setBackgroundResource(R.drawable.up_button)
                                        btPanelListener?.BtOpenChange()
                                    } else if (visibleButon != null && btOpened) {
                                        visibleButon!!.canOpenable = true
                                        params.height = DpToPx(40f, context)
                                        btOpened = false
                                        visibleButon!!.upDown = false
                                        visibleButon!!.setBackgroundResource(R.drawable.down_buton)
                                        this@BtPanel.layoutParams = params
                                        btPanelListener?.BtOpenChange()
                                    } else if (visibleButon != null) {
                                        visibleButon!!.canOpenable = false
                                    }
                                    btPanelListener?.BtAfterOpenCloseClicked()
                                }

                            })

                        }
                    }

                    // Her label kendi kontrolüyle birlikte yatay bir satıra taşınıyor
                    for (label in labels) {
                        // Labels tagged -100 are skipped because they already sit in the header
                        // row. Row height is the control's own height for multi-line edits, list
                        // boxes and radio groups, 100dp for images, and 40dp otherwise. An
                        // ltHeader label goes alone into a row with
                        // default params.
                        if (label.btTag != -100) {
                            val row = LinearLayout(context)
                            row.setOrientation(LinearLayout.HORIZONTAL)
                            // The label leaves this panel before joining the row. Its control and
                            // any lookup or barcode button move the same way, and the add order
                            // (label, control, lookup, barcode) is their left-to-right order in
                            // the row.
                            this.removeView(label)

                            if (label.getBtLabelType() != LabelType.ltHeader.fieldType) {
                                if (label.focusControlRef != -1) {
                                    val control = label.focusControl
                                    if (control is BtEdit) {
                                        if (control.btTypeOfField == FieldType.taMultiLine.fieldType) {
                                            row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, control.layoutParams.height)
                                        } else {
                                            row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DpToPx(40f, context))
                                        }
                                        row.addView(label)
                                        this.removeView(control)
                                        row.addView(control)
                                        if (control.lookupBt != null) {
                                            this.removeView(control.lookupBt)
                                            row.addView(control.lookupBt)
                                        }
                                        // Only edits carry a barcode button, and it follows the
                                        // lookup button in the row.
                                        if (control.barcodeBt != null) {
                                            this.removeView(control.barcodeBt)
                                            row.addView(control.barcodeBt)
                                        }
                                    } else if (control is BtComboBox) {
                                        row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DpToPx(40f, context))
                                        row.addView(label)
                                        this.removeView(control)
                                        row.addView(control)
                                        if (control.lookupBt != null) {
                                            this.removeView(control.lookupBt)
                                            row.addView(control.lookupBt)
                                        }
                                    } else if (control is BtCheck) {
                                        row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DpToPx(40f, context))
                                        row.addView(label)
                                        this.removeView(control)
                                        row.addView(control)
                                    } else if (control is BtImage) {
                                        row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DpToPx(100f, context))
                                        row.addView(label)
                                        this.removeView(control)
                                        row.addView(control)
                                        if (control.lookupBt != null) {
                                            this.removeView(control.lookupBt)
                                            row.addView(control.lookupBt)
                                        }
                                    } else if (control is BtListBox) {
                                        row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, control.layoutParams.height)
                                        row.addView(label)
                                        this.removeView(control)
                                        row.addView(control)
                                        if (control.lookupBt != null) {
                                            this.removeView(control.lookupBt)
                                            row.addView(control.lookupBt)
                                        }
                                    } else if (control is BtRadioGroup) {
                                        row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, control.layoutParams.height)
                                        row.addView(label)
                                        this.removeView(control)
                                        row.addView(control)
                                    } else {
                                        row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DpToPx(40f, context))
                                        row.addView(label)
                                        this.removeView(control)
                                        row.addView(control)
                                    }
                                } else {
                                    row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DpToPx(40f, context))
                                    row.addView(label)
                                }
                            } else {
                                row.addView(label)
                            }

                            ll.addView(row)
                        }
                    }

                    // Headers collected earlier go after all label rows, so they appear below them
                    // in ll.
                    for (header in headers) {
                        this.removeView(header)
                        ll.addView(header)
                    }

                    // Each label runs its own Dizayn only after it sits in its row, with
                    // btDizaynType 0 passed down first.
                    for (label in labels) {
                        label.btDizaynType = 0
                        label.Dizayn()
                    }

                    // Edits, combo boxes and images take btDizaynType 0. Their lookup and barcode
                    // buttons are redesigned only when the control is visible.
                    for (label in labels) {
                        if (label.focusControlRef != -1) {
                            if (label.focusControl is BtEdit) {

                                (label.focusControl as BtEdit).btDizaynType = 0
                                if ((label.focusControl as BtEdit).btVisible) {
                                    if ((label.focusControl as BtEdit).lookupBt != null) {
                                        (label.focusControl as BtEdit).lookupBt!!.btDizaynType = 0
                                        (label.focusControl as BtEdit).lookupBt!!.Dizayn()
                                    }
                                }

                                if ((label.focusControl as BtEdit).btVisible) {
                                    if ((label.focusControl as BtEdit).barcodeBt != null) {
                                        (label.focusControl as BtEdit).barcodeBt!!.btDizaynType = 0
                                        (label.focusControl as BtEdit).barcodeBt!!.Dizayn()
                                    }
                                }
                            } else if (label.focusControl is BtComboBox) {
                                (label.focusControl as BtComboBox).btDizaynType = 0
                                if ((label.focusControl as BtComboBox).btVisible) {
                                    if ((label.focusControl as BtComboBox).lookupBt != null) {
                                        (label.focusControl as BtComboBox).lookupBt!!.btDizaynType = 0
                                        (label.focusControl as BtComboBox).lookupBt!!.Dizayn()
                                    }
                                }

                            } else if (label.focusControl is BtImage) {
                                (label.focusControl as BtImage).btDizaynType = 0
                                if ((label.focusControl as BtImage).btVisible) {
                                    if ((label.focusControl as BtImage).lookupBt != null) {
                                        (label.focusControl as BtImage).lookupBt!!.btDizaynType = 0
                                        (label.focusControl as BtImage).lookupBt!!.Dizayn()
                                    }
                                }
                            }
                        }
                    }

                }
                // Type 1 keeps every view as a direct child and places labels by top and left
                // margins. visibleButon is created only on a run that finds a -100 header and has
                // no button yet, so later runs reuse the existing button.
                1 -> {
                    var top = 0
                    if (labels.size > 0 && labels[0].btTag == -100 && visibleButon == null) { //headerım varsa ve butonum daha önce eklenmemişse
                        visibleButon = BitekBt(context)
                        visibleButon!!.setBtRunType(RunType.rfUpDown)
                        this.addView(visibleButon)
                        // The button is a 40x40dp view at the panel's top-left corner. In this
                        // layout the closed height is 45dp instead of 40dp.
                        val wid = DpToPx(40f, context)
                        val hei = DpToPx(40f, context)
                        val layoutParams = LayoutParams(wid, hei)
                        visibleButon!!.setLayoutParams(layoutParams)

                        // Same click rule as in type 0, but with 45dp as the closed height.
                        visibleButon!!.setBitekBtEventListener(object : BitekBtEventListener {
                            override fun BtAfterClick() {
                                if (btOpenable) {
                                    visibleButon!!.canOpenable = true
                                    val params: ViewGroup.LayoutParams = this@BtPanel.layoutParams
                                    btOpened = visibleButon!!.upDown
                                    params.height = if (!btOpened) DpToPx(45f, context) else defHeight
                                    this@BtPanel.layoutParams = params
                                    btPanelListener?.BtOpenChange()
                                } else {
                                    visibleButon!!.canOpenable = false
                                }
                                btPanelListener?.BtAfterOpenCloseClicked()
                            }

                        })

                        // Same header-label toggle as in type 0, closing to 45dp instead of 40dp.
                        labels[0].setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {

                                var params: ViewGroup.LayoutParams = this@BtPanel.layoutParams

                                if (visibleButon != null && btOpenable && !btOpened) {
                                    visibleButon!!.canOpenable = true
                                    params.height = defHeight
                                    btOpened = true
                                    visibleButon!!.upDown = true
                                    this@BtPanel.layoutParams = params
                                    visibleButon!!.setBackgroundResource(R.drawable.up_button)
                                    btPanelListener?.BtOpenChange()
                                } else if (visibleButon != null && btOpened) {
                                    visibleButon!!.canOpenable = true
                                    params.height = DpToPx(45f, context)
                                    btOpened = false
                                    visibleButon!!.upDown = false
                                    visibleButon!!.setBackgroundResource(R.drawable.down_buton)
                                    this@BtPanel.layoutParams = params
                                    btPanelListener?.BtOpenChange()
                                } else if (visibleButon != null) {
                                    visibleButon!!.canOpenable = false
                                }
                                btPanelListener?.BtAfterOpenCloseClicked()
                            }

                        })

                    }

                    // Her başlık sonraki satırlara 16dp ek boşluk verir
                    var headerSpace = 0

                    // Labels that share a btTag form one line. For the first label of each line,
                    // heights adds up all earlier lines, counting each line once through its first
                    // label. An ltHeader adds 16dp. A multi-line edit, list box or radio group
                    // adds its control height plus btLineSep dp. An image adds its height plus
                    // btLineSep+2 dp, or 6dp when btLineSep is 0 or below. Other edits, combo
                    // boxes and check boxes add 25dp plus btLineSep dp. A first label with any
                    // other control adds nothing.
                    for (i in labels.indices) {

                        if (i == 0 || labels[i].btTag != labels[i-1].btTag) {
                            var heights = 0
                            for (a in 0 until i) {
                                if ((a == 0 || labels[a].btTag != labels[a-1].btTag)) {
                                    var isMemo = false

                                    if (labels[a].getBtLabelType() == LabelType.ltHeader.fieldType) {
                                        heights += DpToPx(16f, context)
                                    } else if (labels[a].focusControl is BtEdit || labels[a].focusControl is BtComboBox || labels[a].focusControl is BtCheck) {


                                        if (labels[a].focusControl is BtEdit) {
                                            if ((labels[a].focusControl as BtEdit).btTypeOfField == FieldType.taMultiLine.fieldType) {
                                                heights += (labels[a].focusControl as BtEdit).layoutParams.height
                                                heights += if (this.btLineSep > 0) DpToPx(this.btLineSep.toFloat(), context) else 0
                                                isMemo = true
                                            }
                                        }

                                        if (!isMemo) {
                                            heights += DpToPx(25f, context)
                                            heights += if (this.btLineSep > 0) DpToPx(this.btLineSep.toFloat(), context) else 0
                                        }
                                    } else {

                                        if (labels[a].focusControl is BtRadioGroup) {
                                            heights += (labels[a].focusControl as BtRadioGroup).layoutParams.height
                                            heights += if (this.btLineSep > 0) DpToPx(this.btLineSep.toFloat(), context) else 0
                                        } else if (labels[a].focusControl is BtListBox) {
                                            heights += (labels[a].focusControl as BtListBox).layoutParams.height
                                            heights += if (this.btLineSep > 0) DpToPx(this.btLineSep.toFloat(), context) else 0
                                        } else if (labels[a].focusControl is BtImage) {
                                            heights += (labels[a].focusControl as BtImage).layoutParams.height
                                            heights += DpToPx(if (this.btLineSep > 0) (this.btLineSep + 2).toFloat() else 6f, context)
                                        }
                                    }
                                }
                            }

                            top = heights
                            val llw = labels[i].layoutParams.width
                            val llh = labels[i].layoutParams.height

                            val layoutParams = LayoutParams(llw, llh)
                            // topMargin is heights + 16dp + headerSpace dp. With btLineSep 3, an
                            // ltHeader first and a single-line edit second: the header gets 0+16+0
                            // = 16dp, the edit gets 16+16+16 = 48dp, and a third line gets
                            // 44+16+16 = 76dp, because the edit line adds 25+3 dp.
                            layoutParams.topMargin = top + DpToPx(16f, context) + DpToPx(headerSpace.toFloat(), context)

                            if (labels[i].getBtLabelType() == LabelType.ltHeader.fieldType) {
                                // headerSpace grows only after the header's own margin is set, so
                                // each header pushes only later lines down by 16dp. A header is
                                // indented 38dp when the toggle exists, and every other label
                                // 16dp.
                                headerSpace += 16
                                if (visibleButon != null) {
                                    layoutParams.leftMargin = DpToPx(38f, context)
                                } else {
                                    layoutParams.leftMargin = DpToPx(16f, context)
                                }
                            } else {
                                layoutParams.leftMargin = DpToPx(16f, context)
                            }

                            labels[i].layoutParams = layoutParams
                            // Cleared before the label's Dizayn is called in the loop below.
                            labels[i].dizaynKontrol = false
                        } else {

                            // A label with the same btTag as the one before stays on that line, at
                            // the same topMargin, 8dp to the right of the previous label.
                            val layoutParams = LayoutParams(labels[i].layoutParams.width, labels[i].layoutParams.height)
                            layoutParams.topMargin = (labels[i-1].layoutParams as LayoutParams).topMargin

                            layoutParams.leftMargin =
                                (labels[i-1].layoutParams as LayoutParams).leftMargin +
                                        (labels[i-1].layoutParams as LayoutParams).width +
                                        DpToPx(8f, context)

                            // When the previous label has a control, its width is also skipped.
                            // Example: previous label at left 40px, width 200px, control width
                            // 300px, and 8dp = 16px gives 40 + 200 + 300 + 16 = 556px. The
                            // control's params must be RelativeLayout params for this cast to
                            // work.
                            if (labels[i - 1].focusControlRef != -1)
                                layoutParams.leftMargin =
                                    (labels[i-1].layoutParams as LayoutParams).leftMargin +
                                            (labels[i-1].layoutParams as LayoutParams).width + (labels[i-1].focusControl!!.layoutParams as LayoutParams).width + DpToPx(8f, context)

                            labels[i].layoutParams = layoutParams
                            labels[i].dizaynKontrol = false
                        }
                    }

                    for (label in labels) {
                        label.btDizaynType = 1
                        label.Dizayn()
                    }

                    // Controls take btDizaynType 1. Only visible edits, combo boxes, images and
                    // list boxes redesign their lookup buttons; a check box only takes the type.
                    for (label in labels) {
                        if (label.focusControlRef != -1) {

                            if (label.focusControl is BtEdit) {
                                val edit = label.focusControl as BtEdit
                                edit.btDizaynType = 1
                                if (edit.btVisible) {
                                    if (edit.lookupBt != null) {
                                        edit.lookupBt!!.btDizaynType = 1
                                        edit.lookupBt!!.Dizayn()
                                    }
                                }
                            } else if (label.focusControl is BtComboBox) {
                                val cb = label.focusControl as BtComboBox
                                cb.btDizaynType = 1
                                if (cb.btVisible) {
                                    if (cb.lookupBt != null) {
                                        cb.lookupBt!!.btDizaynType = 1
                                        cb.lookupBt!!.Dizayn()
                                    }
                                }
                            } else if (label.focusControl is BtCheck) {
                                (label.focusControl as BtCheck).btDizaynType = 1
                            } else if (label.focusControl is BtImage) {
                                val cb = label.focusControl as BtImage
                                cb.btDizaynType = 1
                                if (cb.btVisible) {
                                    if (cb.lookupBt != null) {
                                        cb.lookupBt!!.btDizaynType = 1
                                        cb.lookupBt!!.Dizayn()
                                    }
                                }

                            } else if (label.focusControl is BtListBox) {
                                val cb = label.focusControl as BtListBox
                                cb.btDizaynType = 1
                                if (cb.btVisible) {
                                    if (cb.lookupBt != null) {
                                        cb.lookupBt!!.btDizaynType = 1
                                        cb.lookupBt!!.Dizayn()
                                    }
                                }
                            }

                        }
                    }

                }
            }

            // measure(0, 0) passes UNSPECIFIED specs, so the result is the natural content height:
            // of ll in type 0, and of the whole panel otherwise.
            if (labels.size > 0) {
                if (btDizaynType == 0) {
                    ll.measure(0, 0)
                    defHeight = ll.measuredHeight
                } else {
                    this.measure(0, 0)
                    defHeight = getMeasuredHeight()
                }
            }

            dizaynKontrol = true

            // With a toggle, a panel that is closed or cannot open collapses to 45dp in type 1 and
            // 40dp otherwise, and the button shows the down state with canOpenable cleared. In
            // every other case, including any panel without a toggle, the height becomes
            // defHeight.
            if (visibleButon != null && (!btOpened || !btOpenable)) {
                val p = this.layoutParams
                p.height = DpToPx(if (btDizaynType == 1) 45f else 40f, context)

                visibleButon!!.upDown = false
                visibleButon!!.canOpenable = false
                visibleButon!!.setBackgroundResource(R.drawable.down_buton)
                this.layoutParams = p

            } else {

                // A panel without labels gets height 0 here, because defHeight stayed 0.
                if (this.parent is LinearLayout) {
                    val p = (this.layoutParams as LinearLayout.LayoutParams)
                    p.height = defHeight
                    this.layoutParams = p
                } else {
                    val p = this.layoutParams
                    p.height = defHeight
                    this.layoutParams = p
                }

            }

            // invalidate asks for a redraw directly, and postInvalidate queues one more through
            // the view's message queue.
            this.invalidate()
            this.postInvalidate()
        }

    }

    /**
     * Resets each control from getChildsBtPanel to its default or empty state on the UI thread, so
     * callers on a worker thread can use it. A control whose btTag equals noClrTag keeps its
     * value. With the default -999, every control whose tag differs is reset.
     */
    fun BtClearValues(noClrTag: Int = -999) {

        (context as Activity).runOnUiThread {
            for (child in getChildsBtPanel(this)) {

                if (child is BtEdit) {

                    val control = child

                    if (control.btTag != noClrTag) {
                        control.setString(if (control.btDefaultValue.isNotEmpty()) control.btDefaultValue else "")
                    }

                } else if (child is BtComboBox) {
                    val control = child

                    // Combo boxes with no items are left alone. Otherwise btDefaultValue is
                    // selected through BtComboData, or the first item when there is no default.
                    if (control.itemListe.size > 0) {
                        if (control.btTag != noClrTag) {
                            if (control.btDefaultValue.isNotEmpty()) {
                                control.BtComboData(control.btDefaultValue)
                            } else {
                                control.SetSelection(0)
                            }
                        }
                    }
                } else if (child is BtCheck) {
                    if (child.btTag != noClrTag) {
                        // A cleared check box is unchecked and shows its unchecked caption.
                        child.setChecked(false)
                        child.setText(child.btCaptionUnChecked)
                    }
                } else if (child is BtRadioGroup) {
                    // The radio group selects its first child, which must be a RadioButton for the
                    // cast.
                    if (child.btTag != noClrTag) {
                        (child.getChildAt(0) as RadioButton).isChecked = true
                    }
                } else if (child is BtImage) {
                    if (child.btTag != noClrTag) {
                        child.setImage(null)
                    }
                }
            }
        }

    }

    /**
     * Returns false at the first visible, required (btCancellIsNull) control that is empty, after
     * showing an error with its btCaption. For edits and combo boxes, focus also moves to that
     * control. Returns true when every required control has a value. Checks go in getChildsBtPanel
     * order, so only the first missing field is reported.
     */
    fun BtCheckUnBoundFields(): Boolean {
        for (child in getChildsBtPanel(this)) {
            if (child is BtEdit) {
                val control = child

                // && binds tighter than ||, so an edit counts as empty when its text is empty, or
                // when it is a float field reading "0" or "0.00". A required float of 0 therefore
                // fails. The field named REC_NO is never checked. appContext must be set for the
                // message.
                if (control.btCancellIsNull &&
                        (control.BtDataText().isEmpty()
                                || control.btTypeOfField == FieldType.taFloat.fieldType
                                && (control.BtDataText() == "0.00" || control.BtDataText() == "0")) &&
                    control.btVisible &&
                    control.btFieldName != "REC_NO") {
                    BtMes(appContext!!.getString(R.string.Hata), "[" + control.btCaption + "] " + appContext!!.getString(R.string.Bos_Olamaz), null, context)
                    child.requestFocus()
                    return false
                }
            } else if (child is BtComboBox) {

                // A combo box counts as empty when nothing is selected (position -1) or its data
                // text is empty.
                if (child.btCancellIsNull
                    && (child.selectedItemPosition == -1
                    || child.BtDataText()
                        .isEmpty()) && child.btVisible
                ) {
                    BtMes(
                        appContext!!.getString(R.string.Hata),
                        "[" + child.btCaption + "] " + appContext!!.getString(R.string.Bos_Olamaz),
                        null,
                        context
                    )
                    child.requestFocus()
                    return false
                }
            } else if (child is BtImage &&
                child.btCancellIsNull &&
                child.bitmap == null &&
                child.btVisible) {
                BtMes(appContext!!.getString(R.string.Hata), "[" + child.btCaption + "] " + appContext!!.getString(R.string.Bos_Olamaz), null, context)
                return false
            }
        }

        return true
    }

    /**
     * Edits and check boxes are cleared only when they hold focus. Combo boxes always go through
     * their own ClearFocus.
     */
    fun ClearFocus() {
        for (child in getChildsBtPanel(this)) {

            if (child is BtEdit) {
                if (child.hasFocus()) {
                    child.clearFocus()
                }
            } else if (child is BtComboBox) {
                child.ClearFocus()
            } else if (child is BtCheck) {
                if (child.hasFocus()) {
                    child.clearFocus()
                }
            } else if (child is BtListBox) {
                child.hasFocus()
            } else if (child is BtRadioGroup) {
                child.hasFocus()
            } else if (child is BtImage) {
                child.hasFocus()
            }
        }
    }

    /**
     * Clears all focus, then asks for focus on each edit, combo box or check box whose btName
     * matches. When several match, the last request wins. A name HasField does not know changes
     * nothing beyond the cleared focus.
     */
    fun setFocus(fieldName: String) {
        ClearFocus()
        if (HasField(fieldName)) {

            for (child in getChildsBtPanel(this)) {
                if (child is BtEdit) {

                    if (child.btName == fieldName) {
                        child.requestFocus()
                    }
                } else if (child is BtComboBox) {
                    if (child.btName == fieldName) {
                        child.requestFocus()
                    }
                } else if (child is BtCheck) {
                    if (child.btName == fieldName) {
                        child.requestFocus()
                    }
                } else if (child is BtListBox) {
                    child.hasFocus()
                } else if (child is BtRadioGroup) {
                    child.hasFocus()
                } else if (child is BtImage) {
                    child.hasFocus()
                }
            }

        }
    }

    /**
     * Calls UnFocusActivities on each edit that does not hold focus; the focused edit is skipped.
     */
    fun FocusChecks() {
        for (child in getChildsBtPanel(this)) {
            if (child is BtEdit) {
                if (!child.hasFocus()) {
                    child.UnFocusActivities()
                }
            }
        }
    }

    /**
     * Edits switch through btEnable; combo boxes, buttons and images switch through setEnabled.
     * Other control types are left as they are.
     */
    fun BtPnlEnable(enable: Boolean) {
        for (child in getChildsBtPanel(this)) {
            if (child is BtEdit) {
               child.btEnable = enable
            } else if (child is BtComboBox) {
                child.setEnabled(enable)
            } else if (child is BitekBt) {
                child.setEnabled(enable)
            } else if (child is BtImage) {
                child.setEnabled(enable)
            }
        }
    }

    /**
     * Returns the value of the first edit, combo box, check box or list box named field. When none
     * matches it returns an empty string, the same as an empty field, so HasField is needed to
     * tell the two apart. A check box yields its checked or unchecked caption rather than a
     * boolean.
     */
    fun GetFieldData(field: String): String {
        for (child in getChildsBtPanel(this)) {
            if (child is BtEdit) {
                if (child.btName == field) {

                    if (child.btTypeOfField == FieldType.taDate.fieldType) {
                        if (child.text.toString().isEmpty()) return ""
                        // A date edit's text is split with BtDelimitter on '/', and its first
                        // three parts are joined with dots, so "a/b/c" becomes "a.b.c". The text
                        // needs at least three parts for the indexing to work.
                        val tarih = BtDelimitter(child.text.toString(), '/')
                        return tarih[0] + "." + tarih[1] + "." + tarih[2]
                    } else {
                        return child.BtDataText()
                    }
                }
            } else if (child is BtComboBox) {
                if (child.btName == field) {
                    return child.BtDataText()
                }
            } else if (child is BtCheck) {
                if (child.btName == field) {
                    return if (child.isChecked()) child.btCaptionChecked else child.btCaptionUnChecked
                }
            } else if (child is BtListBox) {
                if (child.btName == field) {
                    return child.BtDataText()
                }
            }
        }
        return ""
    }

    /**
     * True when an edit, combo box, check box, list box or image has btName equal to field. Radio
     * groups are not searched.
     */
    fun HasField(field: String): Boolean {
        for (child in getChildsBtPanel(this)) {
            if (child is BtEdit) {
                if (child.btName == field) {
                    return true
                }
            } else if (child is BtComboBox) {
                if (child.btName == field) {
                    return true
                }
            } else if (child is BtCheck) {
                if (child.btName == field) {
                    return true
                }
            } else if (child is BtListBox) {
                if (child.btName == field) {
                    return true
                }
            } else if (child is BtImage) {
                if (child.btName == field) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Returns the first view of those same five types named field, or null. The caller casts it to
     * the type it expects.
     */
    fun getField(field: String): View? {
        for (child in getChildsBtPanel(this)) {
            if (child is BtEdit) {
                if (child.btName == field) {
                    return child
                }
            } else if (child is BtComboBox) {
                if (child.btName == field) {
                    return child
                }
            } else if (child is BtCheck) {
                if (child.btName == field) {
                    return child
                }
            } else if (child is BtListBox) {
                if (child.btName == field) {
                    return child
                }
            } else if (child is BtImage) {
                if (child.btName == field) {
                    return child
                }
            }
        }
        return null
    }

    /**
     * With a LinearLayout parent, the panel, and ivLine when given, are removed from that parent
     * outright. Otherwise the panel stays attached: each control is hidden through btVisible, the
     * height drops to 1dp, and ivLine becomes INVISIBLE. dizaynKontrol is cleared so that a later
     * Dizayn call runs again.
     */
    fun Remove(ivLine: ImageView? = null) {
        if (this.parent is LinearLayout) {
            // ivLine is removed from this panel's parent, so it is only taken away when it shares
            // that parent.
            if(ivLine != null) (this.parent as LinearLayout).removeView(ivLine)
            (this.parent as LinearLayout).removeView(this)

        } else {
            for (child in getChildsBtPanel(this)) {
                if (child is BtEdit) {
                    child.btVisible = false
                } else if (child is BtComboBox) {
                    child.btVisible = false
                } else if (child is BtCheck) {
                    child.btVisible = false
                } else if (child is BtListBox) {
                    child.btVisible = false
                } else if (child is BtRadioGroup) {
                    child.btVisible = false
                } else if (child is BtImage) {
                    child.btVisible = false
                }
            }

            dizaynKontrol = false
            val p = this.layoutParams
            p.height = DpToPx(1f)
            this.layoutParams = p
            if(ivLine != null) ivLine.visibility = View.INVISIBLE
        }
    }

    /**
     * Does nothing without a toggle or when btOpenable is false. With dizayn true, it rebuilds
     * through Dizayn, which now sees btOpened true and applies the newly measured defHeight.
     * Otherwise it reuses the stored defHeight. In both cases the first focusable control gets
     * focus, and BtOpenChange fires.
     */
    fun Open(dizayn:Boolean = false) {
        if (visibleButon != null && btOpenable) {
            btOpened = true
            visibleButon!!.upDown = true
            visibleButon!!.setBackgroundResource(R.drawable.up_button)

            if(dizayn) {
                dizaynKontrol = false
                Dizayn()
            } else {
                val p = this.layoutParams
                p.height = defHeight
                this.layoutParams = p
            }

            FocusFirst()
            btPanelListener?.BtOpenChange()
        }
    }

    /**
     * Collapses to the header height (45dp in type 1, 40dp otherwise) whenever a toggle exists,
     * without checking btOpenable. BtOpenChange fires even when the panel was already closed.
     */
    fun Close() {
        if(visibleButon != null) {
            val p = this.layoutParams
            p.height =
                DpToPx(if (btDizaynType == 1) 45f else 40f, context)
            btOpened = false
            visibleButon!!.upDown = false
            visibleButon!!.setBackgroundResource(R.drawable.down_buton)
            this.layoutParams = p
            btPanelListener?.BtOpenChange()
        }
    }

    /**
     * Focuses the first view, in getChildsBtPanel order, that isFocusableComponent accepts and
     * that is VISIBLE and enabled. If there is none, nothing holds focus after ClearFocus.
     */
    fun FocusFirst() {
        ClearFocus()

        var view: View? = null

        for (child in getChildsBtPanel(this)) {
            if (isFocusableComponent(child) && child.visibility == View.VISIBLE && child.isEnabled) {
                view = child
                break
            }
        }

        if (view != null) {
            view.requestFocus()
        }
    }

    /**
     * Walks the same list backwards and focuses the last VISIBLE, enabled view that isBtComponent
     * accepts.
     */
    fun FocusLast() {
        ClearFocus()

        var view: View? = null

        for (child in getChildsBtPanel(this).reversed()) {

            if (isBtComponent(child) && child.getVisibility() == View.VISIBLE && child.isEnabled) {
                view = child
                break
            }
        }

        if (view != null) {
            view.requestFocus()
        }
    }

    /**
     * Finds the first Bt component holding focus and collects every view after it in list order.
     * It then clears focus and focuses the first of those that is focusable, VISIBLE and enabled.
     * If nothing held focus, or no later candidate fits, focus is only cleared. Example: list [e1,
     * e2, c3] with e2 focused leaves [c3] to choose from.
     */
    fun NextFocus() {

        val allFocus = getChildsBtPanel(this)
        val newFocus = ArrayList<View>()
        var focused:View? = null
        var bReturn = false


        for (child in allFocus) {
            if (isBtComponent(child) && child.getVisibility() == View.VISIBLE && child.isEnabled && child.hasFocus()) {
                focused = child
                break
            }
        }

        if(focused != null) {
            for (i in allFocus) {
                if(bReturn) newFocus.add(i)
                // bReturn is set after the add, so the focused view itself is not included.
                if(i == focused) bReturn = true
            }
        }

        ClearFocus()

        var view: View? = null

        for (child in newFocus) {
            if (isFocusableComponent(child) && child.visibility == View.VISIBLE && child.isEnabled) {
                view = child
                break
            }
        }

        if (view != null) {
            view.requestFocus()
        }

    }

    /**
     * Focuses each named, visible, enabled edit in turn through Focus, in list order, then clears
     * focus so no edit stays focused.
     */
    fun FocusAndClear() {
        for (child in getChildsBtPanel(this)) {
            if (child is BtEdit) {

                val control = child

                if (control.btName.isNotEmpty() && control.btVisible && control.btEnable) {
                    control.Focus()
                }
            }
        }
        ClearFocus()
    }

    /**
     * Searches edits only. On a miss it shows a message through BtMes and returns null, so callers
     * must handle null.
     */
    fun GetBtControlByName(name: String): BtEdit? {
        for (child in getChildsBtPanel(this)) {
            if (child is BtEdit) {
                if (child.btName == name) {
                    return child
                }
            }
        }
        BtMes("$name Geçerli Bir Panel İsmi Değil")
        return null
    }

    // Writes the named controls (as BtPanelToFields) through the web service: a new row of table,
    // or the row of table whose key fields (keyStr "A,B,") hold the panel's values
    fun BtSaveQuery(table: String) = BtPanelPost(table, "")

    /**
     * keyStr lists the key fields. An empty keyStr makes this the same as BtSaveQuery.
     */
    fun BtControllQuery(keyStr: String, table: String) = BtPanelPost(table, keyStr)

    /**
     * Insert or Edit is chosen before BtPanelToFields copies the panel into q, and the key
     * parameters are read from q afterwards. Example: keyStr "A,B," loses its empty last part to
     * the filter and gives "WHERE A = ? AND B = ?", with the values of fields A and B as
     * parameters in that order.
     */
    private fun BtPanelPost(table: String, keyStr: String) {
        val q = BtQuery()
        q.btUseWebServis = true
        q.zzTableName = table
        if (keyStr.isEmpty()) q.Insert() else q.Edit()
        BtPanelToFields(this, q)
        val keys = BtDelimitter(keyStr, ',').filter { it.isNotEmpty() }
        if (keys.isNotEmpty()) q.zzWhereStr = "WHERE " + keys.joinToString(" AND ") { "$it = ?" }
        keys.forEach { q.zzWhereParams.add(q.FieldByName(it).AsString()) }
        // BtPanelPost returns nothing, so the caller gets no result of the post.
        q.Post()
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    fun setBtPanelEventListener(eventListener: BtPanelEventListener) {
        this.btPanelListener = eventListener
    }

}
