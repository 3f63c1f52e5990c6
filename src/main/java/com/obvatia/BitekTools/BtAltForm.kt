/*
 * Base activity for forms. On creation it fills two lookup maps keyed by integer codes and builds
 * two non-cancelable progress dialogs: a plain one with a message label, and a percentage one with
 * one or two BtProgress bars. It also records the screen size and connectivity, and registers
 * itself as appContext, or as guideContext for Rehber. Each form event first evaluates the script
 * paired with that event name in vbsEvent/vbsScript when vbs is set, then calls the matching
 * BtAltFormEventListener method. Load events wait for window attachment. Closing waits on canClose
 * in a background thread, closes this form's databases in dbList and finishes.
 */
package com.obvatia.BitekTools

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabase
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.obvatia.bitekmobil.BaglantiKontrol2
import com.obvatia.bitekmobil.BtAltFormEventListener
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.FieldType
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.Rehber
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.dbList
import com.obvatia.bitekmobil.getChildsBtPanel
import com.obvatia.bitekmobil.interpreter
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback

open class BtAltForm : AppCompatActivity(),OnMapReadyCallback  {

    /**
     * While this is 0 the theme step in onCreate is skipped.
     */
    private var mThemeId: Int = 0
    /**
     * dialog/view2 and dialogPerProgress/viewPerProgress are built in onCreate. ProgressStop at
     * the top of onCreate runs before they are set, and its try block absorbs that access.
     */
    private lateinit var dialog: AlertDialog
    private lateinit var view2: View
    private lateinit var dialogPerProgress: AlertDialog
    private lateinit var viewPerProgress: View

    /**
     * Set by setBtAltFormEventListener. Every call goes through ?., so with no listener only the
     * scripts run.
     */
    private var mListener: BtAltFormEventListener? = null

    /**
     * Polled by the thread started in onCreate. It is set only in onAttachedToWindow, and only
     * when canAttach is true.
     */
    var onAttach: Boolean = false

    /**
     * ProgressStart and ProgressTextChange set this to true and ProgressStop sets it to false. The
     * percentage dialog methods never touch it.
     */
    var hasProgress: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        println("onCreate çalıştı BtAltForm")
        // Codes 1, 55 and 101 all map to FATURA_ISLEM. The entries are written on every onCreate,
        // so the map always holds these values.
        limitKontrolKolon[1] = "FATURA_ISLEM"
        limitKontrolKolon[55] = "FATURA_ISLEM"
        limitKontrolKolon[101] = "FATURA_ISLEM"
        limitKontrolKolon[21] = "SIPARIS_ISLEM"
        limitKontrolKolon[3] = "IRSALIYE_ISLEM"
        limitKontrolKolon[31] = "TEKLIF_ISLEM"
        // Codes 2, 4, 11, 12, 32, 50 and 51 have a message here but no limitKontrolKolon entry.
        // Any code not listed returns null from either map.
        aktarimMesajString[1] = "Satış Faturası Aktarılıyor..."
        aktarimMesajString[2] = "Alış Faturası Aktarılıyor..."
        aktarimMesajString[55] = "E-Fatura Aktarılıyor..."
        aktarimMesajString[101] = "Diğer Satış Faturalama Aktarılıyor..."
        aktarimMesajString[3] = "Satış İrsaliyesi Aktarılıyor..."
        aktarimMesajString[4] = "Alış İrsaliyesi Aktarılıyor..."
        aktarimMesajString[31] = "Satış Teklifi Aktarılıyor..."
        aktarimMesajString[32] = "Satın Alma Teklifi Aktarılıyor..."
        aktarimMesajString[11] = "Alıştan İade Faturası Aktarılıyor..."
        aktarimMesajString[12] = "Satıştan İade Faturası Aktarılıyor..."
        aktarimMesajString[50] = "Depo Sarf Çıkış Fişi Aktarılıyor..."
        aktarimMesajString[51] = "Depo Sarf Giriş Fişi Aktarılıyor..."

        ProgressStop()
        btName="Public"

