/*
 * Drives the Bitek widgets inside TestForm, a screen built in code from three BtEdits, a BitekBt,
 * a BtComboBox and a BtGrid. Each test starts from setUp, which calls
 * TestOturum.dosyaSaglayiciSifirla and removes the active network so the form runs offline. It
 * also fills a local TBLSTOK with three rows (E1 2.5, A1 1.25, K1 3). Helpers idle the main
 * looper, poll with a ten-second limit for work done on other threads, send real touches and pick
 * dialog list items. The tests cover field events and formatting, combo filling, grid totals,
 * button guides, dialogs, closing, grid menus, barcode, picture lookup, photo and location.
 */
package com.obvatia.BitekTools

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.TextView
import com.obvatia.atikerp.PdfYaziciGolge
import org.robolectric.annotation.Config
import java.io.File
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.support.constraint.ConstraintLayout
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import com.obvatia.bitekmobil.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// A screen made of the components, built in code the way the screens join them
class TestForm : BtAltForm() {
    lateinit var kod: BtEdit; lateinit var miktar: BtEdit; lateinit var tarih: BtEdit
    lateinit var bt: BitekBt; lateinit var cmb: BtComboBox; lateinit var grid: BtGrid
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cl = ConstraintLayout(this)
        kod = BtEdit(this).also { it.id = View.generateViewId() }
        // Float typing makes miktar show "0,00" before any input, with two decimals after a comma.
        miktar = BtEdit(this).also { it.btTypeOfField = FieldType.taFloat.fieldType; it.setBtTypeOfField(FieldType.taFloat) }
        tarih = BtEdit(this).also { it.setBtTypeOfField(FieldType.taDate) }
        bt = BitekBt(this); cmb = BtComboBox(this); grid = BtGrid(this)
        listOf(kod, miktar, tarih, bt, cmb, grid).forEach { cl.addView(it) }
        setContentView(cl)
    }
}

