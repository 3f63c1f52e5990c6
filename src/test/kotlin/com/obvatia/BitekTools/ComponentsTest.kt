package com.obvatia.BitekTools

import android.content.Context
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
        appContext = RuntimeEnvironment.getApplication()
        appInfo.appSirket = "TEST"
        VeriKaydetString("http://127.0.0.1:9/", "CenterServiceURL")
        shadowOf(appContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        ExecuteSQL("CREATE TABLE TBLSTOK (REC_NO INTEGER PRIMARY KEY, STOK_KODU TEXT, STOK_ADI TEXT, MIKTAR REAL)")
        ExecuteSQL("INSERT INTO TBLSTOK (STOK_KODU, STOK_ADI, MIKTAR) VALUES ('E1', 'Elma', 2.5), ('A1', 'Armut', 1.25), ('K1', 'Kiraz', 3)")
        form = Robolectric.buildActivity(TestForm::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun bekle(kosul: () -> Boolean) {
        val son = System.currentTimeMillis() + 10000
        while (!kosul()) { assertTrue("zaman aşımı", System.currentTimeMillis() < son); Thread.sleep(10); idle() }
    }
    private fun dokun(v: View) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0)); idle()
    }

    @Test fun screenInflatesAsCurrentForm() {
        assertSame(form, appContext)
        assertTrue(form.offline)
        assertEquals("0,00", form.miktar.text.toString())
    }

    @Test fun editValuesAndFocusEvents() {
        val olaylar = ArrayList<String>()
        form.miktar.requestFocus()
        form.kod.btEditEventListener = object : BtEditEventListener {
            override fun BtEnter() { olaylar.add("enter") }
            override fun BtBeforeExit() { olaylar.add("beforeExit") }
            override fun BtExit() { olaylar.add("exit") }
            override fun BtAfterChange() { olaylar.add("change") }
        }
        form.kod.requestFocus()
        form.kod.setText("E1\n")
        form.miktar.requestFocus()
        assertEquals(listOf("enter", "change", "beforeExit", "exit"), olaylar)
        assertEquals("E1", form.kod.GetAsString())

        form.miktar.setString("1234.5"); idle()
        assertEquals("1.234,50", form.miktar.text.toString())
        assertEquals(1234.5, form.miktar.GetAsFloat(), 0.0)
        form.tarih.setString("2024-03-05 10:00:00"); idle()
        assertEquals("05/03/2024", form.tarih.text.toString())
        form.tarih.setString(form.tarih.BtDataText()); idle()
        assertEquals("05/03/2024", form.tarih.text.toString())
    }

    @Test fun typedNumbersAreFormatted() {
        fun yaz(e: BtEdit, s: String) = s.forEach { e.text.insert(e.selectionStart, it.toString()) }
        val adet = BtEdit(form).apply { btDecimalType = DecimalType.dftCustom.fieldType; setBtTypeOfField(FieldType.taFloat) }
        adet.setSelection(1); yaz(adet, "5000")
        assertEquals("5.000", adet.text.toString())
        assertEquals(5000, adet.GetAsInteger())
        yaz(adet, "x")
        assertEquals("5.000", adet.text.toString())
        form.miktar.setSelection(0); yaz(form.miktar, "1234")
        assertEquals("1.234,00", form.miktar.text.toString())
        assertEquals("1234.00", form.miktar.BtDataText())
    }

    @Test fun comboFilledFromQuery() {
        form.cmb.btSQL = "SELECT STOK_KODU, STOK_ADI FROM TBLSTOK ORDER BY STOK_KODU"
        form.cmb.Open(); idle()
        assertEquals(listOf("", "A1=Armut", "E1=Elma", "K1=Kiraz"), form.cmb.Items())
        form.cmb.SetSelection("E1"); idle()
        assertEquals("E1=Elma", form.cmb.text.toString())
        assertEquals("E1", form.cmb.BtDataText())
    }

    @Test fun gridOpensRowsAndTotals() {
        form.grid.btRun = true
        form.grid.dipToplam = true
        form.grid.btSQL.text = "SELECT STOK_KODU, MIKTAR FROM TBLSTOK"
        form.grid.Open()
        bekle { form.grid.gridHazir }
        idle()
        assertEquals(3, form.grid.RecordCount())
        assertEquals("E1", form.grid.getRowByIndex(0)!!["STOK_KODU"])
        assertEquals("6,75", form.grid.DipToplam("MIKTAR"))
        assertEquals(3, form.grid.tlBtGrid.childCount)
        assertEquals(3, form.grid.llHeader.childCount)
        assertEquals("6,75", (form.grid.llDipToplam.getChildAt(2) as BtLabel).text.toString())
    }

    @Test fun buttonClickEventsAndGuide() {
        val olaylar = ArrayList<String>()
        form.bt.bitekBtEventListener = object : BitekBtEventListener {
            override fun BtBeforeClick() { olaylar.add("before") }
            override fun BtAfterClick() { olaylar.add("after") }
            override fun BtAfterGuide() { olaylar.add("guide") }
        }
        dokun(form.bt)
        assertEquals(listOf("before", "after"), olaylar)
        form.bt.btEnabled = false
        dokun(form.bt)
        assertEquals(2, olaylar.size)

        form.bt.btEnabled = true
        form.bt.setLookUpEdit(form.kod)
        form.bt.setBtRunType(RunType.rfGuide)
        form.bt.btSQL = "SELECT STOK_KODU, STOK_ADI FROM TBLSTOK"
        form.bt.btMasterFields = "STOK_KODU"
        dokun(form.bt)
        lateinit var intent: android.content.Intent
        bekle { shadowOf(form).nextStartedActivity?.also { intent = it } != null }
        assertEquals(Rehber::class.java.name, intent.component!!.className)

        val rehber = Robolectric.buildActivity(Rehber::class.java, intent).setup().get()
        bekle { rehber.grid.gridHazir && rehber.grid.RecordCount() == 3 }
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
        form.onBackPressed(); idle()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnBtMesHayir).performClick()
        assertEquals(0, kapandi)
        form.onBackPressed(); idle()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnBtMesEvet).performClick()
        bekle { form.isFinishing }
        assertEquals(1, kapandi)
    }
}
