/*
 * A segmented toggle control: a LinearLayout that turns a list of labels into equally weighted
 * TextViews and marks one of them as selected. init reads the items, exItems and selectedIndex
 * attributes, and the first dispatchDraw splits the two strings into itemList and exItemList, then
 * calls Open to build the views. Open gives each view a start, middle or end background based on
 * its position and the orientation, then wires its clicks to Select. Select swaps the previous
 * view back to its normal look and gives the new one the clicked look. GetData returns the exItem
 * at the same index, or falls back to the label.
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
import com.obvatia.bitekmobil.toArrayList

class ToggleList : LinearLayout {

    /**
     * Becomes true after the first build, so later draws do not rebuild the views.
     */
    var designCheck : Boolean = false
    private var itemList  = ArrayList<String>()
    /**
     * Matched to itemList by index, and may be shorter than it; GetData falls back to the label
     * when no entry exists at the selected index.
     */
    private var exItemList  = ArrayList<String>()
    /**
     * Holds the views in itemList order, so an item index is also a view index.
     */
    private var textViewList  = ArrayList<TextView>()

    var items : String = ""
    var exItems : String = ""


    /**
     * Select reads this value to restore the previously highlighted view before it stores the new
     * index.
     */
    var selectedIndex : Int = 0

    constructor(context: Context) : super(context) {

        init(context,null,0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(context, attrs, defStyle)
    }


    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {



        // The TypedArray is recycled in finally even if a read throws, and a failed read is
        // ignored, leaving the empty-string and zero defaults.
        val a = context
            .obtainStyledAttributes(attrs, R.styleable.ToggleList, defStyle, 0)
        try{
            items = a.getString(R.styleable.ToggleList_BtItems)?:""
            exItems = a.getString(R.styleable.ToggleList_BtExItems)?:""
            selectedIndex = a.getInt(R.styleable.ToggleList_selectedIndex,0)
        } catch (e: Exception) {
        } finally {
            a.recycle()
            Setup()
        }

    }

    // Builds the item views once, on the first draw, from the "|"-separated attributes
    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)

        // If AddItem has already filled itemList before the first draw, this block is skipped and
        // the attribute strings are never parsed.
        if(designCheck==false && itemList.isEmpty()){
            itemList.clear()
            exItemList.clear()

            if(items.isNotEmpty()) {
                itemList = items.toArrayList('|')
            }
            if(exItems.isNotEmpty()) {
                exItemList = exItems.toArrayList('|')
            }


            Open()
            designCheck=true
        }
    }

    fun Open(){
        // The old views and the list are cleared first, so calling Open again rebuilds the row
        // instead of appending to it.
        removeAllViews()
        textViewList.clear()
        itemList.forEachIndexed { index, s ->
            val tv = TextView(context)
            tv.text=s
            tv.setTextSize(16f)
            tv.setGravity(Gravity.CENTER)
            tv.setTextColor(Color.BLACK)
            // For three items in a horizontal row, the backgrounds are start, def and end; a
            // single item gets only the start background.
            if(index==0)
                if(orientation!=VERTICAL)
                    tv.setBackgroundResource(R.drawable.toggle_buton_start_dizayn)
                else
                    tv.setBackgroundResource(R.drawable.toggle_buton_ver_start_dizayn)
            else if(index==itemList.size-1)
                if(orientation!=VERTICAL)
                    tv.setBackgroundResource(R.drawable.toggle_buton_end_dizayn)
                else
                    tv.setBackgroundResource(R.drawable.toggle_buton_ver_end_dizayn)
            else
                tv.setBackgroundResource(R.drawable.toggle_buton_def)

            textViewList.add(tv)
        }

        textViewList.forEachIndexed { index, textView ->
            this.addView(textView)
            // A zero size along the orientation with weight 1 makes every item share the length
            // equally, while the cross axis fills the parent.
            textView.layoutParams = LayoutParams(if (orientation==HORIZONTAL) DpToPx(0f,context) else LayoutParams.MATCH_PARENT, if (orientation==VERTICAL) DpToPx(0f,context) else LayoutParams.MATCH_PARENT, 1f)
            textView.setOnClickListener {
                Select(index)
            }
        }


        // This applies the initial highlight; an out-of-range selectedIndex is ignored by the
        // guard, and then no item is shown as selected.
        Select(selectedIndex)
    }

    fun AddItem(item: String,exItem: String? = null){
        itemList.add(item)
        // An exItem is added only when one is given, so the two lists can fall out of index
        // alignment.
        exItem?.let { AddExItem(it) }
    }
    fun AddExItem(exItem: String): Boolean
    {
        return exItemList.add(exItem)

    }

    fun Items(): ArrayList<String>
    {
        return itemList
    }

    fun ExItems(): ArrayList<String>
    {
        return exItemList
    }

    fun Select(index: Int){
        // Returns silently for the -1 that the lookups below produce, and before Open has built
        // any views.
        if(index<0 || index>=itemList.size || index>=textViewList.size)
            return
        // The old view is reset first; when index equals selectedIndex, the next block restores
        // the clicked look, so reselecting an item leaves it highlighted.
        textViewList[selectedIndex].apply {
            setBackgroundResource(
                if(selectedIndex==0)
                    if(orientation!=VERTICAL)
                        R.drawable.toggle_buton_start_dizayn
                    else
                        R.drawable.toggle_buton_ver_start_dizayn
                else if(selectedIndex==textViewList.size-1)
                    if(orientation!=VERTICAL)
                        R.drawable.toggle_buton_end_dizayn
                    else
                        R.drawable.toggle_buton_ver_end_dizayn
                else
                    R.drawable.toggle_buton_def
            )
            setTextColor(Color.BLACK)
            setTypeface(null, Typeface.NORMAL)
        }
        textViewList[index].apply {
            setBackgroundResource(
                if(index==0)
                    if(orientation!=VERTICAL)
                        R.drawable.toggle_buton_start_clicked_dizayn
                    else
                        R.drawable.toggle_buton_ver_start_click_dizayn
                else if(index==textViewList.size-1)
                    if(orientation!=VERTICAL)
                        R.drawable.toggle_buton_end_click_dizayn
                    else
                        R.drawable.toggle_buton_ver_end_click_dizayn
                else
                    R.drawable.toggle_button_clicked
            )
            setTextColor(Color.WHITE)
            setTypeface(null,Typeface.BOLD)
        }
        selectedIndex = index
    }

    fun Select(item: String){
        // indexOfFirst gives -1 for a missing item, which the guard ignores; with duplicate
        // labels, the first one is chosen.
        Select(itemList.indexOfFirst { it == item })
    }

    fun SelectExItem(exItem: String){
        Select(exItemList.indexOfFirst { it == exItem })
    }

    fun GetData(): String
    {
        // With items "A|B|C" and exItems "x|y", index 1 returns "y", while index 2 fails the 2 < 2
        // check and returns "C".
        return if(selectedIndex < exItemList.size) exItemList[selectedIndex] else itemList[selectedIndex]
    }

    private fun Setup() {

    }
}
