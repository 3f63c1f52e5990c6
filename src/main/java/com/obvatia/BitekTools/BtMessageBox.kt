/*
 * Shows modal dialogs with a title and a message, optionally with Yes/No, Yes/No/Cancel or a typed
 * input field, from a view that can be placed in layouts. The view keeps the title, message and
 * type, which come from XML attributes, the setters or Show's arguments. Show copies them on the
 * UI thread into a new private BtAlertDialog, which inflates R.layout.btmes and chooses its panels
 * and button handlers by type. Each button calls the matching BtMesEventListener method, saves any
 * input under a fixed key, and lets a BtAltForm host close again after Show blocked it.
 */
package com.obvatia.BitekTools

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.TypedArray
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AlertDialog
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.DecimalType
import com.obvatia.bitekmobil.FieldType
import com.obvatia.bitekmobil.MesType
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.VeriKaydetFloat
import com.obvatia.bitekmobil.VeriKaydetInt
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext

import java.util.ArrayList

/**
 * A LinearLayout that adds no child views of its own; it only holds the settings used to build
 * each dialog.
 */
@SuppressLint("ViewConstructor")
class BtMessageBox : LinearLayout {

    /**
     * Optional listener; when it is null, the buttons only save input (where there is any) and
     * dismiss.
     */
    private var mListener: BtMesEventListener? = null

    var vbs: Boolean = false
    private var baslik = ""
    private var mesaj = ""
    /**
     * Compared against the MesType fieldType values in BtAlertDialog; any value matching none of
     * the first three types selects the input layout.
     */
    private var btMesType: Int = MesType.mtMes.fieldType
    var btName: String = ""