        // The delegate is prepared by hand here, and super.onCreate is called only at the end of
        // this method.
        delegate.installViewFactory()
        delegate.onCreate(savedInstanceState)

        // The theme is reapplied only when applyDayNight reports a change and mThemeId is nonzero.
        if (delegate.applyDayNight() && mThemeId != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23+ apply the theme resource directly
                onApplyThemeResource(theme, mThemeId, false)
            } else {
                // Otherwise fall back to setTheme
                setTheme(mThemeId)
            }
        }

        val dialogBuilder = AlertDialog.Builder(this)
        // A non-cancelable dialog ignores the back key, so only ProgressStop or onStop dismisses
        // it.
        dialogBuilder.setCancelable(false)
        val inflater = this.layoutInflater
        view2 = inflater.inflate(R.layout.progress_popup, null)
        dialogBuilder.setView(view2)
        dialog = dialogBuilder.create()

        // % progress dialog
        val dialogBuilderPerProgress = AlertDialog.Builder(this)
        dialogBuilderPerProgress.setCancelable(false)
        val inflaterPerProgress = layoutInflater
        viewPerProgress = inflaterPerProgress.inflate(R.layout.percent_progress_popup, null)
        dialogBuilderPerProgress.setView(viewPerProgress)
        dialogPerProgress = dialogBuilderPerProgress.create()


        // Rehber instances go to guideContext so they do not replace appContext, which
        // ToastMessage uses.
        if (javaClass != Rehber::class.java)
            appContext = this
        else
            guideContext = this

        // This is a snapshot taken at creation and is not refreshed by the code here.
        offline = !BaglantiKontrol2()

        // onConfigurationChanged repeats this measurement. For example, 1080x1920 in portrait
        // becomes screenWidth 1920 and screenHeight 1080 after rotation.
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        screenWidth = size.x
        screenHeight = size.y

        // Wait until the window is attached, then fire the load events on the UI thread
        val thAttach = Thread(Runnable {
            // Checks every 500 ms. If canAttach is false, onAttach is never set and this loop
            // never exits.
            while (!onAttach) {
                Thread.sleep(500)
            }

            runOnUiThread {
                // Only the first "OnLoad" entry is considered, because the loop breaks even when
                // its script is empty. With vbsEvent ["OnClose","OnLoad","OnLoad"], only index 1
                // is looked at.
                if (vbs && vbsScript.size > 0) {
                    val indx = vbsEvent.size
                    for (i in 0..indx-1)
                        if (vbsEvent[i] == "OnLoad") {
                            if (vbsScript[i].length > 0)
                                interpreter.eval(vbsScript[i])
                            break
                        }
                }

                // The order is fixed: the OnLoad script, then BtLoad, then the OnLoadAfter script,
                // then BtLoadAfter.
                mListener?.BtLoad()

                if (vbs && vbsScript.size > 0) {
                    val indx = vbsEvent.size
                    for (i in 0..indx-1)
                        if (vbsEvent[i] == "OnLoadAfter") {
                            if (vbsScript[i].length > 0)
                                interpreter.eval(vbsScript[i])
                            break
                        }
                }
                mListener?.BtLoadAfter()
            }

        })
        // The thread starts before super.onCreate runs. The events themselves are posted to the UI
        // thread.
        thAttach.start()

        super.onCreate(savedInstanceState)
    }

    /**
     * This runs only for configuration changes the activity handles itself. Otherwise the activity
     * is recreated and onCreate measures again.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        screenWidth = size.x
        screenHeight = size.y
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Leaving canAttach false keeps the waiting thread in onCreate looping. The events below
        // then fire here; otherwise the waiting thread fires them.
        if (canAttach) {
            // Returning here leaves the load events to the thread started in onCreate, which now
            // leaves its loop.
            onAttach = true
            return
        }

        // Same sequence as in the onCreate thread, run directly on the UI thread.
        if (vbs && vbsScript.size > 0) {
            val indx = vbsEvent.size
            for (i in 0..indx-1)
                if (vbsEvent[i] == "OnLoad") {
                    if (vbsScript[i].length > 0)
                        interpreter.eval(vbsScript[i])
                    break
                }
        }

        mListener?.BtLoad()

        if (vbs && vbsScript.size > 0) {
            val indx = vbsEvent.size
            for (i in 0..indx-1)
                if (vbsEvent[i] == "OnLoadAfter") {
                    if (vbsScript[i].length > 0)
                        interpreter.eval(vbsScript[i])
                    break
                }
        }
        mListener?.BtLoadAfter()
    }

    /**
     * super.onBackPressed is not called, so the activity closes only through finish() in the
     * background threads below.
     */
    public override fun onBackPressed() {

        // Both dialogs are dismissed before any question or close step.
        ProgressStop()
        PercentProgressStop()


        // When cikisKontrol is true and KayitliVeriInt("CikisIslemSor") is 0, the user is asked
        // first. A nonzero value, or cikisKontrol false, closes straight away. All three paths run
        // the same close sequence.
        if (cikisKontrol) {

            if (KayitliVeriInt("CikisIslemSor") == 0) {
                // Only BtMesEvetClick is overridden, so the close sequence runs only from that
                // callback.
                val mListener2 = object : BtMesEventListener {
                    override fun BtMesEvetClick() {
                        if (vbs && vbsScript.size > 0) {
                            val indx = vbsEvent.size
                            for (i in 0..indx-1)
                                if (vbsEvent[i] == "OnClose") {
                                    if (vbsScript[i].length > 0)
                                        interpreter.eval(vbsScript[i])
                                    break
                                }
                        }

                        // BtClose runs before the wait below, so the listener can set canClose to
                        // false to hold the close.
                        mListener?.BtClose()

                        try {
                            val thread = Thread(Runnable {

                                // Checks every 500 ms. finish() is reached only after canClose
                                // becomes true.
                                while (!canClose) {
                                    Thread.sleep(500)
                                }
                                try {
                                    // Closes every still-open database that dbList maps to this
                                    // form. The entries owned by this form are then removed from
                                    // the map; those of other forms stay.
                                    if (dbList.size > 0) {
                                        val mapIterator = dbList.keys.iterator()
                                        var db: SQLiteDatabase
                                        while (mapIterator.hasNext()) {
                                            db = mapIterator.next()
                                            if (db.isOpen) {
                                                if (dbList[db] == this@BtAltForm)
                                                    db.close()
                                            }
                                        }
                                    }
                                    // Removal goes through the values view, so each matching entry
                                    // leaves dbList itself, including entries whose database was
                                    // already closed.
                                    dbList.values.removeAll { it == this@BtAltForm }

                                } catch (e: Exception) {
                                }
                                // Any exception in the closing step is swallowed, so finish() is
                                // still reached.
                                finish()
                            })
                            thread.start()

                        } catch (ex: Exception) {
                            println(">>" + ex.message)
                        }
                    }
                }
                // The message combines the activity title with string resources. mListener2
                // receives the confirmation callback.
                Sor(getString(R.string.Onay), "$title ${getString(R.string.Kapatilacak)}, ${getString(R.string.Emin_Misiniz)}", mListener = mListener2)

            } else {

                // No question is asked: the OnClose script, BtClose and the close thread run at
                // once.
                if (vbs && vbsScript.size > 0) {
                    val indx = vbsEvent.size
                    for (i in 0..indx-1)
                        if (vbsEvent[i] == "OnClose") {
                            if (vbsScript[i].length > 0)
                                interpreter.eval(vbsScript[i])
                            break
                        }
                }

                mListener?.BtClose()

                try {
                    val thread = Thread(Runnable {

                        while (!canClose) {
                            Thread.sleep(500)
                        }
                        try {
                            if (dbList.size > 0) {
                                val mapIterator = dbList.keys.iterator()
                                var db: SQLiteDatabase
                                while (mapIterator.hasNext()) {
                                    db = mapIterator.next()
                                    if (db.isOpen) {
                                        // Inside this lambda, this still refers to the BtAltForm
                                        // instance, so the test matches the one in the
                                        // confirmation path.
                                        if (dbList[db] == this)
                                            db.close()
                                    }
                                }
                            }
                            dbList.values.removeAll { it == this@BtAltForm }

                        } catch (e: Exception) {
                        }
                        finish()
                    })
                    thread.start()

                } catch (ex: Exception) {
                    println(">>" + ex.message)
                }
            }

        } else {

            // Used when cikisKontrol is false.
            if (vbs && vbsScript.size > 0) {
                val indx = vbsEvent.size
                for (i in 0..indx-1)
                    if (vbsEvent[i] == "OnClose") {
                        if (vbsScript[i].length > 0)
                            interpreter.eval(vbsScript[i])
                        break
                    }
            }

            mListener?.BtClose()

            try {
                val thread = Thread(Runnable {

                    while (!canClose) {
                        Thread.sleep(500)
                    }
                    try {
                        if (dbList.size > 0) {
                            val mapIterator = dbList.keys.iterator()
                            var db: SQLiteDatabase
                            while (mapIterator.hasNext()) {
                                db = mapIterator.next()
                                if (db.isOpen) {
                                    if (dbList[db] == this)
                                        db.close()
                                }
                            }
                        }
                        dbList.values.removeAll { it == this@BtAltForm }

                    } catch (e: Exception) {
                    }
                    finish()
                })
                thread.start()

            } catch (ex: Exception) {
                println(">>" + ex.message)
            }
        }
    }

    override fun onStop() {
        // Both dialogs are dismissed whenever the activity stops, and nothing here shows them
        // again on resume.
        ProgressStop()
        PercentProgressStop()

        super.onStop()
    }

    override fun onResume() {

        // Re-registers on every resume, so appContext follows the most recently resumed non-Rehber
        // form.
        if (javaClass != Rehber::class.java)
            appContext = this
        else
            guideContext = this

        // OnActivate runs on every resume. On first start it runs before the load events, which
        // wait for window attachment.
        if (vbs && vbsScript.size > 0) {
            val indx = vbsEvent.size
            for (i in 0..indx-1)
                if (vbsEvent[i] == "OnActivate") {
                    if (vbsScript[i].length > 0)
                        interpreter.eval(vbsScript[i])
                    break
                }
        }

        mListener?.BtActivate()
        super.onResume()
    }

    /**
     * Both dialogs are dismissed first, so only one progress dialog shows at a time. msg goes into
     * lblMesaj before the dialog is shown.
     */
    fun ProgressStart(msg: String = "") {

        ProgressStop()
        PercentProgressStop()

        runOnUiThread {
            try {
                val lblMsg = view2.findViewById<BtLabel>(R.id.lblMesaj)
                lblMsg.setText(msg)
                dialog.show()
                hasProgress = true
            } catch (ex: Exception) {

            }
        }
    }

    /**
     * Changes only the label. hasProgress becomes true even if the dialog is not showing.
     */
    fun ProgressTextChange(msg: String = "") {
        runOnUiThread{
            try {
                val lblMsg = view2.findViewById<BtLabel>(R.id.lblMesaj)
                lblMsg.setText(msg)
                hasProgress = true
            }catch (ex: Exception){

            }
        }
    }

    fun ProgressStop() {
        runOnUiThread{
            try {
                dialog.dismiss()
                hasProgress = false
            }catch (ex: Exception){}

        }
    }

    /**
     * doublePer shows the second bar with its own range; otherwise that bar is GONE. For example,
     * maxVal 200, startVal 0 and doublePer false give a single bar at 0 of 200.
     */
    fun PercentProgressStart(header: String = "", maxVal: Int = 100, startVal: Int = 0, doublePer: Boolean = false, maxVal2: Int = 100, startVal2: Int = 0) {

        PercentProgressStop()
        ProgressStop()

        runOnUiThread{
            try {
                val bakiyeLabel = viewPerProgress.findViewById<TextView>(R.id.tvBaslik)
                bakiyeLabel.text = header

                viewPerProgress.findViewById<BtProgress>(R.id.progress).maxVal = maxVal
                viewPerProgress.findViewById<BtProgress>(R.id.progress).SetValue(startVal)


                if (doublePer) {
                    viewPerProgress.findViewById<BtProgress>(R.id.progress2).visibility = View.VISIBLE

                    viewPerProgress.findViewById<BtProgress>(R.id.progress2).maxVal = maxVal2
                    viewPerProgress.findViewById<BtProgress>(R.id.progress2).SetValue(startVal2)
                } else {
                    viewPerProgress.findViewById<BtProgress>(R.id.progress2).visibility = View.GONE
                }
                dialogPerProgress.show()
            }catch (ex:Exception){}

        }
    }

    fun PercentProgressStop() {
        runOnUiThread{
            try {
                dialogPerProgress.dismiss()
            }catch (ex:Exception){}
        }
    }

    /**
     * Advances the first bar by incVal, or fills it when bitir is true. For example, a bar at 40
     * of 100 with incVal 5 moves to 45, and with bitir it jumps to 100. The second bar moves only
     * when doublePer is set, and bitir does not fill it. The header changes only when non-null and
     * non-empty.
     */
    fun PercentProgressUpdate(incVal: Int = 1, header: String? = "", doublePer: Boolean = false, incVal2: Int = 1, bitir: Boolean = false) {
        runOnUiThread{
            try {

                if (!header.isNullOrEmpty()) {
                    val txtHeader = viewPerProgress.findViewById<TextView>(R.id.tvBaslik)
                    txtHeader.text = header
                }

                // bitir fills the bar
                viewPerProgress.findViewById<BtProgress>(R.id.progress).let { if (bitir) it.SetValue(it.maxVal) else it.IncProgress(incVal) }

                if (doublePer) {
                    viewPerProgress.findViewById<BtProgress>(R.id.progress2).IncProgress(incVal2)
                }
            }catch (ex:Exception){}

        }
    }

    /**
     * Unlike PercentProgressUpdate, this always overwrites the header, even with an empty string.
     * It neither shows the dialog nor changes the second bar's visibility. The second bar is reset
     * only when doublePer and pg2Reset are both true.
     */
    fun PercentProgressReset(header: String = "", maxVal: Int = 100, startVal: Int = 0, doublePer: Boolean = false, pg2Reset: Boolean = false, maxVal2: Int = 100, startVal2: Int = 0) {
        runOnUiThread{
            try {
                val txtHeader = viewPerProgress.findViewById<TextView>(R.id.tvBaslik)
                txtHeader.text = header

                viewPerProgress.findViewById<BtProgress>(R.id.progress).maxVal = maxVal
                viewPerProgress.findViewById<BtProgress>(R.id.progress).SetValue(startVal)

                if (doublePer) {

                    if (pg2Reset) {
                        viewPerProgress.findViewById<BtProgress>(R.id.progress2).maxVal = maxVal2
                        viewPerProgress.findViewById<BtProgress>(R.id.progress2).SetValue(startVal2)
                    }
                }
            }catch (ex:Exception){}
        }
    }

    /**
     * tType is passed as the Toast duration, and the default of 1 equals Toast.LENGTH_LONG. The
     * toast uses appContext rather than this activity.
     */
    fun ToastMessage(msg: String = "", tType: Int = 1) {
        runOnUiThread{
            Toast.makeText(appContext, msg, tType).show()
        }
    }

    /**
     * The JvmName renames the generated getter so it does not clash with the explicit
     * getScreenWidth on the JVM. The same pattern is used for the other annotated properties
     * below.
     */
    @get:JvmName("screenWidthP") var screenWidth: Int = 0
    fun getScreenWidth() = screenWidth
    var screenHeight: Int = 0

    var isGuide: Boolean = false
    var guideContext: Context? = null

    @get:JvmName("offlineP") var offline: Boolean = false
    fun getOffline() = offline

    var vbs: Boolean = false
    /**
     * Panels that FiltreDoldur searches for fields.
     */
    @get:JvmName("pnlListP") var pnlList: ArrayList<BtPanel> = ArrayList()
    fun getPnlList() = pnlList

    /**
     * Only the setter is renamed, because setMenuNo is declared by hand.
     */
    @set:JvmName("menuNoP") var menuNo: String = ""
    fun setMenuNo(s: String) { menuNo = s }
    @get:JvmName("btFormAdiG") @set:JvmName("btFormAdiS") var btFormAdi: String = ""
    fun getBtFormAdi() = btFormAdi
    fun setBtFormAdi(s: String) { btFormAdi = s }
    /**
     * Defaults to true, so back press consults KayitliVeriInt("CikisIslemSor") unless this is
     * turned off.
     */
    @set:JvmName("cikisKontrolP") var cikisKontrol: Boolean = true
    fun setCikisKontrol(b: Boolean) { cikisKontrol = b }


    var btName: String = ""
    @set:JvmName("btnPopUpP") var btnPopUp: BitekBt? = null
    fun setBtnPopUp(b: BitekBt?) { btnPopUp = b }

    /**
     * vbsScript and vbsEvent are parallel lists: the script at index i handles the event named at
     * index i.
     */
    var vbsScript: ArrayList<String> = ArrayList()
    var vbsEvent: ArrayList<String> = ArrayList()

    /**
     * Both hold semicolon-separated lists that FiltreDoldur pairs up by position.
     */
    @set:JvmName("filtreStrP") var filtreStr: String = ""
    @set:JvmName("fieldStrP") var fieldStr: String = ""
    fun setFiltreStr(s: String) { filtreStr = s }
    fun setFieldStr(s: String) { fieldStr = s }

    /**
     * Polled by the close threads. At its default of true, closing proceeds without waiting.
     */
    var canClose: Boolean = true

    /**
     * At its default of true, the load events come from the thread in onCreate. When false,
     * onAttachedToWindow fires them itself.
     */
    var canAttach: Boolean = true


    var limitKontrolKolon: HashMap<Int, String> = HashMap()
    var aktarimMesajString: HashMap<Int, String> = HashMap()

    @get:JvmName("clG") @set:JvmName("clS") var cl: ConstraintLayout? = null
    fun getCl() = cl
    fun setCl(c: ConstraintLayout?) { cl = c }


    /**
     * For each field name at position idx, the first panel whose HasField matches is found, and
     * every child widget with that btName gets filter[idx]. idx advances per field even when no
     * panel matches. For example, fieldStr "A;B;C" with filtreStr "x;y;E" checks a BtCheck named
     * C.
     */
    fun FiltreDoldur() {
        if (pnlList.size > 0) {
            val filter = BtDelimitter(filtreStr, ';')
            var idx = 0
            val fieldSplit = BtDelimitter(fieldStr, ';')
            for (eleman in fieldSplit) {
                for (pnlItem in pnlList) {
                    if (pnlItem.HasField(eleman)) {
                        getChildsBtPanel(pnlItem).forEach { vItem ->
                            when (vItem) {
                                is BtEdit -> {
                                    if (vItem.btName == eleman) {
                                        // Date fields are filled through setDate and all other
                                        // edits through setString.
                                        if (vItem.btTypeOfField == FieldType.taDate.fieldType)
                                            vItem.setDate(filter[idx])
                                        else
                                            vItem.setString(filter[idx])
                                    }
                                }
                                is BtComboBox -> {
                                    if (vItem.btName == eleman) {
                                        vItem.SetSelection(filter[idx])
                                    }
                                }
                                is BtCheck -> {
                                    if (vItem.btName == eleman) {
                                        // Only exactly "E" checks the box, and any other value
                                        // unchecks it.
                                        if (filter[idx] == "E")
                                            vItem.setSelect(true)
                                        else
                                            vItem.setSelect(false)
                                    }
                                }
                            }
                        }
                        // After the first matching panel is filled, the search moves on, so other
                        // panels with the same field are left as they are.
                        break
                    }
                }
                idx++
            }
        }
    }

    fun setBtAltFormEventListener(eventListener: BtAltFormEventListener) {
        mListener = eventListener
    }


    /**
     * The activity itself is the map callback, and the ready map is handed straight to the
     * listener.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        mListener?.MapReady(googleMap)
    }


    /**
     * The result is forwarded to the listener after the superclass handles it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mListener?.ActivityResult(requestCode, resultCode, data)
    }


}

