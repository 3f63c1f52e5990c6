/*
 * Runs Robolectric tests that open ERP screens over a seeded local session and check what their
 * print paths produce: preview text, the bytes sent over a Zebra Bluetooth connection or a plain
 * RFCOMM socket, and a PDF that is viewed and shared through content URIs. The file also checks
 * the ad-hoc SQL screen and some demo widgets. Tests that need data seed it through
 * TestOturum.baslat, and tearDown closes the session after every test. Printing and document
 * loading run off the UI thread, so each step is followed by idle() or by kadar polling.
 * PdfYaziciGolge replaces PdfDocument's native calls, so a PDF export can finish in the JVM.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.Manifest
import android.graphics.Bitmap
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtTestView
import com.obvatia.BitekTools.EditTest
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.util.UUID
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import android.graphics.pdf.PdfDocument
import android.support.v7.app.AlertDialog
import android.widget.Button
import android.widget.ListView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.TestOturum.idle
import com.obvatia.atikerp.TestOturum.kadar
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.zebra.sdk.comm.BluetoothConnection
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog

// Printing jobs from a seeded logged-in session
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfYaziciGolge::class])
class YazdirmaTest {
    /**
     * The saved FatIrsMobUID value; the QR that FisResimDongu("ETTN") draws must decode back to
     * exactly this text.
     */
    private val ettn = "0f8fad5b-d9cb-469f-a165-70867728950e"
    /**
     * The digits 1..124, each taken modulo 10, so the text runs "1234567890" repeated and ends
     * "...1234"; every slice is easy to place. One test prints all 124 characters and the other
     * prints the first 82.
     */
    private val uzun = (1..124).joinToString("") { "${it % 10}" }
    /**
     * Base64 text stored as VALUE_TEXT in two TBLMOBFISRESIM image rows, one on each side of the
     * ETTN row.
     */
    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    /**
     * These are seed statements that tests extend with `firma + ...`. They add the company name,
     * web site and phone in VALUE_STR, but the address in VALUE_TEXT. They also add one customer
     * with code 120001 and one sales rep with code P1, which the seeded documents refer to.
     */
    private val firma = listOf("INSERT INTO ATBLPROGPRMS(MODUL, PARAM, SUBE_KODU, VALUE_STR, VALUE_TEXT) VALUES('GENEL', 'FIRMA_TICARI_UNVAN', 0, 'Obv Gıda AŞ', NULL), " +
        "('GENEL', 'FIRMA_WEB_SITESI', 0, 'obv.test', NULL), ('GENEL', 'FIRMA_TELEFON', 0, '3120001122', NULL), ('GENEL', 'FIRMA_ADRES', 0, NULL, 'Kızılay Ankara')",
        "INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI) VALUES('120001', 'Şükrü Öğüt')", "INSERT INTO TBLPLASIYERSB(PLASIYER_KODU, PLASIYER_ADI) VALUES('P1', 'Veli Can')")

    /**
     * Ends the session opened by TestOturum.baslat, so the next test does not inherit it.
     */
    @After fun tearDown() = TestOturum.bitir()

    /**
     * Starts the activity with an explicit Intent for T and runs it through setup() (create to
     * resume). It then calls idle() so that work posted during startup has run before the caller
     * looks at views.
     */
    private inline fun <reified T : Activity> ac(): T = Robolectric.buildActivity(T::class.java, Intent(appContext, T::class.java)).setup().get().also { idle() }
    /**
     * Enables the shadow adapter and makes one named device its only bonded device. It also
     * empties BluetoothConnection.opened, so the later "size == 1" checks count only the
     * connection the print under test opens. Call it before the printer list is built.
     */
    private fun yazici(): android.bluetooth.BluetoothDevice {
        val ad = BluetoothAdapter.getDefaultAdapter(); shadowOf(ad).setEnabled(true)
        // Gives the device a name, because the printer list is built from the adapter's bonded
        // devices.
        val d = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"); shadowOf(d).setName("ZQ320")
        shadowOf(ad).setBondedDevices(setOf(d)); BluetoothConnection.opened.clear(); return d
    }
    /**
     * Collects, depth first, the text of every TextView in a view tree; buttons and edit fields
     * count because they extend TextView. A null root or a view of any other type gives an empty
     * list.
     */
    private fun metinler(v: View?): List<String> = when (v) { is TextView -> listOf(v.text.toString()); is ViewGroup -> (0 until v.childCount).flatMap { metinler(v.getChildAt(it)) }; else -> emptyList() }
    // Collection receipt print dialog of PlasiyerTahsilatRaporu for a seeded cash collection
    private fun makbuz(): Pair<PlasiyerTahsilatRaporu, android.app.Dialog> {
        TestOturum.dosyaSaglayiciSifirla()
        // Adds one cash row to the shared seed. Its cari code 120001 and rep P1 point at the rows
        // in firma, so the receipt can show the customer's and rep's names; the amount 250.5
        // appears later as "250,50 TL".
        TestOturum.baslat(firma + "INSERT INTO TBLKASAHR(BELGE_NO, CMBK_KODU, GIREN_TUTAR, PLASIYER_KODU) VALUES('KS0MOB0070001', 120001, 250.5, 'P1')", listOf("ATBLPROGPRMS", "TBLCARISB"))
        val f = ac<PlasiyerTahsilatRaporu>()
        // Calls the report's print entry directly with a throwaway View. Once idle() has run, the
        // newest dialog is the receipt preview.
        f.Yazdir(View(f), "KS0MOB0070001", "NAKİT"); idle()
        return f to ShadowDialog.getLatestDialog()
    }
    /**
     * Copies the pixels row by row (stride = width) into an int array. ZXing reads this array
     * through a luminance source and a hybrid binarizer; decode throws if it finds no QR code.
     */
    private fun qrOku(b: Bitmap): String {
        val p = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, p)))).text
    }

    // Invoice receipt laid out from TBLMOBFISDIZAYNI with the company name, logo and ETTN QR from TBLMOBFISRESIM, printed on the Zebra
    @Test fun zebraFisQr() {
        // Seeds document type 1 and five design rows in GENEL_SIRA order. Rows with a query are
        // expected to print the VALUE_STR label followed by the column named in VALUE_TEXT, with
        // {CARI_KODU} taken from the saved document. Row 4 uses {GENEL_TOPLAM} with no query. Row
        // 5 yields an 82-digit value.
        TestOturum.baslat(firma + listOf("INSERT INTO TBLSTOKBELGETIPSB(BELGE_TIPI, BELGE_ADI) VALUES(1, 'Satış Faturası')",
            "INSERT INTO TBLMOBFISDIZAYNI(BELGE_TIPI, GENEL_SIRA, QRY_TEXT, VALUE_STR, VALUE_TEXT) VALUES(1, 1, NULL, 'BASLIK', 'FATURA'), " +
                "(1, 2, 'SELECT VALUE_STR AS UNVAN FROM ATBLPROGPRMS WHERE PARAM = ''FIRMA_TICARI_UNVAN''', 'Firma: ', 'UNVAN'), " +
                "(1, 3, 'SELECT CARI_ADI FROM TBLCARISB WHERE CARI_KODU = ''{CARI_KODU}''', 'Sayın: ', 'CARI_ADI'), (1, 4, NULL, 'Toplam:', '{GENEL_TOPLAM}'), " +
                "(1, 5, 'SELECT ''${uzun.take(82)}'' AS UZUN', '', 'UZUN')",
            "INSERT INTO TBLMOBFISRESIM(BELGE_TIPI, SIRA, VALUE_TEXT) VALUES(1, 1, '$png'), (1, 2, 'ETTN'), (1, 3, '$png')"), listOf("ATBLPROGPRMS", "TBLCARISB"))
        // Saves the open document's fields under the keys the viewer reads. The grand total of 118
        // equals the 100 gross plus 18 VAT, and the preview shows it as "118,00 TL".
        mapOf("FatIrsBelgeNo" to "FATF01MOB0070001", "FatIrsBelgeTipi" to "1", "FatIrsEvrakNo" to "ABC2024000000001", "FatIrsCariKodu" to "120001", "Cari" to "Şükrü Öğüt",
            "FatIrsGenelToplam" to "118", "FatIrsBrutToplam" to "100", "FatIrsKdvTutari" to "18", "FatIrsMobUID" to ettn).forEach { (k, v) -> VeriKaydetString(v, k) }
        val adres = yazici().address
        val f = ac<FatIrsBelgeIzle>().also { kadar { shadowOf(it).optionsMenu != null } } // the document loads off the UI thread
        // The QR is checked on the rendered bitmap before printing, so an error here points at
        // drawing rather than at the printer path.
        assertEquals(ettn, qrOku(f.FisResimDongu("ETTN")))
        // The print menu item opens a preview dialog, and its edtYazici field holds the full
        // receipt text.
        shadowOf(f).clickMenuItem(R.id.menu_yazdir); idle()
        val onizleme = ShadowDialog.getLatestDialog()
        val metin = onizleme.findViewById<BtEdit>(R.id.edtYazici).text.toString()
        assertTrue(metin, metin.contains("Firma: Obv Gıda AŞ") && metin.contains("Sayın: Şükrü Öğüt") && metin.contains("118,00 TL"))
        assertTrue(metin, metin.endsWith("  " + uzun.take(40) + "\n  " + uzun.substring(40, 82) + "\n")) // an 84-character line, no blank line after it
        // BtnYazdir opens the printer list; item 0 is the single bonded device registered by
        // yazici().
        onizleme.findViewById<Button>(R.id.BtnYazdir).performClick(); idle()
        ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.lvYaziciListe).performItemClick(null, 0, 0); idle()
        // Opened but no longer connected means the job's connection has been closed, which marks
        // the print as done; this wait is given a limit of 30 instead of the default.
        kadar(30) { BluetoothConnection.opened.size == 1 && !BluetoothConnection.opened[0].isConnected }
        val c = BluetoothConnection.opened[0]
        assertEquals(adres, c.macAddress)
        // The printer bytes are decoded with the Turkish Windows code page.
        val giden = String(c.sentBytes(), charset("windows-1254"))
        // Expects a CPCL EG graphic that is 69 bytes wide and 185 dots high, placed at x 10, y 0:
        // 69 × 185 = 12765 bytes, or 25530 hex digits, followed by CRLF and PRINT.
        assertTrue(giden, Regex("EG 69 185 10 0 [0-9A-F]{25530}\r\nPRINT").containsMatchIn(giden))
        // On the printer the text is upper case, with Turkish letters folded to ASCII (Ş→S, Ü→U,
        // Ğ→G, Ö→O, ı/İ→I) and CRLF line ends, unlike the preview.
        assertTrue(giden, giden.contains("FIRMA: OBV GIDA AS\r\n") && giden.contains("SAYIN: SUKRU OGUT\r\n"))
    }

    // A Fatura design line of 126 characters (3 x 42) goes to the Zebra in 42-character pieces, each once, with no blank piece
    @Test fun faturaUzunDizaynSatiri() {
        // Only one design row is seeded and no company data; its query returns all 124 digits of
        // uzun.
        TestOturum.baslat(listOf("INSERT INTO TBLMOBFISDIZAYNI(BELGE_TIPI, GENEL_SIRA, QRY_TEXT, VALUE_STR, VALUE_TEXT) VALUES(1, 1, 'SELECT ''$uzun'' AS UZUN', '', 'UZUN')"))
        // A plain activity becomes appContext, so the activity that MenuAc starts is recorded by
        // Robolectric; the next line builds the Fatura screen from that recorded Intent.
        appContext = ac<Activity>(); MenuAc("61813612021181191209196120")
        val f = Robolectric.buildActivity(Fatura::class.java, shadowOf(appContext as Activity).nextStartedActivity).setup().get().also { idle() }
        // The device must be bonded before the click, because the click builds the printer list.
        yazici(); f.findViewById<Button>(R.id.BtnYazdir).performClick()
        // Waits for the list dialog to show exactly one entry, the device from yazici().
        kadar { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.adapter?.count == 1 }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        kadar { BluetoothConnection.opened.size == 1 && !BluetoothConnection.opened[0].isConnected }
        // An exact match: the two-space indent plus 124 digits is a 126-character line, cut into
        // 40, 42 and 42 digits. Each piece starts with two spaces and ends with CRLF, and nothing
        // else is sent.
        assertEquals("  " + uzun.take(40) + "\r\n  " + uzun.substring(40, 82) + "\r\n  " + uzun.substring(82) + "\r\n", String(BluetoothConnection.opened[0].sentBytes()))
    }

    // Receipt and its preview built by YaziciDizayn with the company details; PDF under /SampleERPPDF viewed and shared through the FileProvider
    // (each click names its file by its own second and looks up that same name; under Robolectric a second PdfDocument in one process can't
    // finish its page (ShadowLegacyCanvas), so both clicks are made early in one second and name one file)
    @Test fun makbuzPdfPaylas() {
        val (f, d) = makbuz()
        // Granted after makbuz() and before the PDF click, so writing under external storage is
        // allowed when the file is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val metin = d.findViewById<BtEdit>(R.id.edtYazici).text.toString()
        // In the preview, labels are padded to a fixed column and amounts are right-aligned; 250.5
        // shows as "250,50 TL". Turkish letters and plain LF line ends are kept.
        assertTrue(metin, metin.startsWith(" -----------KASA TAHSILAT MAKBUZU-----------  \n  Obv Gıda AŞ") && metin.contains("Kızılay Ankara\n  obv.test") &&
            metin.contains("TEL:       3120001122\n") && metin.contains("Belge Numarası : KS0MOB0070001\n") &&
            metin.contains(":            Şükrü Öğüt\n") && metin.contains("Tutar            :             250,50 TL\n") && metin.contains("   Veli Can\n"))
        val klasor = File(Environment.getExternalStorageDirectory(), "SampleERPPDF")
        // Polls every 5 ms while the clock is past 200 ms into the current second, so both clicks
        // start in the first 200 ms of one second.
        while (System.currentTimeMillis() % 1000 > 200) Thread.sleep(5)
        d.findViewById<Button>(R.id.BtnPDF).performClick(); idle()
        // single() fails unless the click left exactly one file in the folder.
        val pdf = klasor.listFiles()!!.single()
        // The shadow writes "%PDF-1.4\n%<pages>\n", so "%1" shows that exactly one page was
        // finished.
        assertTrue(pdf.name, pdf.name.startsWith("KS0MOB0070001_") && pdf.name.endsWith(".pdf") && pdf.readText().startsWith("%PDF-1.4\n%1\n"))
        // The view request is wrapped in a chooser, and the real Intent travels in EXTRA_INTENT.
        val gor = shadowOf(f).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, gor.action); assertEquals("application/pdf", gor.type)
        // The URI uses the FileProvider authority and an "external" root, and spaces in the file
        // name appear as %20.
        assertEquals("content://com.obvatia.atikerp.my.package.name.provider/external/SampleERPPDF/${pdf.name.replace(" ", "%20")}", gor.data.toString())
        d.findViewById<Button>(R.id.BtnPaylas).performClick(); idle()
        val paylas = shadowOf(f).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, paylas.action)
        val uri = paylas.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(uri.toString(), uri.toString().startsWith("content://com.obvatia.atikerp.my.package.name.provider/external/SampleERPPDF/KS0MOB0070001_"))
        // The shared name and the viewed name must both be non-empty files in the folder; the
        // message lists the folder's contents.
        assertTrue(uri.lastPathSegment + klasor.list()!!.toList(), File(klasor, uri.lastPathSegment!!).length() > 0 && File(klasor, pdf.name).length() > 0)
    }

    // The same preview sent as text over an RFCOMM (SPP) socket of the picked paired device: Turkish letters folded, upper case, CRLF line ends
    @Test fun makbuzBluetooth() {
        val (_, d) = makbuz()
        // Without BLUETOOTH_CONNECT, the socket path can't be used under the shadow application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val giden = ByteArrayOutputStream()
        // The UUID is the standard Serial Port Profile UUID. The shadow socket takes a
        // PipedOutputStream, so both write overloads are overridden to copy into giden and never
        // touch the unconnected pipe.
        shadowOf(yazici().createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))).setOutputStream(object : PipedOutputStream() {
            override fun write(b: Int) = giden.write(b)
            override fun write(b: ByteArray, o: Int, l: Int) = giden.write(b, o, l)
        })
        d.findViewById<Button>(R.id.BtnYazdir).performClick(); idle()
        ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.lvYaziciListe).performItemClick(null, 0, 0); idle()
        kadar { !ShadowDialog.getLatestDialog().isShowing } // the print runs on a thread, which closes the dialogs when it ends
        val metin = String(giden.toByteArray(), charset("windows-1254"))
        // The last check strips every CRLF and then looks for a bare LF, so every line end must
        // have been converted.
        assertTrue(metin, metin.startsWith(" -----------KASA TAHSILAT MAKBUZU-----------  \r\n  OBV GIDA AS") && metin.contains("KIZILAY ANKARA\r\n  OBV.TEST") &&
            metin.contains("BELGE NUMARASI : KS0MOB0070001\r\n") && metin.contains("MUSTERI ADI      :            SUKRU OGUT\r\n") &&
            metin.contains("250,50 TL\r\n") && metin.contains("   VELI CAN\r\n") && !metin.replace("\r\n", "").contains("\n"))
        // Confirms the dialogs stay closed once the print thread has finished.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    // Ad-hoc SQL on the local DB: rows in a result grid, a bad statement shows the DB's error, the last query recalled
    @Test fun sqlIslemleri() {
        TestOturum.baslat(firma, listOf("TBLCARISB"))
        val f = ac<SQLIslemleri>()
        val sql = f.findViewById<BtEdit>(R.id.SQL)
        // Sets the SQL text and runs it. The result grid is taken as child 1 of llSQLIslemleri at
        // that moment, then waited on until gridHazir.
        fun calistir(s: String): BtGrid {
            sql.setText(s); f.findViewById<View>(R.id.BtnSQL).performClick(); idle()
            val g = f.findViewById<LinearLayout>(R.id.llSQLIslemleri).getChildAt(1) as BtGrid
            kadar { g.gridHazir }; idle(); return g
        }
        val g = calistir("SELECT CARI_KODU, CARI_ADI FROM TBLCARISB")
        assertEquals(1, g.RecordCount()); assertEquals("Şükrü Öğüt", g.getRowByIndex(0)!!["CARI_ADI"])
        // The bad column makes SQLite fail, and the screen shows that error text in a dialog.
        calistir("SELECT YOK FROM TBLCARISB")
        kadar { metinler(ShadowDialog.getLatestDialog()?.window?.decorView).any { it.contains("no such column") } }
        // BtnSonSorgu fills the cleared field with the last statement run, so a failed statement
        // is also remembered.
        sql.setText(""); f.findViewById<View>(R.id.BtnSonSorgu).performClick()
        assertEquals("SELECT YOK FROM TBLCARISB", sql.text.toString())
    }

    // The WebView demo (registered screen) loads its DataTable page with scripts on; BtTestView upper-cases; EditTest types through its popup keypad
    @Test fun demolar() {
        // Here appContext is the application rather than an activity.
        appContext = RuntimeEnvironment.getApplication()
        val w = ac<webviewdeneme>()
        val wv = w.findViewById<WebView>(R.id.wvDataTables)
        // Checks that scripts are on and that the HTML passed to loadDataWithBaseURL contains the
        // table with id table_id.
        assertTrue(wv.settings.javaScriptEnabled && shadowOf(wv).lastLoadDataWithBaseURL.data.contains("<table id=\"table_id\""))
        assertEquals("ELMA 5", BtTestView(w).apply { setText("elma 5") }.text.toString())
        // The field is attached to the activity with a 200×50 size so that focus can open its
        // keypad popup.
        val e = EditTest(w); w.addContentView(e, ViewGroup.LayoutParams(200, 50))
        e.requestFocus(); idle()
        // Pressing 0, 1, 0, 7 and back gives "10": the first 0 does not stay in front of the 1,
        // and back removes the 7.
        listOf(com.obvatia.bitekmobil.R.id.btn0, com.obvatia.bitekmobil.R.id.btn1, com.obvatia.bitekmobil.R.id.btn0, com.obvatia.bitekmobil.R.id.btn7, com.obvatia.bitekmobil.R.id.btnBack)
            .forEach { e.keyboard!!.contentView.findViewById<View>(it).performClick() }
        assertEquals("10", e.text.toString())
    }
}

// Test stand-in for PdfDocument's native PDF writer (Skia, absent under Robolectric's legacy graphics): writes a PDF header and the page count
@Implements(PdfDocument::class)
class PdfYaziciGolge {
    /**
     * Counts the pages finished on this shadow's document; nativeWriteTo prints this number.
     */
    private var sayfa = 0
    /**
     * Any nonzero handle works, because the other shadowed calls ignore it.
     */
    @Implementation protected fun nativeCreateDocument(): Long = 1
    @Implementation protected fun nativeFinishPage(belge: Long) { sayfa++ }
    /**
     * Ignores the buffer and writes a three-line header, page count and EOF marker.
     */
    @Implementation protected fun nativeWriteTo(belge: Long, out: java.io.OutputStream, tampon: ByteArray) = out.write("%PDF-1.4\n%$sayfa\n%%EOF\n".toByteArray())
    @Implementation protected fun nativeClose(belge: Long) {}
    companion object { @JvmStatic @Implementation protected fun nativeStartPage(belge: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long = 1 }
}
