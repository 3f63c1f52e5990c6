package com.obvatia.atikerp

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.Manifest
import android.graphics.Bitmap
import android.os.Environment
import android.view.View
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import android.graphics.pdf.PdfDocument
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

// Printing jobs (issue 16: 79-81; issue 5: the Zebra print and the QR receipt image) from a seeded logged-in session
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfYaziciGolge::class])
class YazdirmaTest {
    private val ettn = "0f8fad5b-d9cb-469f-a165-70867728950e"
    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    private val firma = listOf("INSERT INTO ATBLPROGPRMS(MODUL, PARAM, SUBE_KODU, VALUE_STR, VALUE_TEXT) VALUES('GENEL', 'FIRMA_TICARI_UNVAN', 0, 'Obv Gıda AŞ', NULL), " +
        "('GENEL', 'FIRMA_WEB_SITESI', 0, 'obv.test', NULL), ('GENEL', 'FIRMA_TELEFON', 0, '3120001122', NULL), ('GENEL', 'FIRMA_ADRES', 0, NULL, 'Kızılay Ankara')",
        "INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI) VALUES('120001', 'Şükrü Öğüt')", "INSERT INTO TBLPLASIYERSB(PLASIYER_KODU, PLASIYER_ADI) VALUES('P1', 'Veli Can')")

    @After fun tearDown() = TestOturum.bitir()