@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    private lateinit var form: TestForm

    @Before fun setUp() {
        com.obvatia.atikerp.TestOturum.dosyaSaglayiciSifirla()
        // appContext is the application only until TestForm is built; after that it is the form
        // itself, as screenInflatesAsCurrentForm checks.
        appContext = RuntimeEnvironment.getApplication()
        appInfo.appSirket = "TEST"
        VeriKaydetString("http://127.0.0.1:9/", "CenterServiceURL")
        // With no active network the form comes up with offline set to true.
        shadowOf(appContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        ExecuteSQL("CREATE TABLE TBLSTOK (REC_NO INTEGER PRIMARY KEY, STOK_KODU TEXT, STOK_ADI TEXT, MIKTAR REAL)")
        // The MIKTAR values sum to 6.75, which the grid tests read as "6,75"; sorted by code the
        // rows run A1, E1, K1.
        ExecuteSQL("INSERT INTO TBLSTOK (STOK_KODU, STOK_ADI, MIKTAR) VALUES ('E1', 'Elma', 2.5), ('A1', 'Armut', 1.25), ('K1', 'Kiraz', 3)")
        // setup() takes the activity through create, start and resume, so onCreate has filled the
        // lateinit fields before any test runs.
        form = Robolectric.buildActivity(TestForm::class.java).setup().get()
    }

    /**
     * Runs queued main-looper tasks, so assertions see work that was posted rather than run at
     * once.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Loops for up to 10,000 ms, sleeping 10 ms and idling on each pass so results posted from
     * other threads get applied; on timeout the assert fails with "zaman aşımı".
     */
    private fun bekle(kosul: () -> Boolean) {
        val son = System.currentTimeMillis() + 10000
        while (!kosul()) { assertTrue("zaman aşımı", System.currentTimeMillis() < son); Thread.sleep(10); idle() }
    }
    /**
     * A down and up pair at (1,1) passes through the view's own touch handling rather than a bare
     * performClick, and idle then runs the click that the up event queues.
     */
    private fun dokun(v: View) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0)); idle()
    }

    /**
     * Collects text depth first; Buttons and EditTexts count too, since they are TextViews.
     */
    private fun metinler(v: View?): List<String> = when (v) { is TextView -> listOf(v.text.toString()); is ViewGroup -> (0 until v.childCount).flatMap { metinler(v.getChildAt(it)) }; else -> emptyList() }
    /**
     * Needs the latest dialog to be a support AlertDialog with a list; it clicks the first item
     * whose text starts with metin and throws if no item does.
     */
    private fun secenek(metin: String) {
        val lv = (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).listView
        lv.performItemClick(null, (0 until lv.count).first { lv.adapter.getItem(it).toString().startsWith(metin) }, 0); idle()
    }
    /**
     * Registers a fake activity for the intent, with package paket and class paket.A, so the form
     * finds an app to handle it.
     */
    private fun uygulama(i: Intent, paket: String) = shadowOf(form.packageManager).addResolveInfoForIntent(i, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = paket; name = "$paket.A" } })
    /**
     * The new button sits beside kod in the same parent and is linked to hedef with run type tip.
     */
    private fun bt(hedef: View, tip: RunType) = BitekBt(form).also { (form.kod.parent as ViewGroup).addView(it); it.setLookUpEdit(hedef); it.setBtRunType(tip) }

    @Test fun screenInflatesAsCurrentForm() {
        assertSame(form, appContext)
        assertTrue(form.offline)
        assertEquals("0,00", form.miktar.text.toString())
    }

    @Test fun editValuesAndFocusEvents() {
        val olaylar = ArrayList<String>()
        // Focusing miktar first makes the later focus on kod a real focus change, which fires
        // BtEnter.
        form.miktar.requestFocus()
        form.kod.btEditEventListener = object : BtEditEventListener {
            override fun BtEnter() { olaylar.add("enter") }
            override fun BtBeforeExit() { olaylar.add("beforeExit") }
            override fun BtExit() { olaylar.add("exit") }
            override fun BtAfterChange() { olaylar.add("change") }
        }
        form.kod.requestFocus()
        // The text carries a trailing newline, yet GetAsString yields plain E1, and the change
        // event fires before both exit events.
        form.kod.setText("E1\n")
        form.miktar.requestFocus()
        assertEquals(listOf("enter", "change", "beforeExit", "exit"), olaylar)
        assertEquals("E1", form.kod.GetAsString())

        // The shown text groups thousands with dots and uses a comma with two decimals, while
        // GetAsFloat returns the plain number.
        form.miktar.setString("1234.5"); idle()
        assertEquals("1.234,50", form.miktar.text.toString())
        assertEquals(1234.5, form.miktar.GetAsFloat(), 0.0)
        // A "yyyy-MM-dd HH:mm:ss" value shows as dd/MM/yyyy, and feeding BtDataText back in leaves
        // the display unchanged, so the data form round-trips.
        form.tarih.setString("2024-03-05 10:00:00"); idle()
        assertEquals("05/03/2024", form.tarih.text.toString())
        form.tarih.setString(form.tarih.BtDataText()); idle()
        assertEquals("05/03/2024", form.tarih.text.toString())
    }

    @Test fun typedNumbersAreFormatted() {
        // Inserts one character at a time at the cursor, so any text watchers run once per
        // keystroke, as in typing.
        fun yaz(e: BtEdit, s: String) = s.forEach { e.text.insert(e.selectionStart, it.toString()) }
        // With dftCustom the field shows no decimal part: typing "5000" gives "5.000", which reads
        // back as 5000.
        val adet = BtEdit(form).apply { btDecimalType = DecimalType.dftCustom.fieldType; setBtTypeOfField(FieldType.taFloat) }
        adet.setSelection(1); yaz(adet, "5000")
        assertEquals("5.000", adet.text.toString())
        assertEquals(5000, adet.GetAsInteger())
        yaz(adet, "x")
        assertEquals("5.000", adet.text.toString())
        // The default float field keeps its two decimals while typing: "1234" becomes "1.234,00",
        // and BtDataText gives "1234.00" with a dot and no grouping.
        form.miktar.setSelection(0); yaz(form.miktar, "1234")
        assertEquals("1.234,00", form.miktar.text.toString())
        assertEquals("1234.00", form.miktar.BtDataText())
    }

    @Test fun comboFilledFromQuery() {
        form.cmb.btSQL = "SELECT STOK_KODU, STOK_ADI FROM TBLSTOK ORDER BY STOK_KODU"
        // Items are "code=name" from the two SQL columns, in ORDER BY order, after a leading empty
        // item.
        form.cmb.Open(); idle()
        assertEquals(listOf("", "A1=Armut", "E1=Elma", "K1=Kiraz"), form.cmb.Items())
        var degisim = 0
        // The listener is attached after Open, so filling the list is not counted as a change.
        form.cmb.setBtComboBoxEventListener(object : BtComboBoxEventListener { override fun BtAfterChange() { degisim++ } })
        form.cmb.SetSelection("E1"); idle()
        assertEquals("E1=Elma", form.cmb.text.toString())
        assertEquals("E1", form.cmb.BtDataText())
        form.cmb.SetSelection("E1"); form.cmb.SetSelection("ZZ"); idle()
        assertEquals(1, degisim) // one change event per real change: not twice, nor for the same or an unknown value
    }

    @Test fun gridOpensRowsAndTotals() {
        // btRun and dipToplam are set before Open; the rows arrive after Open returns, hence the
        // wait on gridHazir and then an idle.
        form.grid.btRun = true
        form.grid.dipToplam = true
        form.grid.btSQL.text = "SELECT STOK_KODU, MIKTAR FROM TBLSTOK"
        form.grid.Open()
        bekle { form.grid.gridHazir }
        idle()
        assertEquals(3, form.grid.RecordCount())
        assertEquals("E1", form.grid.getRowByIndex(0)!!["STOK_KODU"])
        // The total is 2.5 + 1.25 + 3 = 6.75, formatted with a comma.
        assertEquals("6,75", form.grid.DipToplam("MIKTAR"))
        assertEquals(3, form.grid.tlBtGrid.childCount)
        // Two SQL columns give three header children, and the MIKTAR total sits at index 2, so one
        // extra cell precedes the data columns.
        assertEquals(3, form.grid.llHeader.childCount)
        assertEquals("6,75", (form.grid.llDipToplam.getChildAt(2) as BtLabel).text.toString())
        assertEquals(1, form.grid.RefreshData("E 1", "STOK_KODU")) // a search of several words on one column finds its rows
        assertEquals("E1", form.grid.getRowByIndex(0)!!["STOK_KODU"])
        bekle { form.grid.gridHazir }; idle() // the search redraws on a thread of its own
    }

    @Test fun buttonClickEventsAndGuide() {
        val olaylar = ArrayList<String>()
        form.bt.bitekBtEventListener = object : BitekBtEventListener {
            override fun BtBeforeClick() { olaylar.add("before") }
            override fun BtAfterClick() { olaylar.add("after") }
            override fun BtAfterGuide() { olaylar.add("guide") }
        }
        dokun(form.bt)
        // A touch raises BtBeforeClick and then BtAfterClick; with btEnabled false a touch adds
        // nothing.
        assertEquals(listOf("before", "after"), olaylar)
        form.bt.btEnabled = false
        dokun(form.bt)
        assertEquals(2, olaylar.size)

        form.bt.btEnabled = true
        // As a guide the button opens Rehber with its SQL, and the btMasterFields column of the
        // picked row lands in the linked kod field.
        form.bt.setLookUpEdit(form.kod)
        form.bt.setBtRunType(RunType.rfGuide)
        form.bt.btSQL = "SELECT STOK_KODU, STOK_ADI FROM TBLSTOK"
        form.bt.btMasterFields = "STOK_KODU"
        dokun(form.bt)
        lateinit var intent: android.content.Intent
        // The guide activity may start after the touch returns, so the test polls for the started
        // intent.
        bekle { shadowOf(form).nextStartedActivity?.also { intent = it } != null }
        assertEquals(Rehber::class.java.name, intent.component!!.className)

        val rehber = Robolectric.buildActivity(Rehber::class.java, intent).setup().get()
        bekle { rehber.grid.gridHazir && rehber.grid.RecordCount() == 3 }
        // Row 1 in the guide's order is A1, so kod becomes "A1", and BtAfterGuide is then the last
        // event.
        rehber.Sec(rehber.grid.getRowByIndex(1)!!)
        bekle { form.kod.text.toString() == "A1" }
        assertEquals("guide", olaylar.last())
    }

    @Test fun questionAnswersReachListener() {
        val cevap = ArrayList<String>()
        val l = object : BtMesEventListener {
            override fun BtMesEvetClick() { cevap.add("evet") }
            override fun BtMesHayirClick() { cevap.add("hayir") }
        }
        // canClose stays false while the question is open and turns true once it is answered; each
        // answer reaches the listener passed as mListener, and the dialog closes.
        Sor("Onay", "Silinsin mi?", mListener = l); idle()
        assertFalse(form.canClose)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnBtMesHayir).performClick()
        Sor("Onay", "Silinsin mi?", mListener = l); idle()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnBtMesEvet).performClick()
        assertEquals(listOf("hayir", "evet"), cevap)
        assertTrue(form.canClose)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun closingAsksFirst() {
        var kapandi = 0
        form.setBtAltFormEventListener(object : BtAltFormEventListener { override fun BtClose() { kapandi++ } })
        // Back press only asks first: the Hayir button keeps the form and fires nothing, while the
        // Evet button finishes it and fires BtClose once.
        form.onBackPressed(); idle()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnBtMesHayir).performClick()
        assertEquals(0, kapandi)
        form.onBackPressed(); idle()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnBtMesEvet).performClick()
        bekle { form.isFinishing }
        assertEquals(1, kapandi)
    }

    // Long-press on a grid cell: totals shown, SQL source shown, the cell copied, the grid written to a PDF and shared
    @Test @Config(shadows = [PdfYaziciGolge::class]) fun gridTools() {
        // "E" is stored under Admin before the grid opens and its menu is read.
        VeriKaydetString("E", "Admin")
        val g = form.grid.apply { btRun = true; btSQL.text = "SELECT STOK_KODU, MIKTAR FROM TBLSTOK"; Open() }
        bekle { g.gridHazir }; idle()
        // Long-presses the cell whose full text is E1 and chooses the menu entry by prefix.
        fun menu(metin: String) { g.lblList.first { it.btFullText == "E1" }.performLongClick(); idle(); secenek(metin) }
        menu(form.getString(R.string.Dip_Toplam_Goster))
        assertEquals("6,75", (g.llDipToplam.getChildAt(2) as BtLabel).text.toString())
        menu(form.getString(R.string.SQL_Kaynagini_Goster))
        assertTrue(metinler(ShadowDialog.getLatestDialog().window!!.decorView).contains("SELECT STOK_KODU, MIKTAR FROM TBLSTOK"))
        // The copy entry carries the cell text in parentheses, and the clipboard receives that
        // same text.
        menu(form.getString(R.string.Kopyala) + " (E1)")
        assertEquals("E1", (form.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        menu("PDF Oluştur ve Paylaş")
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<BtEdit>(R.id.PDF_ADI).setText("Stok")
        // A name is typed before confirming, and the file name then starts with that name plus an
        // underscore.
        dokun(d.findViewById(R.id.BtnKolonOnayla))
        lateinit var paylas: Intent
        bekle { shadowOf(form).nextStartedActivity?.also { paylas = it } != null }
        // The started intent wraps the share intent in EXTRA_INTENT; the last segment of that
        // intent's EXTRA_STREAM uri names the file under SampleERPPDF in external storage.
        val uri = paylas.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        val pdf = File(Environment.getExternalStorageDirectory(), "SampleERPPDF/" + uri.lastPathSegment)
        assertTrue(pdf.name, pdf.name.startsWith("Stok_") && pdf.readText().startsWith("%PDF-1.4\n%1\n"))
        bekle { !d.isShowing }
    }

    // The barcode button starts the scanner app for a result; the scanned text lands in the linked field
    @Test fun barcodeScan() {
        // Registers an app for the scan intent; the form then starts that intent for a result,
        // with the app's package set on it.
        uygulama(Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), "com.google.zxing.client.android")
        dokun(bt(form.kod, RunType.rfBarcode))
        val istek = shadowOf(form).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android", istek.intent.`package`)
        // Returning RESULT_OK with a SCAN_RESULT extra puts the scanned text into the linked
        // field.
        shadowOf(form).receiveResult(istek.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "8690001")); idle()
        assertEquals("8690001", form.kod.GetAsString())
    }

    // A picture lookup (RehberResimli) lists the guide's query; the tapped row goes back to the caller's field
    @Test fun resimliRehber() {
        // resimli switches the guide to RehberResimli; the tapped label shows STOK_ADI, but kod
        // receives that row's STOK_KODU, K1.
        val b = bt(form.kod, RunType.rfGuide).apply { resimli = true; btSQL = "SELECT STOK_KODU, STOK_ADI FROM TBLSTOK"; btMasterFields = "STOK_KODU" }
        dokun(b)
        val intent = shadowOf(form).nextStartedActivity
        assertEquals(RehberResimli::class.java.name, intent.component!!.className)
        val r = Robolectric.buildActivity(RehberResimli::class.java, intent).setup().get()
        bekle { r.grid.gridHazir && r.grid.RecordCount() == 3 }
        r.grid.lblList.first { it.btFullText == "Kiraz" }.performClick()
        bekle { form.kod.GetAsString() == "K1" }
    }

    // A camera photo is scaled into the linked BtImage; the GPS map dialog's "Konum Al" puts the current fix into the field
    @Test fun fotoVeKonum() {
        val img = BtImage(form).also { it.id = View.generateViewId(); (form.kod.parent as ViewGroup).addView(it) }
        val kamera = bt(img, RunType.rfImage)
        uygulama(Intent(MediaStore.ACTION_IMAGE_CAPTURE), "kamera")
        // Touching the image button first offers choices, and the camera entry starts the capture
        // intent for a result.
        dokun(kamera); secenek(form.getString(R.string.Kamerayi_Ac))
        val istek = shadowOf(form).nextStartedActivityForResult
        // A 1200 by 1800 PNG is written to the button's imageFilePath before the result arrives,
        // and the loaded bitmap comes out 600 wide, half the written width.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(1200, 1800, 1), "png", File(kamera.imageFilePath))
        shadowOf(form).receiveResult(istek.intent, Activity.RESULT_OK, null); idle()
        assertEquals(600, img.bitmap!!.width)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = form.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Both providers are enabled and the permissions granted before the GPS button opens its
        // map dialog.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { shadowOf(lm).setProviderEnabled(it, true) }
        dokun(bt(form.kod, RunType.rfGPS))
        // "Konum Al" writes the simulated network position as latitude and longitude joined by a
        // semicolon.
        shadowOf(lm).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 41.01; longitude = 28.97 }); idle()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnKonumAl).performClick()
        assertEquals("41.01;28.97", form.kod.text.toString())
    }
}