    var vbsScript: ArrayList<String> = arrayListOf()
    var vbsEvent: ArrayList<String> = arrayListOf()

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) :super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    /**
     * Shared by all three constructors; without attributes, btName stays empty and btMesType keeps
     * its initial value.
     */
    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        // defStyle is passed as the default style attribute; no default style resource is given.
        val a: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.BtMessageBox, defStyle, 0)

        try {
            btName = a.getString(R.styleable.BtMessageBox_btName) ?: ""
            // If the attribute is missing, the type becomes 0, which replaces the initial mtMes
            // value.
            btMesType = a.getInteger(R.styleable.BtMessageBox_BtMesType, 0)
        }
        catch (ex: Exception) {

        }
        finally {
            // Recycled in finally, so the TypedArray is released even when reading fails and the
            // exception is swallowed.
            a.recycle()
        }
    }

    fun setBtMesType(mesType: Int)
    {
        this.btMesType = mesType
    }

    fun setBaslik(baslik: String)
    {
        this.baslik = baslik
    }

    fun setMesaj(mesaj: String)
    {
        this.mesaj = mesaj
    }

    /**
     * Title, message and type all persist in this view, so a later Show call reuses them unless
     * new ones are passed.
     */
    fun Show(xBaslik: String = "", xMesaj: String = "", mesType: Int = -1)
    {
        (appContext as Activity).runOnUiThread {
            // An empty title keeps the previous one, for example from setBaslik or an earlier
            // Show.
            if (xBaslik.isNotEmpty())
                this.baslik = xBaslik

            // The message is always replaced, so calling with no message shows an empty body.
            this.mesaj = xMesaj

            // -1 means keep the current type, for example a type set from XML.
            if (mesType != -1)
                this.btMesType = mesType

            // The dialog uses this view's own context, which must be an Activity, while the UI
            // thread comes from appContext.
            val mb = BtAlertDialog(context as Activity, this.baslik, this.mesaj, this.btMesType, this.mListener)

            val window = mb.window
            // A transparent window background lets only the inflated layout's own background show.
            window!!.setBackgroundDrawableResource(android.R.color.transparent)

            mb.show()

            // While the dialog is open, a BtAltForm host is marked as not closable; every button
            // handler sets it back to true before dismissing.
            if (appContext is BtAltForm)
                (appContext as BtAltForm).canClose = false
        }

    }

    /**
     * Behaves like the three-argument version with mesType -1, except that it does not change the
     * window background.
     */
    fun Show(xBaslik: String = "", xMesaj: String = "")
    {
        (appContext as Activity).runOnUiThread {
            if (xBaslik.isNotEmpty())
                this.baslik = xBaslik

            this.mesaj = xMesaj

            BtAlertDialog(context as Activity, this.baslik, this.mesaj, this.btMesType, this.mListener).show()

            if (appContext is BtAltForm)
                (appContext as BtAltForm).canClose = false
        }
    }

    /**
     * Applies to dialogs created by later Show calls; a dialog already on screen keeps the
     * listener it was given.
     */
    fun setBtMesEventListener(eventListener: BtMesEventListener)
    {
        mListener = eventListener
    }

    /**
     * The appContext parameter shadows the global of the same name, so the checks inside the click
     * handlers test the dialog's Activity.
     */
    private class BtAlertDialog constructor(appContext: Context,
                                                baslik: String,
                                                mesaj: String,
                                                mesType: Int,
                                                mListener: BtMesEventListener? = null
    ) : AlertDialog(appContext)
    {

        init {
            // Back and outside touches cannot close the dialog, so it is left only through its
            // buttons.
            setCancelable(false)

            // Inflated with no parent because setView below attaches it to the dialog.
            @SuppressLint("InflateParams") val btMesView = (appContext as Activity).layoutInflater.inflate(R.layout.btmes, null)

            btMesView.findViewById<TextView>(R.id.lblBtMesBaslik).text = baslik
            btMesView.findViewById<TextView>(R.id.lblBtMesMesaj).text = mesaj

            // Plain message: only the OK panel and the info icon are shown.
            if(mesType == MesType.mtMes.fieldType)
            {
                btMesView.findViewById<LinearLayout>(R.id.llBtMesMesaj).visibility = View.VISIBLE
                btMesView.findViewById<LinearLayout>(R.id.llBtMesSoru).visibility = View.GONE
                btMesView.findViewById<LinearLayout>(R.id.llBtMesSoru2).visibility = View.GONE
                btMesView.findViewById<ImageView>(R.id.ivBtMesInfo).visibility = View.VISIBLE
                btMesView.findViewById<ImageView>(R.id.ivBtMesQues).visibility = View.GONE

                // The listener is called before dismiss, so it runs while the dialog is still
                // showing.
                btMesView.findViewById<Button>(R.id.btnBtMesTamam).setOnClickListener {
                    mListener?.BtMesTamamClick()

                    if (appContext is BtAltForm)
                        appContext.canClose = true

                    dismiss()
                }
            }
            else if(mesType == MesType.mtQuestion.fieldType)
            {
                btMesView.findViewById<LinearLayout>(R.id.llBtMesMesaj).visibility = View.GONE
                btMesView.findViewById<LinearLayout>(R.id.llBtMesSoru).visibility = View.VISIBLE
                btMesView.findViewById<LinearLayout>(R.id.llBtMesSoru2).visibility = View.GONE
                btMesView.findViewById<ImageView>(R.id.ivBtMesInfo).visibility = View.GONE
                btMesView.findViewById<ImageView>(R.id.ivBtMesQues).visibility = View.VISIBLE

                // Yes and No each call their own listener method; in this layout no Cancel button
                // is wired.
                btMesView.findViewById<Button>(R.id.btnBtMesEvet).setOnClickListener {
                    mListener?.BtMesEvetClick()

                    if (appContext is BtAltForm)
                        appContext.canClose = true

                    dismiss()
                }

                btMesView.findViewById<Button>(R.id.btnBtMesHayir).setOnClickListener {
                    mListener?.BtMesHayirClick()

                    if (appContext is BtAltForm)
                        appContext.canClose = true

                    dismiss()
                }
            }
            else if(mesType == MesType.mtQuestion2.fieldType)
            {
                btMesView.findViewById<LinearLayout>(R.id.llBtMesMesaj).visibility = View.GONE
                btMesView.findViewById<LinearLayout>(R.id.llBtMesSoru).visibility = View.GONE
                btMesView.findViewById<LinearLayout>(R.id.llBtMesSoru2).visibility = View.VISIBLE
                btMesView.findViewById<ImageView>(R.id.ivBtMesInfo).visibility = View.GONE

                // The three-button layout uses separate button ids from the two-button one.
                btMesView.findViewById<Button>(R.id.btnBtMesEvet2).setOnClickListener {
                    mListener?.BtMesEvetClick()

                    if (appContext is BtAltForm)
                        appContext.canClose = true

                    dismiss()
                }

                btMesView.findViewById<Button>(R.id.btnBtMesHayir2).setOnClickListener {
                    mListener?.BtMesHayirClick()

                    if (appContext is BtAltForm)
                        appContext.canClose = true

                    dismiss()
                }

                // Cancel reports through BtMesIptalClick, the same method used by the input
                // dialog's Cancel.
                btMesView.findViewById<Button>(R.id.btnBtMesIptal).setOnClickListener {
                    mListener?.BtMesIptalClick()

                    if (appContext is BtAltForm)
                        appContext.canClose = true

                    dismiss()
                }
            }
            else
            {
                // Panels are set to INVISIBLE rather than GONE, so they still take up layout
                // space.
                btMesView.findViewById<LinearLayout>(R.id.llBtMesMesaj).visibility = View.INVISIBLE
                btMesView.findViewById<LinearLayout>(R.id.llBtMesSoru).visibility = View.INVISIBLE
                btMesView.findViewById<LinearLayout>(R.id.llBtMesSoru2).visibility = View.INVISIBLE
                btMesView.findViewById<ImageView>(R.id.ivBtMesInfo).visibility = View.VISIBLE
                btMesView.findViewById<ImageView>(R.id.ivBtMesQues).visibility = View.INVISIBLE

                btMesView.findViewById<LinearLayout>(R.id.llBtMesInput).visibility = View.VISIBLE

                // The cast requires llInput's parent to be a ConstraintLayout; a width of 0 there
                // means the width is set by its constraints.
                var layoutParam = btMesView.findViewById<LinearLayout>(R.id.llInput).layoutParams as ConstraintLayout.LayoutParams
                layoutParam.width = 0
                // For example, 25 dp becomes 50 px on a screen with density 2.
                layoutParam.height = 25f.DpToPx()
                btMesView.findViewById<LinearLayout>(R.id.llInput).layoutParams = layoutParam

                // Plain mtInputVal, and any other unlisted type, keep the edit field's default
                // field type.
                if(mesType == MesType.mtInputVal_Int.fieldType)
                {
                    // The Int type uses float entry with a custom decimal setting; the value is
                    // cut to an int when it is saved.
                    btMesView.findViewById<BtEdit>(R.id.BtMesInput).btDecimalType = DecimalType.dftCustom.fieldType
                    btMesView.findViewById<BtEdit>(R.id.BtMesInput).setBtTypeOfField(FieldType.taFloat)
                }
                else if(mesType == MesType.mtInputVal_Float.fieldType)
                {
                    btMesView.findViewById<BtEdit>(R.id.BtMesInput).setBtTypeOfField(FieldType.taFloat)
                }
                else if(mesType == MesType.mtInputVal_Date.fieldType)
                {
                    btMesView.findViewById<BtEdit>(R.id.BtMesInput).setBtTypeOfField(FieldType.taDate)
                }

                btMesView.findViewById<Button>(R.id.btnBtMesTamamInput).setOnClickListener {

                    // Each type saves under its own key, so a later reader must use the key for
                    // the type that was shown; a type with no branch here saves nothing but still
                    // reports OK.
                    if(mesType == MesType.mtInputVal.fieldType)
                        VeriKaydetString(btMesView.findViewById<BtEdit>(R.id.BtMesInput).BtDataText(), "BtMesVal")
                    else if(mesType == MesType.mtInputVal_Int.fieldType)
                        // The text is parsed as a float and cut toward zero, so "12.7" becomes 12
                        // and "-3.9" becomes -3. Empty or non-numeric text leaves the dialog open
                        // without saving, calling the listener or dismissing.
                        VeriKaydetInt((btMesView.findViewById<BtEdit>(R.id.BtMesInput).BtDataText().toFloatOrNull() ?: return@setOnClickListener).toInt(), "BtMesIntVal")
                    else if(mesType == MesType.mtInputVal_Float.fieldType)
                        // Non-numeric or empty text returns from the handler, so the dialog stays
                        // open and the listener is not called.
                        VeriKaydetFloat(btMesView.findViewById<BtEdit>(R.id.BtMesInput).BtDataText().toFloatOrNull() ?: return@setOnClickListener, "BtMesFloatVal")
                    else if(mesType == MesType.mtInputVal_Date.fieldType)
                        // The date is stored as the raw edit text, with no parsing.
                        VeriKaydetString(btMesView.findViewById<BtEdit>(R.id.BtMesInput).BtDataText(), "BtMesDateVal")

                    // Called only after saving, so the listener can read the stored value.
                    mListener?.BtMesTamamClick()

                    if (appContext is BtAltForm)
                        appContext.canClose = true

                    dismiss()
                }
                // Cancel saves nothing, and any earlier saved value under these keys remains.
                btMesView.findViewById<Button>(R.id.btnBtMesIptalInput).setOnClickListener {
                    mListener?.BtMesIptalClick()

                    if (appContext is BtAltForm)
                        appContext.canClose = true

                    dismiss()
                }
            }

            // Long messages get two trailing line breaks once the text has been laid out
            btMesView.post {
            // lineCount is known only after layout, so this check runs in a post; before layout,
            // it would read 0.
            if(btMesView.findViewById<TextView>(R.id.lblBtMesMesaj).lineCount>20)
            {
                btMesView.findViewById<TextView>(R.id.lblBtMesMesaj).text = "${btMesView.findViewById<TextView>(R.id.lblBtMesMesaj).text}\n\n"
            }
            }

            // Set last, after all visibility and handler setup, as the dialog's whole content.
            setView(btMesView)
        }

    }

}
