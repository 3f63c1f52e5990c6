/*
 * A CheckBox that reads its captions, values, field name, tag, design type and visibility from XML
 * attributes, then shows one of two captions depending on whether it is checked. The first
 * dispatchDraw sets the caption from the current state and marks designCheck, and Setup installs
 * the click and long-click handlers. Taps and setSelect report the new state to an optional
 * BtCheckEventListener. A long press opens a dialog that copies or shares the caption. Setting
 * btVisible shows or hides both the box and its focusLabel.
 */
package com.obvatia.BitekTools

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.CheckBox
import android.widget.Toast
import android.support.v7.app.AlertDialog

import com.obvatia.bitekmobil.BtCheckEventListener
import com.obvatia.bitekmobil.R

class BtCheck : CheckBox {

    //region Property
    var btValueChecked=""
    var btValueUnChecked=""
    var btFieldName=""
    var btCaptionChecked=""
    var btCaptionUnChecked = ""
    var btCaption=""
    var btTag=-1
    /**
     * Assigning this runs VisibleChange, including the assignment made while the XML attributes
     * are read.
     */
    var btVisible = true
        set(value) {
            field=value
            VisibleChange()
        }
    var btName=""

    private var btCheckEventListener: BtCheckEventListener?=null

    var btDizaynType = 0

    /**
     * Shown and hidden together with this box by VisibleChange.
     */
    var focusLabel: BtLabel? = null
    /**
     * Stays false until the first dispatchDraw. While false, VisibleChange does not call Setup and
     * dispatchDraw still writes the caption.
     */
    var designCheck = false
    /**
     * When true, Setup installs no click or long-click handlers.
     */
    var inListBox = false
    var vbsScript = arrayListOf<String>()
    var vbsEvent = arrayListOf<String>()
    var vbs = false
    //endregion
    //region Init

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

    private fun init(context:Context, attrs: AttributeSet?, defStyle: Int) {

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BtCheck, defStyle, 0)

        try {

            // A missing attribute gives null from getString, so each string falls back to an empty
            // caption, value or name.
            btCaptionChecked = if (typedArray.getString(R.styleable.BtCheck_BtCaptionChecked) != null) typedArray.getString(R.styleable.BtCheck_BtCaptionChecked) else ""
            btCaptionUnChecked = if (typedArray.getString(R.styleable.BtCheck_BtCaptionUnChecked)!= null) typedArray.getString(R.styleable.BtCheck_BtCaptionUnChecked) else ""
            btValueChecked = if (typedArray.getString(R.styleable.BtCheck_BtValueChecked)!= null) typedArray.getString(R.styleable.BtCheck_BtValueChecked) else ""
            btValueUnChecked = if (typedArray.getString(R.styleable.BtCheck_BtValueUnChecked)!= null) typedArray.getString(R.styleable.BtCheck_BtValueUnChecked) else ""
            btFieldName = if (typedArray.getString(R.styleable.BtCheck_BtFieldName)!= null) typedArray.getString(R.styleable.BtCheck_BtFieldName) else ""
            btName = if (typedArray.getString(R.styleable.BtCheck_btName)!= null) typedArray.getString(R.styleable.BtCheck_btName) else ""
            btTag = typedArray.getInteger(R.styleable.BtCheck_BtTag,-1)

            btDizaynType = typedArray.getInteger(R.styleable.BtCheck_BtDizaynType,0)
            // Goes through the setter, so visibility is applied now. designCheck is still false
            // here, so Setup is not called yet.
            btVisible = typedArray.getBoolean(R.styleable.BtCheck_BtVisible,true)

        } catch (e: Exception) {
            // A failed read is only printed, and any field not yet read keeps its default.
            println(e.message)
        } finally {
            // Recycled in finally so the TypedArray is released even after an exception.
            typedArray.recycle()
        }
        // Only design type 1 replaces the default background.
        if(btDizaynType == 1) setBackgroundResource(R.drawable.btlabel2_dizayn)
    }
    //endregion

    fun VisibleChange() {

        if(btVisible) {
            visibility = View.VISIBLE
            focusLabel?.visibility = View.VISIBLE
            // Re-arms the handlers when the box becomes visible again after the first draw.
            if (designCheck) Setup()
        }
        else {
            // INVISIBLE hides the view but keeps its layout space.
            visibility = View.INVISIBLE
            focusLabel?.visibility = View.INVISIBLE
        }
    }
    private fun Setup(){
        // A hidden box or one inside a list box gets no handlers. Handlers set earlier are not
        // removed.
        if(btVisible && !inListBox) {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // CheckBox toggles its state before calling the click listener, so isChecked
                    // already holds the new value.
                    btCheckEventListener?.BtCheckChange(isChecked)

                    text = if (isChecked) btCaptionChecked
                    else btCaptionUnChecked

                }
            })

            // Long press offers copy / share / cancel for the caption text
            setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    // With an empty caption no dialog opens, but returning true still consumes the
                    // long press.
                    if(text.isNotEmpty()) {
                        // Positions map to the when branches below: 0 copies, 1 shares, and 2 has
                        // no branch, so it only closes the dialog.
                        val items = arrayOf<CharSequence>("", "", "")

                        items[0] = context.getString(R.string.Kopyala)
                        items[1] = context.getString(R.string.Paylas2)
                        items[2] = context.getString(R.string.Vazgec)

                        val builder = AlertDialog.Builder(context)
                        builder.setTitle(text)
                        builder.setItems(items, object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {

                                when (i) {
                                    0 -> {
                                        // Any failure while copying is swallowed, so no toast
                                        // appears.
                                        try {
                                            var clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                            // The caption serves as both the clip label and its
                                            // content.
                                            clipboard.setPrimaryClip(ClipData.newPlainText(text,text))
                                            Toast.makeText(context, "$text ${context.getString(R.string.Kopyalandi)}", Toast.LENGTH_LONG).show()
                                        } catch (ex: Exception) { }
                                    }
                                    1 -> {
                                        val sharingIntent = Intent(Intent.ACTION_SEND)
                                        sharingIntent.type = "text/plain"
                                        sharingIntent.putExtra(Intent.EXTRA_TEXT, text.toString())
                                        context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.Paylas2)))
                                    }
                                }
                            }
                        })
                        val dialog = builder.create()
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        val wmlp = dialog.window?.attributes

                        // Edits the window attributes before show so the dialog appears at the
                        // bottom centre. The !! throws if the dialog has no window.
                        wmlp!!.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                        dialog.show()
                    }
                    return true
                }
            })
        }
    }




    /**
     * Writes the caption only on the first visible draw, so later text set by taps or setSelect is
     * kept. Setup runs on every draw and replaces the listeners each time, then designCheck is set
     * true.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        if (btVisible && !designCheck) text = if (isChecked) btCaptionChecked else btCaptionUnChecked

        Setup()

        designCheck =true
    }




    //Metodlar

    fun setSelect(check : Boolean){
        // Setting isChecked in code does not fire the click listener, so the caption and the event
        // listener are updated here directly.
        isChecked = check
        text = if (check) btCaptionChecked else btCaptionUnChecked
        // The listener is notified even when the state did not change.
        btCheckEventListener?.BtCheckChange(check)
    }


    fun setBtCheckEventListener(eventListener: BtCheckEventListener) {
        btCheckEventListener = eventListener
    }


}
