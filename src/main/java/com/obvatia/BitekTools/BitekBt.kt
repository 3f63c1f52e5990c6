/*
 * A configurable ImageButton whose action depends on a run type read from XML attributes, stored
 * as btRunType and compared with RunType field types. init reads the attributes and Setup picks
 * the drawable. When the view is attached, Dizayn finds the linked sibling view (lookUpEdit or
 * barcodeEdit) in the parent, registers itself on it, and hides itself or places itself beside it.
 * A touch press calls Click, which runs the OnBeforeClick script and listener, then the run-type
 * action, then the OnAfterClick script and listener. GuideOpen passes its query parameters to the
 * Rehber screens through saved key values and starts RehberWaitTask, which polls those values and
 * writes the result back into lookUpEdit on the UI thread.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout

import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtAltFormEventListener
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtPopUp
import com.obvatia.bitekmobil.BtPopUpAdapter
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.controlPanel
import com.obvatia.bitekmobil.rehberBtn
import com.obvatia.bitekmobil.RehberResimli
import com.obvatia.bitekmobil.RunType
import com.obvatia.bitekmobil.interpreter
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.toStr
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import kotlin.jvm.internal.Ref

/**
 * Top-level flag set to true just before a scanned barcode is written into an edit by the scan
 * result handler; in the barcodeEdit path it is cleared again right after the write.
 */
var barkodOkudum :Boolean = false

class BitekBt : ImageButton {

    /**
     * Request code for the camera intent that ItemClickListener starts; its result handler matches
     * on this same value.
     */
    val CAMERA_REQUEST_CODE = 0

    /**
     * Receives the before/after click, menu item and after-guide callbacks; it is internal so
     * RehberWaitTask can call BtAfterGuide on it.
     */
    internal var mListener: BitekBtEventListener? = null

    /**
     * Absolute path of the last file made by createImageFile; setScaledBitmap decodes from it, so
     * createImageFile must run first or the lateinit read throws.
     */
    lateinit var imageFilePath: String
    private var popUpAdapter: BtPopUpAdapter? = null

    /**
     * The linked view, resolved from lookUpEditRef in Dizayn or passed to setLookUpEdit; Click,
     * GuideOpen, RehberWaitTask and ItemClickListener cast it to BtEdit, BtImage, BtComboBox or
     * BtListBox, and reading it before either assignment throws because it is lateinit.
     */
    internal lateinit var lookUpEdit : View

    /**
     * Each constructor forwards to init, so inflated and code-built buttons read attributes the
     * same way; with no AttributeSet, every field ends up with the defaults given in init.
     */
    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        // Reads attributes from the BitekBt styleable with defStyle as the default style
        // attribute; missing strings become empty through orEmpty.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BitekBt, defStyle, 0)



