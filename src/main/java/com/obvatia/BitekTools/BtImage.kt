/*
 * Shows a picture that falls back to the noimage drawable when no bitmap is held, and opens the
 * held bitmap enlarged in a dialog when tapped. Properties are read from the BtImage styleable
 * attributes in init. Assigning btVisible, there or later, runs VisibleChange, which mirrors
 * visibility onto focusLabel and reapplies Setup when visible. setImage keeps the bitmap field in
 * step with what is drawn, and the tap popup acts only while bitmap is non-null.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.support.v7.app.AlertDialog
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import com.obvatia.bitekmobil.R

class BtImage : ImageView {

    var btCaption = ""
    var btName = ""
    var btFieldName = ""

    var btTag = -1
    var btDizaynType = 0
    var btCancellIsNull = false
    var btVisible = true
        set(value) {
            field = value
            // Runs on every assignment, including the one in init, so focusLabel follows the
            // change only if it was set before the assignment.
            VisibleChange()
        }


    var defImage = true
    /**
     * Null while the placeholder shows; a tap then opens nothing.
     */
    var bitmap: Bitmap? = null

    var focusLabel: BtLabel? = null
    var lookupBt: BitekBt? = null


    constructor(context: Context):super(context){ init(context,null, 0) }
    constructor(context: Context, attrs: AttributeSet):super(context, attrs){ init(context,attrs,0) }
    constructor(context: Context,attrs: AttributeSet, defStyleAttr: Int):super(context,attrs,defStyleAttr){ init(context,attrs,defStyleAttr) }


    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        val attr = context.obtainStyledAttributes(attrs, R.styleable.BtImage, defStyle, 0)
        try {
            btCaption = if (attr.getString(R.styleable.BtImage_BtCaption) != null) attr.getString(R.styleable.BtImage_BtCaption) else ""
            btName = if (attr.getString(R.styleable.BtImage_btName) != null) attr.getString(R.styleable.BtImage_btName) else ""
            btFieldName = if (attr.getString(R.styleable.BtImage_BtFieldName) != null) attr.getString(R.styleable.BtImage_BtFieldName) else ""

            btTag = attr.getInteger(R.styleable.BtImage_btTag, -1)

            btDizaynType = attr.getInteger(R.styleable.BtImage_BtDizaynType, 0)
            btCancellIsNull = attr.getBoolean(R.styleable.BtImage_BtCancellIsNull, false)
            // This assignment already runs VisibleChange, and through it Setup when true, before
            // the explicit Setup call below.
            btVisible = attr.getBoolean(R.styleable.BtImage_BtVisible, true)
            Setup()
        } catch (exc: Exception) {
        } finally {
            // Recycled in finally so the TypedArray is released even when a read throws.
            attr.recycle()
        }
    }

    fun VisibleChange(){
        if(btVisible) {
            this.visibility = View.VISIBLE
            if (focusLabel != null) focusLabel!!.visibility = View.VISIBLE
            Setup()
        }
        else {
            this.visibility = View.INVISIBLE
            if (focusLabel != null) focusLabel!!.visibility = View.INVISIBLE
        }
    }


    private fun Setup() {
        // While hidden nothing is set, so a view created invisible gets no placeholder or tap
        // handler until btVisible turns true.
        if (btVisible) {
            // The placeholder is set only when there is no bitmap, so running Setup again keeps a
            // picture already given.
            if (bitmap == null) setImageResource(R.drawable.noimage)
            scaleType = ImageView.ScaleType.FIT_XY

            // Tapping the image shows it enlarged in a popup
            setOnClickListener {
                if (bitmap != null) {
                    // Casts context to Activity, so the view must be created with an Activity
                    // context.
                    val builder = AlertDialog.Builder(context as Activity)
                    builder.setCancelable(true)
                    val layoutInflater = (context as Activity).getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val view = layoutInflater.inflate(R.layout.resimli_rehber_popup, null)
                    val image = view.findViewById<ImageView>(R.id.ivPopUp)
                    image.setImageBitmap(bitmap)
                    builder.setView(view)
                    val alertDialog = builder.create()
                    // ColorDrawable(0) is fully transparent, so only the inflated layout shows
                    // around the image.
                    alertDialog.window.setBackgroundDrawable(ColorDrawable(0))
                    alertDialog.show()
                }
            }

        }

    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
    }

    fun setImage(bmp : Bitmap?){
        if(bmp == null){
            this.bitmap = null
            setImageResource(R.drawable.noimage)
        }else {
            this.bitmap = bmp
            setImageBitmap(bmp)
        }
    }

}
