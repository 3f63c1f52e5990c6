/*
 * Draws a horizontal progress bar as a view group: a background LinearLayout holds a TextView
 * whose width is the filled share and whose text shows the percent. Both child views are built on
 * the first dispatchDraw. After that, every draw re-applies the current value through
 * IncProgress(0). IncProgress, DecProgress and SetValue share value and maxVal and recompute the
 * bar width and label the same way. They do nothing until the first draw has created tvProgress,
 * so before then only the XML attributes read in init set the value.
 */
package com.obvatia.BitekTools

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.R

import kotlin.math.roundToInt

/**
 * Progress bar drawn as a filled bar inside a background, showing the percentage as text.
 */
class BtProgress : LinearLayout {

    /**
     * The filled part of the bar, whose width tracks value/maxVal and which carries the percent
     * label; null until the first draw.
     */
    public var tvProgress: TextView? = null
    /**
     * Background container added to this view on the first draw; its width sets the full length of
     * the bar.
     */
    public var llBack: LinearLayout? = null

    public var maxVal: Int = 100
    public var value: Int = 0
    /**
     * Set to true at the end of each dispatchDraw.
     */
    public var designCheck: Boolean = false


    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }
    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }


    /**
     * Reads maxVal and value from XML, forcing a non-positive maxVal back to 100 and clamping
     * value into 0..maxVal, so value 150 with maxVal 100 becomes 100.
     */
    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        val a = context.obtainStyledAttributes(
            attrs, R.styleable.BtProgress, defStyle, 0)

        try {
            maxVal = a.getInt(R.styleable.BtProgress_maxVal, 100)
            value = a.getInt(R.styleable.BtProgress_value, 0)

            if (maxVal <= 0) {
                maxVal = 100
            }

            if (value <= 0) {
                value = 0
            } else if (value > maxVal) {
                value = maxVal
            }
        } catch (ex: Exception) {

        } finally {
            // Runs even when reading an attribute throws, so the typed array is always recycled
            // and Setup still runs.
            a.recycle()
            Setup()
        }
    }
    private fun Setup() {

    }

    /**
     * Builds the background and bar on the first call, adds them to this view, then refreshes the
     * bar from value on every call.
     */
    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)

        if (llBack == null) {
            llBack = LinearLayout(context)
            llBack!!.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            llBack!!.setBackgroundResource(R.drawable.progress_back)
        }

        if (tvProgress == null) {
            // Fraction filled, value/maxVal: value 37 with maxVal 50 gives 3700/50 = 74, then /100
            // = 0.74.
            var yuzde = (value.toDouble() * 100).div(maxVal.toDouble()).div(100.0)
            // Usable length is the background width minus the bar's start and end margins. On this
            // first pass llBack has just been created and not laid out, so its width is 0.
            var maxBack: Int = llBack!!.width - 4f.DpToPx(context)
            tvProgress = TextView(context)
            llBack!!.addView(tvProgress!!)

            // With a usable width of 400 and 0.74 filled, the bar is 296 wide.
            var params = LinearLayout.LayoutParams((maxBack.toDouble() * yuzde).roundToInt(), LayoutParams.MATCH_PARENT)
            params.topMargin = 2f.DpToPx(tvProgress!!.context)
            params.bottomMargin = 2f.DpToPx(tvProgress!!.context)
            params.marginStart = 2f.DpToPx(tvProgress!!.context)
            params.marginEnd = 2f.DpToPx(tvProgress!!.context)
            tvProgress!!.layoutParams = params
            tvProgress!!.setBackgroundResource(R.drawable.progress_dizayn)
            tvProgress!!.setTextColor(Color.WHITE)
            tvProgress!!.setTypeface(null,Typeface.BOLD)

            tvProgress!!.gravity = Gravity.CENTER
            tvProgress!!.textSize = 12.0f

            var yuzdeVal = yuzde.times(100).toInt()
            // The label shows only above 10 percent, for example "%74". At 10 or below it is
            // blank.
            if (yuzdeVal > 10) {
                tvProgress!!.text = "%" + yuzde.times(100).toInt().toString()
            } else {
                tvProgress!!.text = ""
            }
            addView(llBack)
        }
        // Runs on every draw, so the bar is resized from llBack's width once layout has measured
        // it.
        IncProgress(0)
        designCheck = true
    }

    /**
     * Adds incVal (default 1) and clamps only at maxVal. It is ignored entirely while tvProgress
     * is null, so calls before the first draw change nothing.
     */
    fun IncProgress(incVal: Int = 1) {
        if (tvProgress != null) {
            value += incVal
            if (value > maxVal) {
                value = maxVal
            }
            var yuzde = (value.toDouble() * 100).div(maxVal.toDouble()).div(100.0)
            var maxBack: Int = llBack!!.width - 4f.DpToPx(context)
            var params = LinearLayout.LayoutParams((maxBack.toDouble() * yuzde).roundToInt(), LayoutParams.MATCH_PARENT)
            params.topMargin = 2f.DpToPx(context)
            params.bottomMargin = 2f.DpToPx(context)
            params.marginStart = 2f.DpToPx(context)
            params.marginEnd = 2f.DpToPx(context)
            tvProgress!!.layoutParams = params
            var yuzdeVal = yuzde.times(100).toInt()
            if (yuzdeVal > 10) {
                tvProgress!!.text = "%" + yuzde.times(100).toInt().toString()
            } else {
                tvProgress!!.text = ""
            }
        }
    }

    /**
     * Sets value clamped into 0..maxVal, so -5 becomes 0 and 120 with maxVal 100 becomes 100. Like
     * the other updaters, it is ignored before the first draw.
     */
    fun SetValue(newVal: Int = 0) {
        if (tvProgress != null) {
            value = newVal
            if (value > maxVal) {
                value = maxVal
            }
            if (value < 0) {
                value = 0
            }
            var yuzde = (value.toDouble() * 100).div(maxVal.toDouble()).div(100.0)

            var maxBack: Int = llBack!!.width - 4f.DpToPx(context)
            var params = LinearLayout.LayoutParams((maxBack.toDouble() * yuzde).roundToInt(), LayoutParams.MATCH_PARENT)
            params.topMargin = 2f.DpToPx(context)
            params.bottomMargin = 2f.DpToPx(context)
            params.marginStart = 2f.DpToPx(context)
            params.marginEnd = 2f.DpToPx(context)
            tvProgress!!.layoutParams = params
            var yuzdeVal = yuzde.times(100).toInt()
            if (yuzdeVal > 10) {
                tvProgress!!.text = "%" + yuzde.times(100).toInt().toString()
            } else {
                tvProgress!!.text = ""
            }
        }
    }

    /**
     * Subtracts decVal (default 1) and clamps only at 0, then resizes and relabels the bar as
     * IncProgress does.
     */
    fun DecProgress(decVal: Int = 1) {
        if (tvProgress != null) {
            value -= decVal
            if (value < 0) {
                value = 0
            }
            var yuzde = (value.toDouble() * 100).div(maxVal.toDouble()).div(100.0)

            var maxBack: Int = llBack!!.width - 4f.DpToPx(context)
            var params = LinearLayout.LayoutParams((maxBack.toDouble() * yuzde).roundToInt(), LayoutParams.MATCH_PARENT)
            params.topMargin = 2f.DpToPx(context)
            params.bottomMargin = 2f.DpToPx(context)
            params.marginStart = 2f.DpToPx(context)
            params.marginEnd = 2f.DpToPx(context)
            tvProgress!!.layoutParams = params
            var yuzdeVal = yuzde.times(100).toInt()
            if (yuzdeVal > 10) {
                tvProgress!!.text = "%" + yuzde.times(100).toInt().toString()
            } else {
                tvProgress!!.text = ""
            }
        }
    }
}