        try{

            this.setScaleType(ImageView.ScaleType.FIT_XY)

            btRunType = typedArray.getInteger(R.styleable.BitekBt_BtRunFor,0)
            btRun = typedArray.getBoolean(R.styleable.BitekBt_BtRun,false)
            btMasterFields = typedArray.getString(R.styleable.BitekBt_BtMasterFields).orEmpty()
            btWebServisURL = typedArray.getString(R.styleable.BitekBt_BtWebServisURL).orEmpty()
            btSQL = typedArray.getString(R.styleable.BitekBt_BtSQL).orEmpty()
            btDelAndPosItems = typedArray.getString(R.styleable.BitekBt_BtDelAndPosItems).orEmpty()
            btPopUpItems = typedArray.getString(R.styleable.BitekBt_BtPopUpItems).orEmpty()
            btPopUpBaslik = typedArray.getString(R.styleable.BitekBt_BtPopUpBaslik).orEmpty()
            btCaption = typedArray.getString(R.styleable.BtEdit_BtCaption).orEmpty()
            bagliTablo = typedArray.getString(R.styleable.BitekBt_BagliTablo).orEmpty()
            bagliKeyAlan = typedArray.getString(R.styleable.BitekBt_BagliKeyAlan).orEmpty()
            btName = typedArray.getString(R.styleable.BitekBt_btName).orEmpty()
            btGuideExData = typedArray.getString(R.styleable.BitekBt_BtGuideExData).orEmpty()
            // Resource ids default to -1, which the rest of the class treats as no linked view;
            // Dizayn only searches the parent when a value was given.
            lookUpEditRef = typedArray.getResourceId(R.styleable.BitekBt_BtLookUpEdit,-1)
            barcodeEditRef = typedArray.getResourceId(R.styleable.BitekBt_BtBarcodeEdit,-1)
            btTag = typedArray.getInteger(R.styleable.BitekBt_BtTag,-1)
            btDizaynType = typedArray.getInteger(R.styleable.BitekBt_BtDizaynType,0)
            btUseWebServis = typedArray.getBoolean(R.styleable.BitekBt_BtUseWebServis,false)
            btBackgroundID = typedArray.getResourceId(R.styleable.BitekBt_BtBackground,-1)

            btVisibleOzel = typedArray.getBoolean(R.styleable.BitekBt_BtVisibleOzel,false)


            // Setup is called after every attribute is read because it depends on btBackgroundID,
            // btRunType and btDizaynType together.
            Setup()

        }catch (ex : Exception){

        }finally {
            // Recycling in finally returns the TypedArray even when reading or Setup throws.
            typedArray.recycle()
        }


    }

    // Picks the button image from the run type and the design type unless a background is given
    private fun Setup(){

        // An explicit background from BtBackground wins over every run-type drawable. Otherwise
        // design type 0 mostly selects the drawable whose name ends in 2, and other values select
        // the plain one. A run type with no branch leaves the current background unchanged.
        if(btBackgroundID == -1){

            if(btRunType == RunType.rfDelAndPos.fieldType){

                // Example: rfDelAndPos with design 0 gives delandpos_buton2, while 1 or any other
                // value gives delandpos_buton.
                this.setBackgroundResource(
                    when(btDizaynType){
                        0->R.drawable.delandpos_buton2
                        1->R.drawable.delandpos_buton
                        else->R.drawable.delandpos_buton
                    })

            }else if(btRunType == RunType.rfGuide.fieldType){
                // Unlike the other branches, an unknown design value here falls back to
                // rehber_buton2, the design 0 drawable.
                this.setBackgroundResource(
                    when(btDizaynType){
                        0->R.drawable.rehber_buton2
                        1->R.drawable.rehber_buton
                        else->R.drawable.rehber_buton2
                    })

            }else if(btRunType == RunType.rfDelete.fieldType){

                this.setBackgroundResource(
                    when(btDizaynType){
                        0->R.drawable.delete_buton2
                        1->R.drawable.delete_buton
                        else->R.drawable.delete_buton
                    })

            }else if(btRunType == RunType.rfNew.fieldType){

                this.setBackgroundResource(
                    when(btDizaynType){
                        0->R.drawable.new_buton2
                        1->R.drawable.new_buton
                        else->R.drawable.new_buton
                    })

            }else if(btRunType == RunType.rfPost.fieldType){

                this.setBackgroundResource(
                    when(btDizaynType){
                        0->R.drawable.post_buton2
                        1->R.drawable.post_buton
                        else->R.drawable.post_buton
                    })

            }else if(btRunType == RunType.rfExec.fieldType){

                this.setBackgroundResource(
                    when(btDizaynType){
                        0->R.drawable.exec_buton2
                        1->R.drawable.exec_buton
                        else->R.drawable.exec_buton
                    })

            }else if(btRunType == RunType.rfReport.fieldType){

                // Report, print, share, PDF and up/down use one drawable whatever the design type.
                this.setBackgroundResource(
                    when(btDizaynType){
                        0->R.drawable.rapor_buton
                        1->R.drawable.rapor_buton
                        else->R.drawable.rapor_buton
                    })

            }else if(btRunType == RunType.rfPopUp.fieldType){

                this.setBackgroundResource(
                    when(btDizaynType){
                        0->R.drawable.popup_buton2
                        1->R.drawable.popup_buton
                        else->R.drawable.popup_buton
                    })
            }else if(btRunType == RunType.rfPrint.fieldType){

                // Print and share set the image content rather than the background, so the picture
                // is drawn with the FIT_XY scale type set in init, over whatever background the
                // button has.
                this.setImageResource(
                    when(btDizaynType){
                        0->R.drawable.yazdir
                        1->R.drawable.yazdir
                        else->R.drawable.yazdir
                    })

            }else if(btRunType == RunType.rfShare.fieldType){

                this.setImageResource(
                    when(btDizaynType){
                        0->R.drawable.paylas
                        1->R.drawable.paylas
                        else->R.drawable.paylas
                    })

            }else if(btRunType == RunType.rfGPS.fieldType){

                this.setBackgroundResource(
                    when(btDizaynType){
                        0->R.drawable.gps_buton2
                        1->R.drawable.gps_buton
                        else->R.drawable.gps_buton
                    })

            }else if(btRunType == RunType.rfImage.fieldType){

                this.setBackgroundResource(
                    when(btDizaynType){
                        0->R.drawable.resim_buton2
                        1->R.drawable.resim_buton
                        else->R.drawable.resim_buton
                    })

            }else if(btRunType == RunType.rfBarcode.fieldType){

                this.setBackgroundResource(
                    when(btDizaynType){
                        0->R.drawable.barkod_buton2
                        1->R.drawable.barkod_buton
                        else->R.drawable.barkod_buton
                    })

            }else if(btRunType == RunType.rfPDF.fieldType){

                this.setBackgroundResource(
                    when(btDizaynType){
                        0->R.drawable.pdf
                        1->R.drawable.pdf
                        else->R.drawable.pdf
                    })

            }else if(btRunType == RunType.rfUpDown.fieldType){

                // up_button is the starting state; the rfUpDown branch of Click swaps it with
                // down_buton on each press.
                this.setBackgroundResource(
                    when(btDizaynType){
                        0->R.drawable.up_button
                        1->R.drawable.up_button
                        2->R.drawable.up_button
                        else->R.drawable.up_button
                    })

            }else if(btRunType == RunType.rfFilter.fieldType){

                this.setBackgroundResource(
                    when(btDizaynType){
                        0->R.drawable.filter_buton2
                        1->R.drawable.filter_buton
                        else->R.drawable.filter_buton
                    })

            }
        }else
            this.setBackgroundResource(btBackgroundID)

    }

    /**
     * Click runs on ACTION_DOWN, so the action fires on press rather than release; the event still
     * goes to super, so ordinary click listeners set on the view also run on release.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {



        when (event!!.action) {
            MotionEvent.ACTION_DOWN -> {
                Click()
            }
        }
        return super.onTouchEvent(event)
    }

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
    }

    /**
     * The linked views are looked up through the parent, which only exists once the view is
     * attached, so Dizayn runs here rather than in init.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Dizayn()
    }

    fun Dizayn(){

        // Barcode link: only design 0 acts, either registering this button as the edit's barcodeBt
        // or removing the button from the layout when the edit is not visible.
        if(barcodeEditRef !=-1){

            // Only views under the direct parent are found; the result is treated as a BtEdit only
            // when it is one.
            barcodeEdit = (parent as View).findViewById(barcodeEditRef)

            if(btDizaynType == 0){

                if(barcodeEdit is BtEdit){

                    if((barcodeEdit as BtEdit).btVisible)
                        (barcodeEdit as BtEdit).barcodeBt = this
                    else
                        this.visibility = View.GONE

                }

                this.setScaleType(ImageView.ScaleType.FIT_XY)
                Setup()
            }
        }

        // Lookup link: design 0 registers the button or hides it with GONE; design 1 also moves
        // the button next to the linked view and hides it with INVISIBLE.
        if(lookUpEditRef !=-1){


            lookUpEdit = (parent as View).findViewById(lookUpEditRef)

            if(btDizaynType == 0){


                if(lookUpEdit is BtEdit){

                    // btVisibleOzel hides the button even when the edit is visible, and the edit
                    // then gets no lookupBt.
                    if(btVisibleOzel){
                        this.visibility = View.GONE
                    }
                    else{
                        if((lookUpEdit as BtEdit).btVisible){
                            (lookUpEdit as BtEdit).lookupBt = this
                            this.visibility = View.VISIBLE
                        }else{
                            this.visibility = View.GONE
                        }
                    }

                }else if(lookUpEdit is BtImage){

                    if((lookUpEdit as BtImage).btVisible){
                        (lookUpEdit as BtImage).lookupBt = this
                        this.visibility = View.VISIBLE
                    }else{
                        this.visibility = View.GONE
                    }

                }else if(lookUpEdit is BtComboBox){

                    if((lookUpEdit as BtComboBox).btVisible){
                        (lookUpEdit as BtComboBox).lookupBt = this
                        this.visibility = View.VISIBLE
                    }else{
                        this.visibility = View.GONE
                    }

                }else if(lookUpEdit is BtListBox){

                    if((lookUpEdit as BtListBox).btVisible){
                        (lookUpEdit as BtListBox).lookupBt = this
                        this.visibility = View.VISIBLE
                    }else{
                        this.visibility = View.GONE
                    }

                }

                // Design 0 reapplies FIT_XY and Setup once linked, whether or not the linked view
                // matched one of the four types.
                this.setScaleType(ImageView.ScaleType.FIT_XY)
                Setup()

            }else if(btDizaynType == 1){

                // Design 1 places the button with RelativeLayout margins, so the linked view must
                // carry RelativeLayout.LayoutParams or the cast throws.
                if(lookUpEdit is BtEdit){

                    if((lookUpEdit as BtEdit).btVisible){

                        val lookUpParams = lookUpEdit.layoutParams as RelativeLayout.LayoutParams
                        // The layoutParams inside the constructor call is this button's property,
                        // since the new local is not yet in scope, so the copy keeps the button's
                        // own width and height.
                        val layoutParams = RelativeLayout.LayoutParams(layoutParams.width,layoutParams.height)

                        // Bottom-aligns the button with the linked view and puts it 3 dp to its
                        // right. Example in pixels: a view at top 10, height 120, left 20 and
                        // width 300, with a button height of 80, gives top 10 + 40 = 50 and left
                        // 320 plus DpToPx(3f).
                        layoutParams.topMargin = lookUpParams.topMargin + (lookUpEdit.layoutParams.height - this.layoutParams.height)
                        layoutParams.leftMargin = (lookUpParams.leftMargin + lookUpParams.width) + DpToPx(3f,context)

                        (lookUpEdit as BtEdit).lookupBt = this
                        this.layoutParams = layoutParams
                        this.visibility = View.VISIBLE
                    }else{
                        // INVISIBLE keeps the button's space in the layout, while design 0 uses
                        // GONE, which removes it.
                        this.visibility = View.INVISIBLE
                    }

                }else if(lookUpEdit is BtImage){


                    if((lookUpEdit as BtImage).btVisible){

                        val lookUpParams = lookUpEdit.layoutParams as RelativeLayout.LayoutParams
                        val layoutParams = RelativeLayout.LayoutParams(layoutParams.width,layoutParams.height)

                        layoutParams.topMargin = lookUpParams.topMargin + (lookUpEdit.layoutParams.height - this.layoutParams.height)
                        layoutParams.leftMargin = (lookUpParams.leftMargin + lookUpParams.width) + DpToPx(3f,context)

                        (lookUpEdit as BtImage).lookupBt = this
                        this.layoutParams = layoutParams
                        this.visibility = View.VISIBLE
                    }else{
                        this.visibility = View.INVISIBLE
                    }


                }else if(lookUpEdit is BtComboBox){


                    if((lookUpEdit as BtComboBox).btVisible){

                        val lookUpParams = lookUpEdit.layoutParams as RelativeLayout.LayoutParams
                        val layoutParams = RelativeLayout.LayoutParams(layoutParams.width,layoutParams.height)

                        layoutParams.topMargin = lookUpParams.topMargin + (lookUpEdit.layoutParams.height - this.layoutParams.height)
                        layoutParams.leftMargin = (lookUpParams.leftMargin + lookUpParams.width) + DpToPx(3f,context)

                        (lookUpEdit as BtComboBox).lookupBt = this
                        this.layoutParams = layoutParams
                        this.visibility = View.VISIBLE
                    }else{
                        this.visibility = View.INVISIBLE
                    }

                }else if(lookUpEdit is BtListBox){


                    if((lookUpEdit as BtListBox).btVisible){

                        val lookUpParams = lookUpEdit.layoutParams as RelativeLayout.LayoutParams
                        val layoutParams = RelativeLayout.LayoutParams(layoutParams.width,layoutParams.height)

                        layoutParams.topMargin = lookUpParams.topMargin + (lookUpEdit.layoutParams.height - this.layoutParams.height)
                        layoutParams.leftMargin = (lookUpParams.leftMargin + lookUpParams.width) + DpToPx(3f,context)

                        (lookUpEdit as BtListBox).lookupBt = this
                        this.layoutParams = layoutParams
                        this.visibility = View.VISIBLE
                    }else{
                        this.visibility = View.INVISIBLE
                    }

                }

            }
        }




    }

    fun setBitekBtEventListener(eventListener: BitekBtEventListener) { mListener = eventListener }

    fun getBitekBtEventListener():BitekBtEventListener?{return mListener}

    // Java accessor and capitalised forms that screens call
    @JvmName("setBtSQLF") fun setBtSQL(s: String) { btSQL = s }
    /**
     * The JvmName annotations give these functions and properties distinct JVM names; the btSQL,
     * btMasterFields and btTag properties already generate getBtSQL/setBtSQL-style accessors that
     * the plain functions and capitalised properties would otherwise clash with.
     */
    @JvmName("getBtSQLF") fun getBtSQL() = btSQL
    var BtSQL: String
        @JvmName("getBtSQLP") get() = btSQL
        @JvmName("setBtSQLP") set(v) { btSQL = v }
    @JvmName("setBtEnabledF") fun setBtEnabled(b: Boolean) { btEnabled = b }
    @JvmName("setBtMasterFieldsF") fun setBtMasterFields(s: String) { btMasterFields = s }
    var BtMasterFields: String
        @JvmName("getBtMasterFieldsP") get() = btMasterFields
        @JvmName("setBtMasterFieldsP") set(v) { btMasterFields = v }
    var BtTag: Int
        @JvmName("getBtTagP") get() = btTag
        @JvmName("setBtTagP") set(v) { btTag = v }

    /**
     * A third way to reach mListener; this property and the
     * setBitekBtEventListener/getBitekBtEventListener pair read and write the same field.
     */
    var bitekBtEventListener: BitekBtEventListener?
        @JvmName("bitekBtEventListenerGet") get() = mListener
        @JvmName("bitekBtEventListenerSet") set(value) { mListener = value }

    // Long press of the linked BtEdit: the edit takes value when its data differs, then the button runs as if clicked
    fun BitekBtClick(value: String) {
        // The lookup edit wins over the barcode edit; with neither reference set, edit is null,
        // the type check fails and only Click runs.
        val edit = if (lookUpEditRef != -1) lookUpEdit else if (barcodeEditRef != -1) barcodeEdit else null
        if (edit is BtEdit && edit.BtDataText() != value) edit.setString(value)
        Click()
    }

    /**
     * Opens the Rehber screen for the linked edit. Parameters are stored under fixed keys with
     * VeriKaydetString and VeriKaydetBool rather than put in the Intent, and rehberBtn and
     * controlPanel are set as globals; RehberWaitTask later reads the result keys back.
     */
    fun GuideOpen() {

        if (lookUpEdit is BtEdit)
            (lookUpEdit as BtEdit).requestFocus()

        // The wait thread is built first but started last, after the Rehber screen has been
        // launched.
        val ActThread = Thread(RehberWaitTask(this))

        VeriKaydetString(btSQL,"RehberQuery",context)
        VeriKaydetString(btMasterFields,"KeyAlan",context)
        // RehberKontrol is reset to false before the wait thread starts, so its polling loop waits
        // for a fresh result instead of seeing a flag left over from an earlier opening.
        VeriKaydetBool(false,"RehberKontrol",context)

        VeriKaydetString(redKosulField,"RedKosulField",context)
        VeriKaydetString(redKosulDeger,"RedKosulDeger",context)
        VeriKaydetBool(rehberComboVarMi,"RehberComboVarMi",context)
        VeriKaydetString(comboRehberItem,"RehberComboRehberItem",context)
        VeriKaydetString(comboRehberEx,"RehberComboRehberEx",context)
        // The hidden column names are joined with ';', so ["A", "B"] is stored as "A;B" and an
        // empty list as an empty string.
        VeriKaydetString(baslikInvisibleList.joinToString(";"),"BaslikInvisibleList")
        VeriKaydetString(btGuideExData,"RehberExData")
        rehberBtn = this

        // controlPanel becomes the nearest BtPanel among the parent, grandparent or
        // great-grandparent, climbing only through LinearLayouts; if none matches, the global
        // keeps its previous value.
        if(this.parent is BtPanel)
            controlPanel = this.parent as BtPanel
        else if(this.parent is LinearLayout){
            if((this.parent as LinearLayout).parent is BtPanel)
                controlPanel = (this.parent as LinearLayout).parent as BtPanel
            else if( (this.parent as LinearLayout).parent is LinearLayout){
                if (((this.parent as LinearLayout).parent as LinearLayout).parent is BtPanel){
                    controlPanel = ((this.parent as LinearLayout).parent as LinearLayout).parent as BtPanel
                }
            }
        }

        // The title is the focus label's text, or btCaption when there is no label, followed by a
        // space and the Rehberi string; a BtImage or BtListBox link stores no title.
        if(lookUpEditRef !=-1  ){

            if (lookUpEdit is BtEdit){
                if ((lookUpEdit as BtEdit).focusLabel != null){
                    VeriKaydetString( "${(lookUpEdit as BtEdit).focusLabel!!.text} ${context.getString(R.string.Rehberi)}","RehberTitle",context)
                }
                else{
                    VeriKaydetString( "$btCaption ${context.getString(R.string.Rehberi)}","RehberTitle",context)
                }

            }
            else if (lookUpEdit is BtComboBox) {
                if ((lookUpEdit as BtComboBox).focusLabel != null) {
                    VeriKaydetString( "${(lookUpEdit as BtComboBox).focusLabel!!.text} ${context.getString(R.string.Rehberi)}","RehberTitle",context)
                }
                else{
                    VeriKaydetString( "$btCaption ${context.getString(R.string.Rehberi)}","RehberTitle",context)
            }
            }

        }

        // RehberUseWebServis is written on every opening, so a true value from an earlier button
        // does not carry over; the URL is only written when the web service is used.
        if(btUseWebServis){
            VeriKaydetBool(true,"RehberUseWebServis",context)
            VeriKaydetString(btWebServisURL,"RehberWebServis",context)
        }
        else
            VeriKaydetBool(false,"RehberUseWebServis",context)

        // With resimli, the RehberResimli activity starts straight away with the linked table and
        // key field. Otherwise GuideOpenTask starts Rehber from a background thread after showing
        // a progress message.
        if(resimli){

            VeriKaydetString(bagliTablo,"ResimliRehberBagliTablo",context)
            VeriKaydetString(bagliKeyAlan,"ResimliRehberBagliKeyAlan",context)

            val intent = Intent(context, RehberResimli::class.java)
            context.startActivity(intent)

        }else{
            val ExpTh = Thread(GuideOpenTask(this))
            ExpTh.start()
        }

        ActThread.start()

    }

    /**
     * Changing the run type reapplies Setup so the drawable follows it; when a BtBackground id is
     * set, the drawable stays.
     */
    fun setBtRunType(type: RunType){
        btRunType = type.fieldType
        Setup()
    }


    /**
     * The reference is taken from the view's id, so a view without an id gives View.NO_ID, which
     * equals -1, and code that checks lookUpEditRef then treats the button as unlinked.
     */
    fun setLookUpEdit(lookupeditf : View) {
        lookUpEdit = lookupeditf
        lookUpEditRef = lookUpEdit.id
        Setup()
    }

    /**
     * Throws if lookUpEdit has never been assigned, since it is lateinit.
     */
    fun getLookUpEdit(): View {
        return lookUpEdit
    }

    /**
     * Order of a click: OnBeforeClick script, BtBeforeClick, the run-type action, OnAfterClick
     * script, BtAfterClick. With btEnabled false none of these run. Dialogs and the guide return
     * at once, so the after hooks can run while a dialog is still open.
     */
    fun Click(){

        if(btEnabled){

            // Only the first OnBeforeClick entry in vbsEvent is used; the loop stops there even if
            // its script is empty, and vbsScript is read at the same index.
            if(vbs && vbsScript.count()>0){

                for ( i in 0 until vbsEvent.count() ){

                    if( vbsEvent[i] == "OnBeforeClick" ){

                        if(vbsScript[i].length > 0)
                            interpreter.eval(vbsScript[i])

                        break
                    }
                }

            }

            if (mListener != null) {
                mListener?.BtBeforeClick()
            }

            // The guide opens only for a BtEdit or BtComboBox link with a non-empty btSQL and the
            // view itself enabled; isEnabled is the View flag, separate from btEnabled.
            if(btRunType == RunType.rfGuide.fieldType){


                if(lookUpEdit is BtEdit || lookUpEdit is BtComboBox ){

                    if(btSQL.length > 0 && this.isEnabled){

                        GuideOpen()

                    }

                }

            }else if(btRunType == RunType.rfDelAndPos.fieldType){

                // Menu items are the ';'-separated btDelAndPosItems, then the
                // Kayit_Tamamla_Ve_Sakla and Yeni_Kayit_Girisi strings, and Secili_Kaydi_Sil when
                // kayitSil is true; "A;B" with kayitSil gives five entries.
                val BtArr: ArrayList<String> = arrayListOf()

                if(btDelAndPosItems.length > 0)
                    for(item in BtDelimitter(btDelAndPosItems, ';'))
                        BtArr.add(item)

                BtArr.add(context.getString(R.string.Kayit_Tamamla_Ve_Sakla))

                BtArr.add(context.getString(R.string.Yeni_Kayit_Girisi))

                if(kayitSil)
                    BtArr.add(context.getString(R.string.Secili_Kaydi_Sil))

                val items = arrayOfNulls<CharSequence>(BtArr.size)
                for (i in BtArr.indices)
                    items[i] = BtArr[i]

                val builder = AlertDialog.Builder(context)
                // BitekBtKayitMenuClick gets the same item array, so it can map a tapped position
                // back to its text.
                builder.setItems(items, BitekBtKayitMenuClick(this,items))
                val alert11 = builder.create()

                alert11.requestWindowFeature(Window.FEATURE_NO_TITLE)
                // The dialog is shown without a title and pinned to the bottom centre of the
                // screen.
                alert11.window!!.attributes.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                alert11.show()

            }else if(btRunType == RunType.rfPopUp.fieldType){

                // popUpVeriler is cleared on each click so entries do not pile up across openings.
                popUpVeriler.clear()


                if(vbs && vbsScript.count()>0){
                    // Script items are gathered in order of their number. Events whose first
                    // '_'-separated piece is PopupMenu:1 come first, up to PopupMenu:10, each
                    // using the title in vbsBaslik at the same index. Numbers above 10 are never
                    // shown.
                    for (i in 0 until 10 ){

                        for ( j in 0 until vbsEvent.count() ){

                            if(BtDelimitter(vbsEvent[j],'_')[0] == "PopupMenu:${i+1}")
                                popUpVeriler.add(BtPopUp(vbsBaslik[j]))

                        }

                    }
                }

                // Static btPopUpItems are appended after any script items.
                if(btPopUpItems.length > 0){

                    for(item in BtDelimitter(btPopUpItems, ';'))
                        popUpVeriler.add(BtPopUp(item))

                }

                // With no items, no dialog is built.
                if(popUpVeriler.size > 0){

                    val builder = android.app.AlertDialog.Builder(context)

                    // The popup needs an Activity context for its layout inflater, and the adapter
                    // takes the same Activity.
                    val inflater = (context as Activity).layoutInflater
                    val dialog_layout = inflater.inflate(R.layout.bitekbt_popup, null)

                    if(btPopUpBaslik.length > 0){

                        val mBaslik = dialog_layout.findViewById<BtLabel>(R.id.lblBaslik)
                        mBaslik.text = btPopUpBaslik

                    }

                    popUpAdapter = BtPopUpAdapter(context as Activity, popUpVeriler)

                    val listView = dialog_layout.findViewById<ListView>(R.id.lvBtpOPuP)
                    listView.adapter = popUpAdapter

                    val dialog = builder.create()
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setView(dialog_layout)

                    val dialogLayout = dialog_layout.findViewById<ListView>(R.id.lvBtpOPuP)

                    dialogLayout.setOnItemClickListener { _, _, position, _ ->

                        if(vbs && vbsScript.count()>0){

                            // Finds the script whose title matches the tapped item; with duplicate
                            // titles the last match wins, because the loop does not stop at the
                            // first one.
                            var item = -1

                            for ( j in vbsBaslik.indices ){
                                if(vbsBaslik[j] == popUpVeriler[position].item)
                                    item = j
                            }

                            if(item != -1){

                                // Only a vbsDil value of 2 runs the script and closes the dialog;
                                // other values do nothing here.
                                when(vbsDil[item]){
                                    2->{
                                        interpreter.eval(vbsScript[item])
                                        dialog.dismiss()
                                    }
                                }

                            }

                        }

                        // The listener gets the item text. Without a listener and without a
                        // matching script, the dialog stays open.
                        if (mListener != null) {
                            mListener?.BtAfterMenuItemClick(popUpVeriler[position].item)
                            dialog.dismiss()
                        }

                    }

                    dialog.show()

                }

            }else if(btRunType == RunType.rfGPS.fieldType){

                // GPS only works with a BtEdit link inside a BtAltForm; the progress message
                // started here is stopped at the end of the branch.
                if(lookUpEdit is BtEdit && context is BtAltForm){

                    val mes = (context as BtAltForm).getString(R.string.Lutfen_Bekleyiniz)
                    (context as BtAltForm).ProgressStart(mes)

                    // From API 23, coarse location must be granted at run time; without it,
                    // permission is requested and this click shows no map.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if ((context as Activity).checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                            val mainActivity: Activity = appContext as Activity
                            val locationManager: LocationManager = mainActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager


                            try {
                                // On API 23 and up only the GPS provider is checked; when it is
                                // off, Sor asks whether to open the location settings screen.
                                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                                    val mListener = object : BtMesEventListener {
                                        override fun BtMesEvetClick() {
                                            (context as Activity).startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0)
                                        }
                                    }

                                    Sor( (context as Activity).getString(R.string.Onay), (context as Activity).getString(R.string.GPS_Kapali_Hata_Ayarlar_Yonlendirme),null,mListener)

                                }else{
                                    // The Ref box starts with the app-wide lastKnownLocation and
                                    // is shared by the location listener and the button and map
                                    // callbacks, so each of them reads the latest fix.
                                    val lastKnownLocation = Ref.ObjectRef<Location?>()
                                    lastKnownLocation.element = com.obvatia.bitekmobil.lastKnownLocation

                                    val locationManager = context.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager

                                    val locationListener = BitekBtKonumListener(lastKnownLocation)

                                    // Updates come from the network provider with 0 ms and 0 m
                                    // limits, so every fix replaces the box contents until the
                                    // location button removes the listener; the cancel handler is
                                    // also given the manager and the listener.
                                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, locationListener)

                                    val builder = android.app.AlertDialog.Builder(context)

                                    builder.setCancelable(false)

                                    // The map layout is inflated once and kept in viewMap for
                                    // later clicks; when konumGetir is false, the location button
                                    // is hidden on that first inflation.
                                    if(mapInflater == null){
                                        mapInflater = (context as BtAltForm).layoutInflater
                                        viewMap = mapInflater!!.inflate(R.layout.harita, null)

                                        if (!konumGetir) {
                                            val button: Button = viewMap!!.findViewById<Button>(R.id.btnKonumAl)
                                            button.visibility = View.INVISIBLE
                                        }
                                    }

                                    val dialog = builder.create()

                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                                    // A view can belong to only one parent, so the cached map view
                                    // is detached from the previous dialog before being set on the
                                    // new one.
                                    if(viewMap!!.parent != null)
                                        (viewMap!!.parent as ViewGroup).removeView(viewMap)

                                    dialog.setView(viewMap)

                                    // Writes the fix as "latitude;longitude", for example
                                    // "41.01;28.97", then stops the updates and closes the dialog.
                                    viewMap!!.findViewById<Button>(R.id.btnKonumAl).setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View?) {
                                            (lookUpEdit as BtEdit).setText("${lastKnownLocation.element!!.latitude};${lastKnownLocation.element!!.longitude}")
                                            locationManager.removeUpdates(locationListener)
                                            dialog.dismiss()
                                        }

                                    })

                                    viewMap!!.findViewById<Button>(R.id.btnIptal).setOnClickListener(BitekBtKonumIptalClick(locationManager,locationListener,dialog))

                                    var mMap: GoogleMap? = null

                                    // The map fragment comes from the form's fragment manager, and
                                    // the form is passed as the map callback; the
                                    // BtAltFormEventListener set below receives MapReady.
                                    val fragment = (context as BtAltForm).supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
                                    fragment.getMapAsync(context as BtAltForm)

                                    val mListener = object : BtAltFormEventListener{

                                        override fun MapReady(map: GoogleMap?) {

                                            if (map != null) {

                                                mMap = map

                                                mMap!!.isMyLocationEnabled = true

                                                try{
                                                    // Existing text in "lat;lon" form centres the map
                                                    // there at zoom 10 and adds a marker; text that does
                                                    // not parse is caught and only printed.
                                                    if((lookUpEdit as BtEdit).text.toString().length > 0){


                                                        val selectedLocation = LatLng(BtDelimitter((lookUpEdit as BtEdit).text.toString(),';')[0].toDouble(), BtDelimitter((lookUpEdit as BtEdit).text.toString(),';')[1].toDouble())

                                                        //move map camera
                                                        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLocation, 10.0f))
                                                        mMap!!.addMarker(MarkerOptions().position(LatLng(BtDelimitter((lookUpEdit as BtEdit).text.toString(),';')[0].toDouble(), BtDelimitter((lookUpEdit as BtEdit).text.toString(),';')[1].toDouble())).title("").snippet(""))


                                                    }else{
                                                        // With empty text, the camera moves to the box's
                                                        // last fix without a marker.
                                                        val selectedLocation = LatLng(lastKnownLocation.element!!.latitude, lastKnownLocation.element!!.longitude)

                                                        //move map camera
                                                        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLocation, 10.0f))
                                                    }
                                                }catch (ex: Exception){
                                                    ex.printStackTrace()
                                                }


                                            }

                                        }

                                    }

                                    (context as BtAltForm).setBtAltFormEventListener(mListener)

                                    dialog.show()

                                }
                            }catch (ex : Exception){
                            }

                        } else {
                            (context as Activity).requestPermissions(arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION), 0)

                        }
                    } else {

                        // Below API 23 no run-time permission is checked, and the settings prompt
                        // appears only when both the GPS and network providers are off.
                        val mainActivity: Activity = appContext as Activity
                        val locationManager: LocationManager = mainActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

                        try {
                            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                                    !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                                val mListener = object : BtMesEventListener {
                                    override fun BtMesEvetClick() {
                                        (context as Activity).startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0)
                                    }
                                }

                                Sor( (context as Activity).getString(R.string.Onay), (context as Activity).getString(R.string.GPS_Kapali_Hata_Ayarlar_Yonlendirme),null,mListener)

                            }else{


                                val lastKnownLocation = Ref.ObjectRef<Location?>()
                                lastKnownLocation.element = com.obvatia.bitekmobil.lastKnownLocation

                                val locationManager = context.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager

                                val locationListener = BitekBtKonumListener(lastKnownLocation)

                                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, locationListener)

                                val builder = android.app.AlertDialog.Builder(context)

                                builder.setCancelable(false)

                                if(mapInflater == null){
                                    mapInflater = (context as BtAltForm).layoutInflater
                                    viewMap = mapInflater!!.inflate(R.layout.harita, null)
                                }

                                val dialog = builder.create()

                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                                if(viewMap!!.parent != null)
                                    (viewMap!!.parent as ViewGroup).removeView(viewMap)

                                dialog.setView(viewMap)

                                viewMap!!.findViewById<Button>(R.id.btnKonumAl).setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        (lookUpEdit as BtEdit).setText("${lastKnownLocation.element!!.latitude};${lastKnownLocation.element!!.longitude}")
                                        locationManager.removeUpdates(locationListener)
                                        dialog.dismiss()
                                    }

                                })

                                viewMap!!.findViewById<Button>(R.id.btnIptal).setOnClickListener(BitekBtKonumIptalClick(locationManager,locationListener,dialog))


                                var mMap: GoogleMap? = null

                                val fragment = (context as BtAltForm).supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
                                fragment.getMapAsync(context as BtAltForm)

                                val mListener = object : BtAltFormEventListener{

                                    override fun MapReady(map: GoogleMap?) {

                                        if (map != null) {

                                            mMap = map

                                            mMap!!.isMyLocationEnabled = true

                                            try{

                                                if((lookUpEdit as BtEdit).text.toString().length > 0){


                                                    val selectedLocation = LatLng(BtDelimitter((lookUpEdit as BtEdit).text.toString(),';')[0].toDouble(), BtDelimitter((lookUpEdit as BtEdit).text.toString(),';')[1].toDouble())

                                                    //move map camera
                                                    mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLocation, 10.0f))
                                                    mMap!!.addMarker(MarkerOptions().position(LatLng(BtDelimitter((lookUpEdit as BtEdit).text.toString(),';')[0].toDouble(), BtDelimitter((lookUpEdit as BtEdit).text.toString(),';')[1].toDouble())).title("").snippet(""))


                                                }else{
                                                    val currentLocation = com.obvatia.bitekmobil.lastKnownLocation
                                                    val selectedLocation = LatLng(currentLocation.latitude, currentLocation.longitude)

                                                    //move map camera
                                                    mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLocation, 10.0f))
                                                }
                                            }catch (ex: Exception){
                                                ex.printStackTrace()
                                            }

                                        }
                                    }

                                }

                                (context as BtAltForm).setBtAltFormEventListener(mListener)

                                dialog.show()

                            }
                        }catch (ex : Exception){
                        }finally {
                            (context as BtAltForm).ProgressStop()
                        }
                    }

                    (context as BtAltForm).ProgressStop()

                }

            }else if(btRunType == RunType.rfImage.fieldType){

                if(context is BtAltForm){
                    if(lookUpEdit is BtImage){

                        var BtMenu: Array<CharSequence?>

                        // The menu has one entry, Kamerayi_Ac, while the image is empty, and a
                        // second, Resmi_sil, once it holds a bitmap.
                        if ((lookUpEdit as BtImage).bitmap == null){

                            BtMenu = arrayOfNulls(1)

                            BtMenu[0] = context.getString(R.string.Kamerayi_Ac)

                        }else{

                            BtMenu = arrayOfNulls(2)

                            BtMenu[0] = context.getString(R.string.Kamerayi_Ac)

                            BtMenu[1] = context.getString(R.string.Resmi_sil)

                        }


                        val builder = AlertDialog.Builder(context)
                        // BitekBtResimMenuClick receives the menu array, so it can map a tapped
                        // position back to its text.
                        builder.setItems(BtMenu,BitekBtResimMenuClick(this,BtMenu))
                        val alert11 = builder.create()

                        alert11.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        alert11.window!!.attributes.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                        alert11.show()
                    }
                }

            }else if(btRunType == RunType.rfBarcode.fieldType){



                // Scanning needs a BtEdit on either link; when both are set, the lookup edit
                // receives the result.
                if((barcodeEditRef !=-1 && barcodeEdit is BtEdit) || (lookUpEditRef !=-1 && lookUpEdit is BtEdit)){

                    var mscan: Intent

                    // Only the zxing scanner app is accepted: its SCAN action is queried, and
                    // another app that answers the same action is not chosen.
                    val PACKAGE_ = "com.google.zxing.client.android"
                    var PACKAGE_NAME_FOUND = ""

                    run {
                        val mString = PACKAGE_ + ".SCAN"
                        mscan = Intent(mString)
                        mscan.addCategory(Intent.CATEGORY_DEFAULT)
                        val resolveInfos = (context as Activity).packageManager.queryIntentActivities(
                                mscan,
                                PackageManager.MATCH_DEFAULT_ONLY)

                        if (resolveInfos != null) {
                            for (i in resolveInfos){
                                if(i.activityInfo.packageName == PACKAGE_){
                                    PACKAGE_NAME_FOUND = i.activityInfo.packageName
                                    break
                                }
                            }

                        }
                    }



                    // When no scanner is found, Sor asks whether to open the store page, trying
                    // the market: scheme first and the https page when that start fails.
                    if (PACKAGE_NAME_FOUND.length== 0) {

                        val mListener = object : BtMesEventListener {
                            override fun BtMesEvetClick() {

                                try{
                                    val marketIntent = Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + PACKAGE_))
                                    context.startActivity(marketIntent)
                                } catch (e: Exception) {
                                    try{
                                        val marketIntent = Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE_))
                                        context.startActivity(marketIntent)
                                    } catch (e: Exception) {}
                                }

                            }
                        }

                        Sor(context.getString(R.string.Onay), context.getString(R.string.Barkod_Uygulama_Bulunamadi_Mesaj),null,mListener)

                    } else {
                        // setPackage pins the intent to the found app, and request code 1
                        // identifies its result.
                        mscan.setPackage(PACKAGE_NAME_FOUND)
                        mscan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                        (context as BtAltForm).startActivityForResult(mscan, 1)

                        // The listener is registered right after the scanner is started, before
                        // its result can come back.
                        val mListener = object : BtAltFormEventListener{

                            override fun ActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

                                if (requestCode == 1) {
                                    if (resultCode == Activity.RESULT_OK) {
                                        if(data !=null) {

                                            // The SCAN_RESULT extra goes into the edit with a
                                            // newline appended, after the edit is given focus.
                                            if (lookUpEditRef != -1){
                                                println("barkod23 if e girdim")
                                                barkodOkudum = true
                                                (lookUpEdit as BtEdit).Focus()
                                                (lookUpEdit as BtEdit).setText(data.getStringExtra("SCAN_RESULT") + "\n")
                                            }
                                            else{
                                                println("barkod23 else e girdim")
                                                barkodOkudum = true
                                                (barcodeEdit as BtEdit).Focus()
                                                (barcodeEdit as BtEdit).setText(data.getStringExtra("SCAN_RESULT") + "\n")
                                                barkodOkudum = false
                                            }

                                        }
                                    }
                                }


                            }

                        }

                        (context as BtAltForm).setBtAltFormEventListener(mListener)

                    }

                }

            }else if(btRunType == RunType.rfUpDown.fieldType){

                (context as Activity).runOnUiThread(object : Runnable {
                    override fun run() {

                        // While canOpenable is true, each press swaps between down_buton and
                        // up_button and flips upDown; starting from true, the first press shows
                        // down_buton.
                        if(canOpenable){

                            if(upDown){
                                setBackgroundResource(R.drawable.down_buton)
                            }else{
                                setBackgroundResource(R.drawable.up_button)
                            }

                            upDown = !upDown

                        }
                    }
                })

            }

            // Mirrors the OnBeforeClick lookup: only the first OnAfterClick entry is evaluated.
            if(vbs && vbsScript.count()>0){

                for ( i in 0 until vbsEvent.count() ){

                    if( vbsEvent[i] == "OnAfterClick" ){

                        if(vbsScript[i].length > 0)
                            interpreter.eval(vbsScript[i])

                        break
                    }
                }

            }

            if (mListener != null) {
                mListener?.BtAfterClick()
            }
        }


    }


    /**
     * Creates an empty JPEG file in the app's external Pictures directory and records its path in
     * imageFilePath. The name is JPEG_ plus a yyyyMMdd_HHmmss time stamp plus a random suffix from
     * createTempFile. The context must be an Activity.
     */
    @Throws(IOException::class)
    fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = (context as Activity).getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // The directory is created when missing, since createTempFile needs it to exist.
        if (!storageDir.exists()) storageDir.mkdirs()
        val image = File.createTempFile(imageFileName, ".jpg", storageDir)
        imageFilePath = image.absolutePath
        return image
    }

    /**
     * Decodes imageFilePath in two passes: the bounds-only pass reads the size without loading
     * pixels, then the real decode subsamples the picture toward 600 by 900.
     */
    fun setScaledBitmap(): Bitmap {
        val bmpFactoryOptions = BitmapFactory.Options()
        bmpFactoryOptions.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imageFilePath, bmpFactoryOptions)
        val photoW = bmpFactoryOptions.outWidth
        val photoH = bmpFactoryOptions.outHeight
        val targetW = 600
        val targetH = 900
        // Integer division picks the smaller whole ratio: 2400 x 3600 gives min(4, 4) = 4 and a
        // 600 x 900 result, and 3000 x 4000 gives min(5, 4) = 4. A photo under 600 wide or 900
        // high gives 0, which BitmapFactory treats as 1, meaning full size.
        val scaleFactor = Math.min(photoW / targetW, photoH / targetH)

        bmpFactoryOptions.inJustDecodeBounds = false
        bmpFactoryOptions.inSampleSize = scaleFactor
        return BitmapFactory.decodeFile(imageFilePath, bmpFactoryOptions)
    }

    //Degreler
    var comboRehberItem : String = ""
    var comboRehberEx : String = ""
    /**
     * ';'-separated key field names; when it holds exactly two, RehberWaitTask splits the result
     * and fills both the edit and its control edit.
     */
    var btMasterFields :String = ""
    var btSQL : String = ""
    var btWebServisURL : String = ""
    var btCaption : String = ""
    var btGuideExData : String = ""
    var bagliTablo : String = ""
    var bagliKeyAlan : String = ""
    var btTag : Int = -1
    var btName : String = ""

    /**
     * vbsScript, vbsEvent, vbsBaslik and vbsDil are parallel lists read at the same index; vbs
     * must be true for any of them to be used.
     */
    var vbsScript : ArrayList<String> = arrayListOf()
    var vbsEvent : ArrayList<String> = arrayListOf()
    var vbsBaslik : ArrayList<String> = arrayListOf()
    var vbsDil : ArrayList<Int> = arrayListOf()

    var btRun : Boolean = false
    var btEnabled : Boolean = true
    /**
     * upDown decides which drawable the next rfUpDown press shows, and canOpenable set to false
     * freezes it.
     */
    var upDown : Boolean = true
    var canOpenable : Boolean = true

    var btCodeRunning : Boolean = false
    var btDelAndPosItems : String = ""
    var btPopUpItems : String = ""
    var btPopUpBaslik : String = ""

    /**
     * GuideOpen copies these guide options into saved values on each opening.
     */
    var rehberComboVarMi : Boolean = false
    var redKosulField : String = ""
    var redKosulDeger : String = ""
    var baslikInvisibleList : ArrayList<String> = arrayListOf()

    /**
     * Setup and Dizayn tell design types 0 and 1 apart; Dizayn only acts for these two values.
     */
    var btDizaynType : Int = 0
    var btVisibleOzel : Boolean = false
    var btUseWebServis : Boolean = false
    /**
     * resimli chooses RehberResimli over GuideOpenTask; kayitSil adds the delete entry to the
     * DelAndPos menu; konumGetir set to false hides the location button in the map view.
     */
    var resimli : Boolean = false
    var kayitSil : Boolean = true
    var konumGetir : Boolean = true
    /**
     * -1 means no BtBackground; any other id replaces the run-type drawable in Setup.
     */
    var btBackgroundID : Int = -1

    var vbs : Boolean = false
    var btVisible : Boolean = false
    /**
     * The inflater and the inflated harita layout are kept across GPS clicks; a null mapInflater
     * marks the first use.
     */
    private var mapInflater: LayoutInflater? = null
    private var viewMap:View? = null

    /**
     * Private, so code changes it through setBtRunType, which also updates the drawable.
     */
    private var btRunType: Int = RunType.rfNone.fieldType
    /**
     * -1 means no lookup link; it is internal so RehberWaitTask can check it before touching
     * lookUpEdit.
     */
    internal var lookUpEditRef: Int = -1
    private var barcodeEditRef: Int = -1

    /**
     * Set only by Dizayn when BtBarcodeEdit was given, and read only after barcodeEditRef has been
     * checked.
     */
    private lateinit var barcodeEdit: View
    /**
     * Items of the current popup, rebuilt on each rfPopUp click and read by list position in the
     * item handler.
     */
    private var popUpVeriler: ArrayList<BtPopUp> = arrayListOf()
}
