/*
 * A stacked floating-action-button menu: a list of text labels becomes rows, each holding a label
 * and a small button, with a larger main button beneath them that shows or hides the rows. The
 * labels come from the pipe-separated BtItems attribute or from AddItem, and Setup rebuilds the
 * rows whenever the inner ScrollView and LinearLayout have been found. Clicking a row's button or
 * label calls the listener with the item's index and text. Open and Close run on a background
 * thread and post each visibility change to the UI thread, so the context must be an Activity.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtFloatButtonEventListener
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.R

class BtFloatButton : LinearLayout {
    private var svFloatButton: ScrollView?=null
    private var llFloatButton: LinearLayout?=null
    /**
     * Unique, non-empty labels in insertion order; a click reports an index into this list.
     */
    private var itemListe= arrayListOf<String>()
    /**
     * fabListe and tvListe stay parallel, and after Create entry i in each belongs to
     * itemListe[i].
     */
    private var fabListe= arrayListOf<FloatingActionButton>()
    private var tvListe= arrayListOf<TextView>()
    var btItems=""
    var btOpened:Boolean=false
    private var btFloatButtonEventListener: BtFloatButtonEventListener? = null

    constructor(context: Context) : super(context){
        init(context,null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle){
        init(context,attrs, defStyle)
    }

    private fun init(context: Context,attrs: AttributeSet?, defStyle: Int) {
        // Setup at the end of init finds both view fields still null, so at that point it only
        // parses the labels; the rows are built later in onFinishInflate or onAttachedToWindow.
        inflate(context,R.layout.btfloatbutton, this)

        val a = context.obtainStyledAttributes(
            attrs, R.styleable.BtFloatButton, defStyle, 0
        )
        // If reading an attribute throws, the catch leaves the earlier defaults in place: an empty
        // btItems and btOpened false.
        try {
            btItems = a.getString(R.styleable.BtFloatButton_BtItems)?:""
            btOpened = a.getBoolean(R.styleable.BtFloatButton_BtOpened,false)
        } catch (ex:Exception){
        } finally {
            a.recycle()
        }
        this.Setup()
    }
    /**
     * Each call rebuilds every row, and removeAllViews in Setup keeps the rows from being added
     * twice.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        svFloatButton=findViewById(R.id.svFloatButton)
        llFloatButton=findViewById(R.id.llFloatButton)
        this.Setup()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        svFloatButton=findViewById(R.id.svFloatButton)
        llFloatButton=findViewById(R.id.llFloatButton)
        this.Setup()
    }

    private fun Setup(){
        // An empty btItems leaves itemListe alone, so items from AddItem survive; a non-empty
        // btItems rebuilds the list and drops them.
        if (btItems.length>0){
            itemListe.clear()
            // distinct and the filter remove repeated and empty pieces, so "A||A|B" gives A and B.
            BtDelimitter(btItems,'|').distinct().filter { (itemListe.contains(it)==false && it.length>0) }.forEach {
                itemListe.add(it)
            }
        }
        if (svFloatButton!=null && llFloatButton!=null){
            llFloatButton?.removeAllViews()
            this.Create()
        }
    }

    fun Create(){
        fabListe.clear()
        tvListe.clear()
        // Walking the labels in reverse puts the last item at the top and the first item just
        // above the main button.
        for (i in itemListe.reversed()){
            val subView= LinearLayout(context)
            subView.orientation = LinearLayout.HORIZONTAL
            subView.gravity=Gravity.END
            val tv= TextView(context).apply {
                text=i
                setTextColor(Color.WHITE)
                typeface=Typeface.DEFAULT_BOLD
                textSize=12f
                gravity = Gravity.CENTER
                setBackgroundResource(R.drawable.fab_label_back)

            }
            val fab= FloatingActionButton(context)
            subView.addView(tv)
            subView.addView(fab)

            val parm= LinearLayout.LayoutParams(DpToPx(40f,context),DpToPx(40f,context))
            parm.marginEnd= DpToPx(8f,context)
            fab.setImageResource(R.drawable.fabmenu)
            fab.scaleType= ImageView.ScaleType.CENTER
            fab.backgroundTintList= ColorStateList.valueOf(ContextCompat.getColor(context,R.color.fab_back))
            fab.layoutParams=parm
            val parm2= LinearLayout.LayoutParams(DpToPx(100f,context),DpToPx(26f,context))
            parm2.topMargin=DpToPx(7f,context)
            parm2.marginEnd=DpToPx(4f,context)
            tv.layoutParams=parm2
            // Rows start visible only when btOpened is already true, so a rebuild keeps the
            // current open or closed state.
            fab.visibility=if (btOpened)View.VISIBLE else View.GONE
            tv.visibility=fab.visibility
            fabListe.add(fab)
            tvListe.add(tv)
            llFloatButton?.addView(subView)
            (subView.layoutParams as LinearLayout.LayoutParams).bottomMargin= DpToPx(8f,context)
        }
        // The main button is added only when there is at least one item row, so an empty list
        // shows nothing.
        if ((llFloatButton?.childCount ?: 0)>0){
            val mainLayout=LinearLayout(context)
            mainLayout.gravity=Gravity.END
            val fab= FloatingActionButton(context)
            fab.scaleType= ImageView.ScaleType.CENTER
            fab.backgroundTintList= ColorStateList.valueOf(ContextCompat.getColor(context,R.color.main_fab_back))
            fab.setImageResource(R.drawable.menu2)
            mainLayout.addView(fab)

            val parm= LinearLayout.LayoutParams(DpToPx(46f,context),DpToPx(46f,context))
            parm.marginEnd= DpToPx(5f,context)
            parm.bottomMargin= DpToPx(4f,context)
            fab.layoutParams=parm

            fab.setOnClickListener {
                // btOpened is flipped before animating, so it already holds the target state while
                // the rows are still changing.
                btOpened=!btOpened
                if (btOpened)Open() else Close()
            }
            llFloatButton?.addView(mainLayout)
            // The scroll is posted so that it runs after layout and brings the main button at the
            // bottom into view.
            svFloatButton!!.post { svFloatButton?.fullScroll(View.FOCUS_DOWN) }
            // The reversal makes fabListe[0] and tvListe[0] the row for itemListe[0].
            fabListe.reverse()
            tvListe.reverse()
            // itemListe keeps its original order, so the index maps to it directly
            fabListe.forEachIndexed { index, fab ->
                fab.setOnClickListener {
                    // With items A|B|C, index 0 is the row just above the main button, and
                    // itemListe[0] gives A.
                    btFloatButtonEventListener?.onItemClick(index,itemListe[index])
                }
            }
            tvListe.forEachIndexed { index, tv ->
                tv.setOnClickListener {
                    btFloatButtonEventListener?.onItemClick(index,itemListe[index])
                }
            }
        }
    }

    fun Open(){
        Thread(Runnable {
            // The rows appear starting at index 0, nearest the main button, and move upward with
            // 75 ms between them, so three items take about 225 ms.
            for (i in 0..fabListe.size-1){
                (context as Activity).runOnUiThread {
                    fabListe[i].visibility=View.VISIBLE
                    tvListe[i].visibility=View.VISIBLE
                }

                Thread.sleep(75)
            }
        }).start()
    }
    fun Close(){
        Thread(Runnable {
            // Close hides the rows from the top down, the reverse of Open.
            for (i in fabListe.size-1 downTo 0){
                (context as Activity).runOnUiThread {
                    fabListe[i].visibility=View.GONE
                    tvListe[i].visibility=View.GONE
                }
                Thread.sleep(75)
            }
        }).start()
    }
    /**
     * AddItem does not rebuild the rows; Create or a later Setup has to run before the new item
     * shows.
     */
    fun AddItem(item:String){
        if (itemListe.contains(item)==false && item.length>0){
            itemListe.add(item)
        }
    }
    fun setBtFloatButtonEventListener(eventListener: BtFloatButtonEventListener) {
        this.btFloatButtonEventListener = eventListener
    }
}
