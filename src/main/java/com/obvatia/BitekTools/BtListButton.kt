/*
 * Builds a list-row button from a label and an icon, and passes taps and long presses to one
 * listener. Attributes are read once at construction. The child views are looked up after
 * inflation and again on attach. Text and full text are kept in fields, so values set before the
 * child views exist are applied once they do. The icon name and the click wiring take effect only
 * in onAttachedToWindow, so setImage, isBtClickable and the menu flag must be set before the view
 * is attached.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.obvatia.bitekmobil.R

class BtListButton : LinearLayout {

    /**
     * Cached so a value set before lblText exists is reapplied in onFinishInflate and
     * onAttachedToWindow.
     */
    private var text : String = ""
    /**
     * Drawable name looked up on attach; while it is empty the inflated icon stays unchanged.
     */
    private var imageText = ""
    private var btFullText : String = ""
    /**
     * Read only in onAttachedToWindow and setIsMenuButon, so changing it later leaves the handlers
     * already installed in place.
     */
    var isBtClickable = true
    var btTag = -1
    var btName : String = ""
    var vbsScript = ArrayList<String>()
    var vbsEvent = ArrayList<String>()
    /**
     * With isBtClickable, this makes onAttachedToWindow add a long-click handler that forwards to
     * onLongClick.
     */
    private var isMenuButon = false

    private var mListener: onBtListButtonEventListener? = null
    private lateinit var layout : LinearLayout
    var vbs = false
    private lateinit var lblText: BtLabel
    private lateinit var ivIcon: ImageView

    private var clickListener: OnClickListener? = null
    private var longClickListener: OnLongClickListener? = null

    constructor(context: Context) : super(context) {
        init(context, null, 0)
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

    /**
     * Inflates the child layout into this view, then reads the attributes: a missing btName gives
     * an empty name and a missing BtTag gives -1.
     */
    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        inflate(context, R.layout.btlistbutton, this)

        val a =
            context.obtainStyledAttributes(attrs, R.styleable.BtListButton, defStyle, 0)
        try {
            this.btName = if (a.getString(R.styleable.BtListButton_btName) != null) a.getString(R.styleable.BtListButton_btName)!! else ""
            this.btTag = a.getInteger(R.styleable.BtListButton_BtTag, -1)
            if(a.getString(R.styleable.BtListButton_BtFullText) != null)
                this.btFullText = a.getString(R.styleable.BtListButton_BtFullText)!!
            this.isMenuButon = a.getBoolean(R.styleable.BtListButton_isMenuButon,false)
        }
        catch (e : Exception) {
            println("Hata: ${e.message}")
        }
        finally
        {
            // Runs even when a read throws, so the TypedArray is always returned.
            a.recycle()
        }
    }

    /**
     * Inflation is done, so the children can be found and the cached values pushed to the label.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        this.lblText = this.findViewById<BtLabel>(R.id.lblText)
        this.ivIcon = this.findViewById(R.id.ivIcon)
        this.layout = this.findViewById(R.id.layout)
        this.lblText.setText(this.text)
        this.lblText.btFullText = this.btFullText
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        this.lblText = this.findViewById<BtLabel>(R.id.lblText)
        this.ivIcon = this.findViewById(R.id.ivIcon)
        this.layout = this.findViewById(R.id.layout)
        this.lblText.setText(this.text)
        this.lblText.btFullText = this.btFullText

        // If the name has no drawable, getIdentifier returns 0 and the icon is left as it is.
        if (imageText.length > 0) {
            try {
                val res: Resources = context.getResources()
                val resourceId = res.getIdentifier(imageText, "drawable", context.packageName)
                if (resourceId != 0) {
                    ivIcon.setImageResource(resourceId)
                }
            } catch (e: Exception) {
                println("<>${e.message}")
            }
        }

        if (isBtClickable) {
            // Notifies the listener first, then shows the pressed background for 250 ms on a
            // worker thread so the UI thread never sleeps; the context must be an Activity or the
            // cast throws.
            clickListener = View.OnClickListener {
                if (mListener != null) mListener!!.onClick()
                // Briefly swap the background to show the press
                var threadX = Thread { (context as Activity).runOnUiThread { layout.setBackgroundResource(R.drawable.liste_buton_dizayn2) }
                    Thread.sleep(250)
                    (context as Activity).runOnUiThread { layout.setBackgroundResource(R.drawable.liste_buton_dizayn) } }
                threadX.start()
            }

            super.setOnClickListener(clickListener)
            // Set on the label as well, so a tap landing on the label still triggers the handler.
            this.lblText.setOnClickListener(clickListener)

            if(this.isMenuButon)
            {
                longClickListener = OnLongClickListener {
                    if (mListener != null) mListener!!.onLongClick()
                    // Returning true consumes the long press, so no click follows it.
                    true
                }
                super.setOnLongClickListener(longClickListener)
            }
        }
    }

    /**
     * If lblText is not yet initialized, the lateinit access throws and the error is swallowed;
     * the stored text is applied later in onFinishInflate.
     */
    fun setText(str: String) {
        text = str
        try
        {
            this.lblText.setText(text)
        }
        catch(e : Exception)
        {
        }
    }

    fun setBtFullText(str: String) {
        btFullText = str
        try
        {
            this.lblText.btFullText = btFullText
        }
        catch(e : Exception)
        {
        }
    }

    /**
     * Only stored; the icon changes at the next onAttachedToWindow.
     */
    fun setImage(imageStr: String) {
        imageText = imageStr
    }

    fun setIsMenuButon(isMenuButon: Boolean) {
        this.isMenuButon = isMenuButon
        if (isBtClickable && isMenuButon) {
            super.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View) : Boolean {
                    val listener = longClickListener
                    return true
                }
            })
        }
    }

    /**
     * Only one listener is held, and a later call replaces the earlier one.
     */
    fun setBtListButtonEventListener(eventListener: onBtListButtonEventListener) {
        mListener = eventListener
    }

    interface onBtListButtonEventListener {
        fun onClick()
        fun onLongClick()
    }
}
