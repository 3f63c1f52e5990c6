/*
 * Radio group configured from XML attributes whose selection is exposed as a child position:
 * BtDataText reports the index of the first checked child, and SetSelection checks the child at a
 * given index. Setting btVisible shows or hides the group together with focusLabel through
 * VisibleChange, which init also triggers when it assigns btVisible from the attributes.
 */
package com.obvatia.BitekTools

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup

import com.obvatia.bitekmobil.R

/**
 * Radio group whose selection is read and set by child index.
 */
class BtRadioGroup : RadioGroup {

    public var vbs: Boolean = false
    /**
     * Defaults to -1 when the BtTag attribute is absent.
     */
    public var btTag: Int = -1

    /**
     * Label whose visibility follows the group's whenever VisibleChange runs.
     */
    public var focusLabel: BtLabel? = null
    /**
     * Every assignment, including the one in init, runs VisibleChange.
     */
    public var btVisible: Boolean = true
        set(value) {
            field = value
            VisibleChange()
        }
    public var btCaption: String = ""
    public var btName: String = ""

    public var vbsScript = ArrayList<String>()
    public var vbsEvent = ArrayList<String>()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }
    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        val a = context.obtainStyledAttributes(
            attrs, R.styleable.BtRadioGroup, defStyle, 0)

        try {
            // A missing btName attribute leaves an empty string.
            btName = if (a.getString(R.styleable.BtRadioGroup_btName) != null){
                a.getString(R.styleable.BtRadioGroup_btName)!!
            } else {
                ""
            }
            btTag = a.getInteger(R.styleable.BtRadioGroup_BtTag, -1)
            btVisible = a.getBoolean(R.styleable.BtRadioGroup_BtVisible, true)
            Setup()
        } catch (ex: Exception) {

        } finally {
            a.recycle()
        }
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the group and its label keep their layout space.
     */
    public fun VisibleChange() {
        if (btVisible == true) {
            visibility = View.VISIBLE
            if (focusLabel != null) {
                focusLabel!!.visibility = View.VISIBLE
            }
            Setup()
        } else {
            visibility = View.INVISIBLE
            if (focusLabel != null) {
                focusLabel!!.visibility = View.INVISIBLE
            }
        }
    }

    fun Setup() {

    }

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        
    }

    /**
     * Returns the index of the first checked child as text, or "-1" when none is checked; with the
     * third button checked it returns "2". Every child must be a RadioButton, or the cast throws.
     */
    fun BtDataText(): String {
        var vr = "-1"
        var i = 0
        while (i < childCount) {
            val v = getChildAt(i) as RadioButton
            if (v.isChecked) {
                vr = i.toString()
                break
            }
            i++
        }

        return  vr
    }

    /**
     * The index must lie within 0 until childCount, because getChildAt returns null otherwise and
     * the cast to RadioButton fails.
     */
    fun SetSelection(index: Int) {
        val v = getChildAt(index) as RadioButton
        v.isChecked = true
    }

}