    private inline fun <reified T : Activity> ac(): T = Robolectric.buildActivity(T::class.java, Intent(appContext, T::class.java)).setup().get().also { idle() }
    private fun yazici(): String {
        val ad = BluetoothAdapter.getDefaultAdapter(); shadowOf(ad).setEnabled(true)
        val d = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"); shadowOf(d).setName("ZQ320")
        shadowOf(ad).setBondedDevices(setOf(d)); BluetoothConnection.opened.clear(); return d.address
    }
    private fun qrOku(b: Bitmap): String {
        val p = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, p)))).text
    }

    // 79 + issue 5: invoice receipt laid out from TBLMOBFISDIZAYNI with the company name, logo and ETTN QR from TBLMOBFISRESIM, printed on the Zebra
    @Test fun zebraFisQr() {
        TestOturum.baslat(firma + listOf("INSERT INTO TBLSTOKBELGETIPSB(BELGE_TIPI, BELGE_ADI) VALUES(1, 'Satış Faturası')",
            "INSERT INTO TBLMOBFISDIZAYNI(BELGE_TIPI, GENEL_SIRA, QRY_TEXT, VALUE_STR, VALUE_TEXT) VALUES(1, 1, NULL, 'BASLIK', 'FATURA'), " +
                "(1, 2, 'SELECT VALUE_STR AS UNVAN FROM ATBLPROGPRMS WHERE PARAM = ''FIRMA_TICARI_UNVAN''', 'Firma: ', 'UNVAN'), " +
                "(1, 3, 'SELECT CARI_ADI FROM TBLCARISB WHERE CARI_KODU = ''{CARI_KODU}''', 'Sayın: ', 'CARI_ADI'), (1, 4, NULL, 'Toplam:', '{GENEL_TOPLAM}')",
            "INSERT INTO TBLMOBFISRESIM(BELGE_TIPI, SIRA, VALUE_TEXT) VALUES(1, 1, '$png'), (1, 2, 'ETTN'), (1, 3, '$png')"), listOf("ATBLPROGPRMS", "TBLCARISB"))
        mapOf("FatIrsBelgeNo" to "FATF01MOB0070001", "FatIrsBelgeTipi" to "1", "FatIrsEvrakNo" to "ABC2024000000001", "FatIrsCariKodu" to "120001", "Cari" to "Şükrü Öğüt",
            "FatIrsGenelToplam" to "118", "FatIrsBrutToplam" to "100", "FatIrsKdvTutari" to "18", "FatIrsMobUID" to ettn).forEach { (k, v) -> VeriKaydetString(v, k) }
        val adres = yazici()
        val f = ac<FatIrsBelgeIzle>()
        assertEquals(ettn, qrOku(f.FisResimDongu("ETTN")))
        shadowOf(f).clickMenuItem(R.id.menu_yazdir); idle()
        val onizleme = ShadowDialog.getLatestDialog()
        val metin = onizleme.findViewById<BtEdit>(R.id.edtYazici).text.toString()
        assertTrue(metin, metin.contains("Firma: Obv Gıda AŞ") && metin.contains("Sayın: Şükrü Öğüt") && metin.contains("118,00 TL"))
        onizleme.findViewById<Button>(R.id.BtnYazdir).performClick(); idle()
        ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.lvYaziciListe).performItemClick(null, 0, 0); idle()
        kadar(30) { BluetoothConnection.opened.size == 1 && !BluetoothConnection.opened[0].isConnected }
        val c = BluetoothConnection.opened[0]
        assertEquals(adres, c.macAddress)
        val giden = String(c.sentBytes(), charset("windows-1254"))
        assertTrue(giden, Regex("EG 69 185 10 0 [0-9A-F]{25530}\r\nPRINT").containsMatchIn(giden))
        assertTrue(giden, giden.contains("FIRMA: OBV GIDA AS\r\n") && giden.contains("SAYIN: SUKRU OGUT\r\n"))
    }

    // 81 + 80: collection receipt preview built by YaziciDizayn with the company details; PDF written under /SampleERPPDF, viewed and shared through the FileProvider
    @Test fun makbuzPdfPaylas() {
        TestOturum.baslat(firma + "INSERT INTO TBLKASAHR(BELGE_NO, CMBK_KODU, GIREN_TUTAR, PLASIYER_KODU) VALUES('KS0MOB0070001', 120001, 250.5, 'P1')", listOf("ATBLPROGPRMS", "TBLCARISB"))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val f = ac<PlasiyerTahsilatRaporu>()
        f.Yazdir(View(f), "KS0MOB0070001", "NAKİT"); idle()
        val d = ShadowDialog.getLatestDialog()
        val metin = d.findViewById<BtEdit>(R.id.edtYazici).text.toString()
        assertTrue(metin, metin.startsWith(" -----------KASA TAHSILAT MAKBUZU-----------  \n  Obv Gıda AŞ") && metin.contains("Kızılay Ankara\n  obv.test") &&
            metin.contains("TEL:       3120001122\n") && metin.contains("Belge Numarası : KS0MOB0070001\n") &&
            metin.contains(":            Şükrü Öğüt\n") && metin.contains("Tutar            :             250,50 TL\n") && metin.contains("   Veli Can\n"))
        val klasor = File(Environment.getExternalStorageDirectory(), "SampleERPPDF")
        d.findViewById<Button>(R.id.BtnPDF).performClick(); idle()
        val pdf = klasor.listFiles()!!.single()
        assertTrue(pdf.name, pdf.name.startsWith("KS0MOB0070001_") && pdf.name.endsWith(".pdf") && pdf.readText().startsWith("%PDF-1.4\n%1\n"))
        val gor = shadowOf(f).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, gor.action); assertEquals("application/pdf", gor.type)
        assertEquals("content://com.obvatia.atikerp.my.package.name.provider/external/SampleERPPDF/${pdf.name.replace(" ", "%20")}", gor.data.toString())
        d.findViewById<Button>(R.id.BtnPaylas).performClick(); idle()
        val paylas = shadowOf(f).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, paylas.action)
        val uri = paylas.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(uri.toString(), uri.toString().startsWith("content://com.obvatia.atikerp.my.package.name.provider/external/SampleERPPDF/KS0MOB0070001_"))
        assertTrue(uri.lastPathSegment + klasor.list()!!.toList(), File(klasor, uri.lastPathSegment!!).length() > 0)
    }
}

// Test stand-in for PdfDocument's native PDF writer (Skia, absent under Robolectric's legacy graphics): writes a PDF header and the page count
@Implements(PdfDocument::class)
class PdfYaziciGolge {
    private var sayfa = 0
    @Implementation protected fun nativeCreateDocument(): Long = 1
    @Implementation protected fun nativeFinishPage(belge: Long) { sayfa++ }
    @Implementation protected fun nativeWriteTo(belge: Long, out: java.io.OutputStream, tampon: ByteArray) = out.write("%PDF-1.4\n%$sayfa\n%%EOF\n".toByteArray())
    @Implementation protected fun nativeClose(belge: Long) {}
    companion object { @JvmStatic @Implementation protected fun nativeStartPage(belge: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long = 1 }
}
