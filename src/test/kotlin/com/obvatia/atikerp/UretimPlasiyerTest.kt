/*
 * Robolectric tests for the production, subcontract and field-rep screens, each opened from its
 * menu number. TestOturum.baslat seeds both the device database and the service, which web
 * queries, before each test. The helpers below host MenuAc in a bare activity, drive widgets
 * through focus changes, clicks, synthetic touches and guide picks, and read back list rows and
 * dialog texts. Results are then checked on the service and on the device (yerelSatirlar), and
 * tearDown ends the session after each test so no state carries over.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.obvatia.atikerp.TestOturum.kadar
import com.obvatia.atikerp.TestOturum.web
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Lets TabHost run its own code (the default shadow keeps no tab views)
@Implements(android.widget.TabHost::class) class GercekTabHost : org.robolectric.shadows.ShadowViewGroup()
@Implements(android.widget.TabHost.TabSpec::class) class GercekTabSpec

// Production and field-rep jobs opened from their menu numbers in a seeded logged-in session
@RunWith(RobolectricTestRunner::class)
class UretimPlasiyerTest {
    /**
     * Two reps tied to user numbers 7 and 8, plus two customers. The tests that use this seed
     * expect only P1's rows to show, and P1 is the rep tied to user number 7.
     */
    private val plasiyer = listOf("INSERT INTO TBLPLASIYERSB(PLASIYER_KODU, PLASIYER_ADI, PROGRAM_KULLANICI_NO) VALUES('P1', 'Ayşe', 7), ('P2', 'Can', 8)",
        "INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI) VALUES('C1', 'Ali Gıda'), ('C2', 'Veli Ltd')")

    /**
     * Ends the session after every test, so each test starts from its own baslat seed.
     */
    @After fun tearDown() = TestOturum.bitir()

    /**
     * MenuAc starts its screen from appContext, so the host's shadow records the intent. The test
     * asserts that intent targets c before building that activity from the same intent.
     */
    private fun <T : Activity> menu(no: String, c: Class<T>): T {
        val ana = Robolectric.buildActivity(Activity::class.java).setup().get()
        com.obvatia.bitekmobil.appContext = ana; MenuAc(no)
        val i = shadowOf(ana).nextStartedActivity
        assertEquals(c.name, i.component!!.className)
        // Setup only creates the screen; idle then lets its queued loading finish before the
        // caller's assertions run.
        return Robolectric.buildActivity(c, i).setup().get().also { TestOturum.idle() }
    }
    /**
     * Collects depth-first, in child order, the text of every TextView in the tree, including
     * Buttons and edits. A null view or any other kind of view adds nothing.
     */
    private fun metinler(v: View?): List<String> = when (v) { is TextView -> listOf(v.text.toString()); is ViewGroup -> (0 until v.childCount).flatMap { metinler(v.getChildAt(it)) }; else -> emptyList() }
    /**
     * Joins the latest dialog's texts with "|", giving an empty string when there is no dialog, so
     * contains checks simply fail until a message appears.
     */
    private fun mesaj() = metinler(ShadowDialog.getLatestDialog()?.window?.decorView).joinToString("|")
    /**
     * Builds every row fresh from the adapter (no convertView) and drops blank texts. A row
     * showing "KUMAS", "" and "20" becomes ["KUMAS", "20"], so tests index only the filled labels.
     */
    private fun satirlar(lv: ListView) = (0 until lv.adapter.count).map { metinler(lv.adapter.getView(it, null, lv)).filter { s -> s.isNotBlank() } }
    private fun ed(f: Activity, id: Int) = f.findViewById<com.obvatia.BitekTools.BtEdit>(id)
    /**
     * Sends a down event (action 0) and then an up event (action 1) at (1, 1), a real touch rather
     * than performClick, and then lets the resulting work run.
     */
    private fun tik(v: View) { v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1f, 1f, 0)); v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 1, 1f, 1f, 0)); TestOturum.idle() }
    /**
     * Taps the guide button and builds the Rehber screen from the intent it started. It waits for
     * a ready, non-empty grid and checks the row count unless adet is negative. It then picks the
     * first row, and idle carries the pick back to the screen.
     */
    private fun rehber(f: Activity, id: Int, adet: Int = -1) {
        tik(f.findViewById(id))
        val r = Robolectric.buildActivity(com.obvatia.bitekmobil.Rehber::class.java, shadowOf(f).nextStartedActivity).setup().get()
        kadar { r.grid.gridHazir && r.grid.RecordCount() > 0 }
        if (adet >= 0) assertEquals(adet, r.grid.RecordCount())
        r.Sec(r.grid.getRowByIndex(0)!!); TestOturum.idle()
    }
    /**
     * The yes dialog may appear only after background work, so d() searches the showing dialogs
     * afresh on each check, and the click goes to the last one found.
     */
    private fun evet() {
        fun d() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(com.obvatia.bitekmobil.R.id.btnBtMesEvet) != null }
        kadar { d() != null }; d()!!.findViewById<Button>(com.obvatia.bitekmobil.R.id.btnBtMesEvet).performClick(); TestOturum.idle()
    }
    /**
     * Runs the query on the service, calling Write with each row index before reading it. Each
     * row's named fields are joined with "/", e.g. "62/-1/2/20/5", giving one string per row in
     * query order.
     */
    private fun sutun(sql: String, vararg ad: String) = web(sql).let { q -> (0 until q.RecordCount()).map { q.Write(it); ad.joinToString("/") { a -> q.FieldByName(a).AsString() } } }

    // Work order IE1 for 10 jackets, recipe 2 m fabric + 3 buttons a jacket, mobile column lists of the sent tables
    private val fasonTablolari = listOf("TBLURTFASONSB" to "REC_NO,BELGE_NO,EVRAK_NO,MOB_BELGENO,BELGE_TIPI,CARI_KODU_RECID,MAMUL_KODU_RECID,SUBE_KODU,TARIH,BELGE_ACIKLAMA,ISLEM_TIPI," +
            "BELGE_ACIK,RECETE_KODU_RECID,MAMUL_MALZEME_MIKTAR,MALZEME_DEPO_KODU,MALZEME_GONDERILECEK,TESLIM_TARIH,BIRIM_FIYAT,ISEMRI_NO,ISEMRI_TARIH,ISEMRI_MIKTAR,GELEN_MAMUL_MIKTAR," +
            "KALAN_MALZEME_VARMI,CIKIS_BELGE_NO,MAMUL_DEPO_KODU", "TBLURTFASONHR" to "REC_NO,BELGE_NO,BELGE_TIPI,STOK_KODU_RECID,SUBE_KODU,DEPO_KODU,GC_MIK,STOK_TIPI,BILESEN_TIPI," +
            "RECETE_KODU_RECID,RECETEHR_RECID,GON_MIKTAR,GELEN_MIKTAR,KALAN_MIKTAR", "TBLSTOKHR" to "REC_NO,BELGE_NO,BELGE_TIPI,CARI_KODU_RECID,TARIH,GC_ISLEM,BELGESB_RECNO,STOK_KODU_RECID," +
            "SUBE_KODU,DEPO_KODU,GCMIK,OLCU_BR,ACIKLAMA,OKUTULAN_BARKOD")
    /**
     * Seeds depot 5 as the fason parameter, then the stocks CEKET, KUMAS and DUGME, which the
     * tests address as record numbers 1, 2 and 3 in insert order. It also seeds work order IE1 and
     * the recipe for stock 1. Every column in fasonTablolari gets its position, e.g.
     * ('TBLURTFASONSB', 'REC_NO', 0). Any extra rows in ek come after the base seed.
     */
    private fun fasonBaslat(ek: List<String> = emptyList()) = TestOturum.baslat(listOf("INSERT INTO ATBLPROGPRMS(PROGRAM_KODU, MODUL, PARAM, VALUE_STR, SUBE_KODU) VALUES(1, 'URT', 'URETIM_FASON_DEPO_KODU', '5', 0)",
        "INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI, OLCU_BIRIMI_KODU, ALIS_FIYAT1) VALUES('CEKET', 'Ceket', 'AD', 12.5), ('KUMAS', 'Kumaş', 'MT', 0), ('DUGME', 'Düğme', 'AD', 0)",
        "INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI) VALUES('C1', 'Terzi Ltd')", "INSERT INTO TBLURTISEMRISB(IS_EMRI_NO, TARIH, MAMUL_KODU_RECID, MIKTAR, SUBE_KODU) VALUES('IE1', '2024-05-02', 1, 10, 0)",
        "INSERT INTO TBLURTRECETESB(MAMUL_KODU_RECID) VALUES(1)", "INSERT INTO TBLURTRECETEHR(RECETE_KODU_RECID, STOK_KODU_RECID, MIKTAR, STOK_TIPI) VALUES(1, 2, 2, 1), (1, 3, 3, 1)",
        "INSERT INTO TBLMOBTABLECOLUMN(TABLO_ADI, KOLON_ADI, SIRA) VALUES " + fasonTablolari.joinToString { (t, k) -> k.split(',').withIndex().joinToString { "('$t', '${it.value}', ${it.index})" } }) + ek,
        listOf("TBLSTOKSB", "TBLCARISB", "TBLNUMMAS", "TBLFATBELGENUMSB") + fasonTablolari.map { it.first })
    // "Fiş Tamamla", approved: waits until the document is on the service and gone from the device
    private fun fasonTamamla(f: Fason) {
        // The sum is the string "0" only when no header still flagged MOBIL_FLAG = 1 and no line
        // is left on the device. The service must also hold at least one header that carries a
        // MOB_BELGENO.
        f.findViewById<Button>(R.id.BtnFisTamamla).performClick(); evet()
        kadar(30) { TestOturum.yerelSatirlar("SELECT (SELECT COUNT(*) FROM TBLURTFASONSB WHERE MOBIL_FLAG = 1) + (SELECT COUNT(*) FROM TBLURTFASONHR)")[0][0] == "0" && web("SELECT COUNT(*) AS A FROM TBLURTFASONSB WHERE MOB_BELGENO IS NOT NULL").FieldByName("A").AsInteger() > 0 }
    }

    // Subcontract issue: work order and subcontractor picked, recipe needs listed, document completed and sent online, the header with its dates
    @Test fun fasonCikis() {
        fasonBaslat()
        val f = menu("6181321182061193911", Fason::class.java)
        // The depot comes from the URETIM_FASON_DEPO_KODU parameter seeded as '5'.
        assertEquals(listOf("Fason Çıkış", "5"), listOf(f.title.toString(), ed(f, R.id.DEPO_KODU).BtDataText()))
        rehber(f, R.id.BtnIsEmriNoRehber)
        kadar { ed(f, R.id.STOK_KODU).BtDataText() == "CEKET" }
        // The quantity 10 comes from work order IE1, and the price 12.5 from CEKET's ALIS_FIYAT1.
        assertEquals(10.0, ed(f, R.id.MIKTAR).BtDataText().toDouble(), 0.001); assertEquals(12.5, ed(f, R.id.BIRIMFIYAT).BtDataText().toDouble(), 0.001)
        // Moving focus off CARI_KODU is what makes the screen fill in the customer name.
        ed(f, R.id.CARI_KODU).requestFocus(); ed(f, R.id.CARI_KODU).setText("C1"); ed(f, R.id.BELGE_ACIKLAMA).requestFocus(); TestOturum.idle()
        assertEquals("Terzi Ltd", ed(f, R.id.CARI_ADI).BtDataText())
        // The device document number, checked later against the service header's MOB_BELGENO.
        val belge = ed(f, R.id.BELGE_NO).BtDataText()
        f.findViewById<View>(R.id.BtnBelgeyeGiris).performClick(); TestOturum.idle()
        // One grid row for each recipe line of CEKET: fabric and buttons.
        assertEquals(2, f.findViewById<android.widget.GridView>(R.id.lvFasonKalem).adapter.count)
        com.obvatia.bitekmobil.ExecuteSQL("INSERT INTO TBLSTOKHR(BELGE_NO, BELGE_TIPI, MOBIL_FLAG, AKTAR_KONTROL) VALUES('X', 62, 1, 0)") // fault: sending deleted other documents' unsent lines
        fasonTamamla(f)
        kadar { TestOturum.yerelSatirlar("SELECT COUNT(*) FROM TBLSTOKHR WHERE BELGE_NO <> 'X'")[0][0] == "0" }
        assertEquals(listOf(listOf("X")), TestOturum.yerelSatirlar("SELECT BELGE_NO FROM TBLSTOKHR"))
        // The header must carry today's date in both TARIH and TESLIM_TARIH to be found.
        val sb = sutun("SELECT BELGE_NO, MOB_BELGENO, BELGE_TIPI, ISEMRI_NO, MAMUL_MALZEME_MIKTAR, BIRIM_FIYAT, CARI_KODU_RECID FROM TBLURTFASONSB WHERE TARIH = CURRENT_DATE AND TESLIM_TARIH = CURRENT_DATE", "BELGE_NO", "MOB_BELGENO", "BELGE_TIPI", "ISEMRI_NO")
        // drop(1) removes the service's own number, leaving the mobile number, type 62 and work
        // order IE1.
        assertEquals(listOf(belge, "62", "IE1"), sb.single().split("/").drop(1))
        val yeni = sb.single().substringBefore("/")
        assertTrue(yeni, yeni.startsWith("FSC") && yeni != belge)
        // 10 jackets × 2 m gives 20 of stock 2, and 10 × 3 buttons gives 30 of stock 3.
        assertEquals(listOf("$yeni/2/20", "$yeni/3/30"), sutun("SELECT BELGE_NO, STOK_KODU_RECID, CAST(GON_MIKTAR AS INT) AS M FROM TBLURTFASONHR ORDER BY STOK_KODU_RECID", "BELGE_NO", "STOK_KODU_RECID", "M"))
        // Each material leaves as type 62 (GC_ISLEM -1) and enters as type 63 (GC_ISLEM 1), all in
        // depot 5.
        assertEquals(listOf("62/-1/2/20/5", "62/-1/3/30/5", "63/1/2/20/5", "63/1/3/30/5"), sutun("SELECT BELGE_TIPI, GC_ISLEM, STOK_KODU_RECID, CAST(GCMIK AS INT) AS M, DEPO_KODU FROM TBLSTOKHR " +
            "WHERE BELGE_NO = '$yeni' ORDER BY BELGE_TIPI, STOK_KODU_RECID", "BELGE_TIPI", "GC_ISLEM", "STOK_KODU_RECID", "M", "DEPO_KODU"))
    }

    // Subcontract receipt: the subcontractor's open issue picked, 6 of 10 jackets received; product, used materials and leftovers sent, the header with its date
    @Test fun fasonGiris() {
        // An open type-62 issue of 10 jackets for customer 1, which the receipt guide offers.
        fasonBaslat(listOf("INSERT INTO TBLURTFASONSB(BELGE_NO, BELGE_TIPI, CARI_KODU_RECID, MAMUL_KODU_RECID, MAMUL_MALZEME_MIKTAR, SUBE_KODU) VALUES('FSC007000001', 62, 1, 1, 10, 0)"))
        val f = menu("6181321182061197918", Fason::class.java)
        assertEquals("Fason Giriş", f.title.toString())
        // The customer is entered before the issue guide is opened.
        ed(f, R.id.CARI_KODU).requestFocus(); ed(f, R.id.CARI_KODU).setText("C1"); ed(f, R.id.BELGE_ACIKLAMA).requestFocus(); TestOturum.idle()
        rehber(f, R.id.BtnCikis_BelgeNo)
        kadar { ed(f, R.id.STOK_KODU).BtDataText() == "CEKET" }
        // The received quantity starts at the issued 10. It is parsed through Double because the
        // field may show decimals.
        assertEquals(listOf("FSC007000001", "10"), listOf(ed(f, R.id.CIKIS_BELGENO).BtDataText(), ed(f, R.id.GELEN_MIKTAR).BtDataText().toDouble().toInt().toString()))
        ed(f, R.id.GELEN_MIKTAR).requestFocus(); ed(f, R.id.GELEN_MIKTAR).setText("6"); ed(f, R.id.BELGE_ACIKLAMA).requestFocus(); TestOturum.idle()
        f.findViewById<View>(R.id.BtnBelgeyeGiris).performClick(); TestOturum.idle()
        fasonTamamla(f)
        val yeni = web("SELECT BELGE_NO FROM TBLURTFASONSB WHERE BELGE_TIPI = 64 AND CIKIS_BELGE_NO = 'FSC007000001' AND GELEN_MAMUL_MIKTAR = 6 AND TARIH = CURRENT_DATE").FieldByName("BELGE_NO").AsString()
        assertTrue(yeni, yeni.startsWith("FSG"))
        // The product moves 6 under each of types 62, 63 and 64. The type-67 material lines follow
        // the recipe: 6 × 2 = 12 of stock 2 and 6 × 3 = 18 of stock 3.
        assertEquals(listOf("62/1/6", "63/1/6", "64/1/6", "67/2/12", "67/3/18"), sutun("SELECT BELGE_TIPI, STOK_KODU_RECID, CAST(GCMIK AS INT) AS M FROM TBLSTOKHR WHERE BELGE_NO = '$yeni' " +
            "ORDER BY BELGE_TIPI, STOK_KODU_RECID", "BELGE_TIPI", "STOK_KODU_RECID", "M"))
        // The receipt document carries two type-64 lines on the service.
        assertEquals(2, web("SELECT COUNT(*) AS A FROM TBLURTFASONHR WHERE BELGE_NO = '$yeni' AND BELGE_TIPI = 64").FieldByName("A").AsInteger())
    }

    // Transfer: a header the service refuses stays on the device with its line, none of it sent; a sent header's refused stock line stays
    @Test fun fasonAktarimReddi() {
        fasonBaslat()
        // Only opens a screen, so the session is ready before the transfer is called directly.
        menu("6181321182061193911", Fason::class.java)
        // Header 0001 has quantity 10 and header 0002 a NULL quantity, and both are flagged for
        // transfer.
        com.obvatia.bitekmobil.ExecuteSQL("INSERT INTO TBLURTFASONSB(BELGE_NO, MAMUL_MALZEME_MIKTAR, MOBIL_FLAG, AKTAR_KONTROL) VALUES('24AFSCMOB0070001', 10, 1, 1), ('24AFSCMOB0070002', NULL, 1, 1)")
        com.obvatia.bitekmobil.ExecuteSQL("INSERT INTO TBLSTOKHR(BELGE_NO, BELGE_TIPI, GCMIK, MOBIL_FLAG, AKTAR_KONTROL) VALUES('24AFSCMOB0070001', 62, 20, 1, 1), ('24AFSCMOB0070002', 62, 30, 1, 1)")
        // Header 0001 fails its check (10 < 10 is false). Header 0002 passes, since a CHECK on
        // NULL is not false. Its line of 30 then fails 30 < 25, while 0001's line of 20 would pass
        // but follows its refused header.
        TestOturum.sunucu("ALTER TABLE TBLURTFASONSB ADD CHECK (MAMUL_MALZEME_MIKTAR < 10)", "ALTER TABLE TBLSTOKHR ADD CHECK (GCMIK < 25)")
        com.obvatia.bitekmobil.VeriKaydetBool(false, "AnlıkAktarım"); com.obvatia.atikerp.Libs.FasonOnlineAktarim()
        kadar(30) { com.obvatia.bitekmobil.KayitliVeriBool("AnlıkAktarım") }
        // Left on the device: header 0001 with its line, and the refused line of the sent header
        // 0002.
        assertEquals(listOf("24AFSCMOB0070001", "24AFSCMOB0070001", "24AFSCMOB0070002"), TestOturum.yerelSatirlar("SELECT BELGE_NO FROM TBLURTFASONSB UNION ALL SELECT BELGE_NO FROM TBLSTOKHR").flatten())
        // The service ends with header 0002 only and no stock lines.
        assertEquals(listOf("1/0"), sutun("SELECT (SELECT COUNT(*) FROM TBLURTFASONSB) AS A, (SELECT COUNT(*) FROM TBLSTOKHR) AS B", "A", "B"))
    }

    // Production records: a device-made document not yet marked for transfer, two lines dated as the app writes them (MM.dd.yyyy), is listed and sent; the device copy is cleared
    @Test fun uretimKayitGonder() {
        fasonBaslat()
        // MOBIL_FLAG 1 with AKTAR_KONTROL 0: a device-made document not yet marked for transfer.
        com.obvatia.bitekmobil.ExecuteSQL("INSERT INTO TBLURTFASONSB(BELGE_NO, EVRAK_NO, MOB_BELGENO, BELGE_TIPI, CARI_KODU_RECID, MAMUL_KODU_RECID, SUBE_KODU, MAMUL_MALZEME_MIKTAR, MOBIL_FLAG, AKTAR_KONTROL) " +
            "VALUES('24AFSCMOB0070001', 'MFC0000001', '24AFSCMOB0070001', 62, 1, 1, 0, 10, 1, 0)")
        // The dates are month-first text, as the existing comment above the test describes.
        com.obvatia.bitekmobil.ExecuteSQL("INSERT INTO TBLSTOKHR(BELGE_NO, BELGE_TIPI, STOK_KODU_RECID, GCMIK, GC_ISLEM, TARIH, OKUTULAN_BARKOD, SUBE_KODU, MOBIL_FLAG, AKTAR_KONTROL) " +
            "VALUES('24AFSCMOB0070001', 62, 2, 20, '-1', '12.17.2026', 'KUMAS', 0, 1, 0), ('24AFSCMOB0070001', 62, 3, 30, '-1', '12.17.2026', 'DUGME', 0, 1, 0)")
        val f = menu("7261261836363128", UretimKayit::class.java)
        val s = satirlar(f.findViewById(R.id.lvUretimKayit))
        assertTrue(s.toString(), s.size == 2 && s[0].contains("KUMAS") && s[1].contains("DUGME"))
        f.findViewById<Button>(R.id.btnGonder).performClick()
        // The list empties once the send has finished.
        kadar(30) { f.findViewById<ListView>(R.id.lvUretimKayit).adapter.count == 0 }
        assertEquals(listOf("24AFSCMOB0070001/62"), sutun("SELECT MOB_BELGENO, BELGE_TIPI FROM TBLURTFASONSB", "MOB_BELGENO", "BELGE_TIPI"))
        // Style 23 returns yyyy-mm-dd, so this checks that month and day were read in the right
        // order.
        assertEquals(listOf("2/20/KUMAS/2026-12-17", "3/30/DUGME/2026-12-17"), sutun("SELECT STOK_KODU_RECID, CAST(GCMIK AS INT) AS M, OKUTULAN_BARKOD, " +
            "CONVERT(VARCHAR(10), TARIH, 23) AS T FROM TBLSTOKHR WHERE BELGE_TIPI = 62 ORDER BY STOK_KODU_RECID", "STOK_KODU_RECID", "M", "OKUTULAN_BARKOD", "T"))
        assertEquals("0", TestOturum.yerelSatirlar("SELECT COUNT(*) FROM TBLSTOKHR")[0][0])
    }

    // Barcode production receipt: an issue document is picked (no new one), lines are type 61 and may not pass the issued quantity
    @Test fun barkodluUretimGiris() {
        // Stocks UN and EKMEK are records 1 and 2. User 7's production document has issued 10 of
        // stock 1 as type 60.
        TestOturum.baslat(listOf("INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI) VALUES('UN', 'Un'), ('EKMEK', 'Ekmek')", "INSERT INTO TBLURTURETIMSONUSB(BELGE_NO, ACIKLAMA, REC_USERID) VALUES('US0MOB0070001', 'Sabah', 7)",
            "INSERT INTO TBLSTOKHR(BELGE_NO, BELGE_TIPI, STOK_KODU_RECID, GCMIK, GC_ISLEM) VALUES('US0MOB0070001', 60, 1, 10, '-1')"), listOf("TBLSTOKSB", "TBLSTOKBARSB", "TBLNUMMAS"))
        val f = menu("7261261836363327", BarkodluUretim::class.java)
        // The receipt screen offers no new-document button, so a document must be picked.
        assertEquals(listOf("Üretime Giriş Kaydı", View.GONE), listOf(f.title.toString(), f.findViewById<View>(R.id.BtnYeniBelge).visibility))
        rehber(f, R.id.BtnBelgeNo)
        kadar { ed(f, R.id.BELGE_NO).BtDataText() == "US0MOB0070001" }
        kadar { f.belgeActim && f.findViewById<com.obvatia.BitekTools.BitekBt>(R.id.BtnStokKodu).btSQL.endsWith("NOT IN (1)") } // the stock guide offers only stocks not on the issue
        // Types the code, moves focus to the quantity, sets it, and touches the add button.
        fun ekle(kod: String, m: String) { ed(f, R.id.STOK_KODU).requestFocus(); ed(f, R.id.STOK_KODU).setText(kod); ed(f, R.id.GCMIK).requestFocus(); ed(f, R.id.GCMIK).SetText(m); TestOturum.idle(); tik(f.findViewById(R.id.BtnGcmikEkle)) }
        ekle("EKMEK", "7")
        kadar { (f.findViewById<ListView>(R.id.lvUretimKalem).adapter?.count ?: 0) == 1 }
        // The receipt line is written on the service as type 61 with GC_ISLEM 1.
        assertEquals(listOf("61/2/7/1"), sutun("SELECT BELGE_TIPI, STOK_KODU_RECID, CAST(GCMIK AS INT) AS M, GC_ISLEM FROM TBLSTOKHR WHERE BELGE_NO = 'US0MOB0070001' AND BELGE_TIPI = 61", "BELGE_TIPI", "STOK_KODU_RECID", "M", "GC_ISLEM"))
        // 7 + 4 = 11 exceeds the 10 issued, so the screen must refuse the line.
        ekle("EKMEK", "4")
        kadar { mesaj().contains("Üretime Giren Ürün Miktarını Aştınız") }
        // The refused 4 was not written, so the total stays 7.
        assertEquals(listOf("7"), sutun("SELECT CAST(SUM(GCMIK) AS INT) AS M FROM TBLSTOKHR WHERE BELGE_TIPI = 61", "M"))
    }

    // Daily summary lists today's totals per movement type of the user's reps from PrgProc_MobPlasiyerGunRaporu
    @Test fun gunlukOzet() {
        // Today P1 has sales of 100 and 50 and a collection of 30. P2's 70 and P1's entry dated a
        // day earlier must not count.
        TestOturum.baslat(plasiyer + listOf("INSERT INTO TBLCARIISLEM(ISLEM_ADI, ISLEM_BELGE_TIPI) VALUES('Satış Faturası', 1), ('Tahsilat', 2)",
            "INSERT INTO TBLCARIHR(CARI_KODU_RECID, TARIH, BORC, ALACAK, BELGE_TIPI, PLASIYER_KODU, SUBE_KODU) VALUES(1, CURRENT_TIMESTAMP, 100, 0, 1, 'P1', 0), " +
                "(2, CURRENT_TIMESTAMP, 50, 0, 1, 'P1', 0), (1, CURRENT_TIMESTAMP, 0, 30, 2, 'P1', 0), (1, CURRENT_TIMESTAMP, 70, 0, 1, 'P2', 0), (1, DATEADD(DAY, -1, CURRENT_TIMESTAMP), 9, 0, 1, 'P1', 0)"))
        val f = menu("7261261836363127", PlasiyerBakiyeRaporu::class.java)
        val s = satirlar(f.findViewById(R.id.lvPlasiyerGunlukSatislar2))
        assertEquals(s.toString(), 2, s.size)
        // 100 + 50 = 150 for sales. startsWith allows for any decimal formatting.
        assertTrue(s.toString(), s[0].contains("Satış Faturası") && s[0].any { it.startsWith("150") } && s[1].contains("Tahsilat") && s[1].any { it.startsWith("30") })
        // a daily-sales row is titled by its own entry
        val g = com.obvatia.atikerp.adapters.PlasiyerGunlukSatisAdapter(f, arrayListOf(com.obvatia.atikerp.adapters.GunlukSatisBilgileri("Tahsilat", "30")))
        // The adapter is called with no parent view.
        assertEquals("Tahsilat", g.getView(0, null, null).findViewById<TextView>(R.id.tvBaslik).text.toString())
    }

    // A survey with a blank answer is refused and nothing is written; answered in full it is saved and shown completed
    @Config(shadows = [GercekTabHost::class, GercekTabSpec::class]) @Test fun denetimBosCevapReddi() {
        // Question 1 is type '1' with free text; question 2 is type '4' with choices separated by
        // ';'. Of the two assignments, only P1's belongs to this user.
        TestOturum.baslat(plasiyer + listOf("INSERT INTO ZZ_TBLANKETSB(ANKET_KODU, ANKET_ADI) VALUES('A1', 'Mağaza Denetimi')",
            "INSERT INTO ZZ_TBLANKETSORUHR(ANKET_KODU_RECID, SIRA, SORU_ACIKLAMA, CEVAP_TIPI, CEVAP_SECENEK) VALUES(1, 1, 'Raf düzeni?', '1', NULL), (1, 2, 'Stok durumu?', '4', 'Yeterli;Az')",
            "INSERT INTO ZZ_TBLANKETATAMA(ANKET_KODU_RECID, CARI_KODU_RECID, PLASIYER_KODU, ACIKLAMA, TARIH, ONAY) VALUES(1, 1, 'P1', 'Mayıs', '2024-05-01', '0'), (1, 2, 'P2', '', '2024-05-01', '0')"))
        val f = menu("7261261836363034", PlasiyerDenetim::class.java)
        val liste = f.findViewById<ListView>(R.id.lvCariHareket)
        kadar { liste.adapter != null }
        // Only P1's assignment is listed.
        assertEquals(1, liste.adapter.count)
        assertTrue(metinler(liste.adapter.getView(0, null, liste)).toString(), metinler(liste.adapter.getView(0, null, liste)).containsAll(listOf("Mağaza Denetimi", "Ali Gıda")))
        // Tapping the assignment loads its questions.
        liste.performItemClick(null, 0, 0); TestOturum.idle()
        val sorular = f.findViewById<ListView>(R.id.lvSorular)
        kadar { sorular.adapter != null }
        assertEquals(2, sorular.adapter.count)
        // Sets the answer on a row view freshly built by the adapter.
        fun cevapla(i: Int, s: String) = sorular.adapter.getView(i, null, sorular).findViewById<TextView>(R.id.btEditCevap).setText(s)
        cevapla(0, "Düzenli")
        f.findViewById<Button>(R.id.btnKaydet).performClick()
        kadar { mesaj().contains("Cevaplanmamış Sorular") }
        // Accepts the blank question's number, 2, in either of two message layouts.
        assertTrue(mesaj(), mesaj().trimEnd('|').endsWith("Boş Bırakılmış Sorular\n2") || mesaj().contains("Sorular\n2"))
        // The refused save wrote no answers to the service.
        assertEquals(0, web("SELECT COUNT(*) AS ADET FROM ZZ_TBLANKETCEVAPHR").FieldByName("ADET").AsInteger())
        val secenekler = sorular.adapter.getView(1, null, sorular).findViewById<ViewGroup>(com.obvatia.bitekmobil.R.id.llBtListBox)   // the list question: a choice ticked
        (0 until secenekler.childCount).map { secenekler.getChildAt(it) as com.obvatia.BitekTools.BtCheck }.first { it.btCaptionChecked == "Yeterli" }.performClick()
        f.findViewById<Button>(R.id.btnKaydet).performClick()
        // The second save writes one answer row per question.
        kadar { web("SELECT COUNT(*) AS ADET FROM ZZ_TBLANKETCEVAPHR").FieldByName("ADET").AsInteger() == 2 }
        val q = web("SELECT R.SORU_CEVAP, A.ONAY FROM ZZ_TBLANKETCEVAPHR R JOIN ZZ_TBLANKETATAMA A ON A.REC_NO = R.ATAMA_KODU_RECID ORDER BY R.SORU_KODU_RECID")
        // Answers are ordered by question. Saving leaves the assignment's ONAY at '0'.
        assertEquals(listOf("Düzenli", "0"), listOf(q.FieldByName("SORU_CEVAP").AsString(), q.FieldByName("ONAY").AsString()))
        q.Write(1); assertEquals("Yeterli", q.FieldByName("SORU_CEVAP").AsString())
        f.findViewById<Button>(R.id.btnTamamlanmis).performClick()
        // The completed list shows the one assignment and keeps the list visible.
        kadar { liste.adapter.count == 1 && f.findViewById<View>(R.id.lvCariHareket).visibility == View.VISIBLE }
    }

    // A production document picked from its guide shows issue, receipt and the balance; "Fire Aktar" posts the balance as scrap
    @Test fun uretimRaporuVeFire() {
        // Documents belong to users 7 and 8. The first issued 10 of UN (type 60) and received 7.5
        // of EKMEK (type 61).
        TestOturum.baslat(listOf("INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI) VALUES('UN', 'Un'), ('EKMEK', 'Ekmek')",
            "INSERT INTO TBLURTURETIMSONUSB(BELGE_NO, ACIKLAMA, REC_USERID) VALUES('US0MOB0070001', 'Sabah', 7), ('US0MOB0080001', '', 8)",
            "INSERT INTO TBLSTOKHR(BELGE_NO, BELGE_TIPI, STOK_KODU_RECID, GCMIK, GC_ISLEM) VALUES('US0MOB0070001', 60, 1, 10, '-1'), ('US0MOB0070001', 61, 2, 7.5, '1')"))
        val f = menu("7261261836363328", BarkodluUretimRapor::class.java)
        // The guide must offer exactly one document, user 7's.
        rehber(f, R.id.BtnBelgeNo, 1)
        val lv = f.findViewById<ListView>(R.id.lvBarkodluUretimRapor)
        // Three rows: issue, receipt and balance.
        kadar { (lv.adapter?.count ?: 0) == 3 }
        assertEquals("US0MOB0070001", f.findViewById<com.obvatia.BitekTools.BtEdit>(R.id.BELGE_NO).BtDataText())
        val s = satirlar(lv)
        // The balance is 10 − 7.5 = 2.5, accepted with a comma or a dot as the decimal separator.
        assertTrue(s.toString(), s[0].containsAll(listOf("Çıkış", "Un")) && s[1].containsAll(listOf("Giriş", "Ekmek")) && s[2].contains("Kalan") && s[2].any { it.startsWith("2,5") || it.startsWith("2.5") })
        val fire = f.findViewById<Button>(R.id.btnFireAktar)
        assertEquals(View.VISIBLE, fire.visibility)
        fire.performClick()
        // Scrap goes in as one line with STOK_KODU_RECID -1. The list then gains a fourth row and
        // the button hides.
        kadar { web("SELECT COUNT(*) AS ADET FROM TBLSTOKHR WHERE STOK_KODU_RECID = -1").FieldByName("ADET").AsInteger() == 1 && lv.adapter.count == 4 && fire.visibility == View.GONE }
        // The scrap line is type 61 on the same document and carries the 2.5 balance.
        assertEquals(2.5, web("SELECT GCMIK FROM TBLSTOKHR WHERE STOK_KODU_RECID = -1 AND BELGE_TIPI = 61 AND BELGE_NO = 'US0MOB0070001'").FieldByName("GCMIK").AsFloat(), 0.001)
    }

    // Today's documents of the user's reps from zz_PrgProc_MobGunlukEirsaliye; a tap opens FatIrsBelgeIzle for that document with delete allowed
    @Test fun gunlukSatislar() {
        // Today P1 issued B1 and B2 and P2 issued B3; B4 is P1's, dated a day earlier. Only B1 and
        // B2 should be listed.
        TestOturum.baslat(plasiyer + listOf("INSERT INTO TBLSTOKBELGETIPSB(BELGE_TIPI, BELGE_ADI) VALUES(1, 'Satış Faturası')",
            "INSERT INTO TBLFATSB(BELGE_NO, EVRAK_NO, BELGE_TIPI, CARI_KODU_RECID, BELGE_PLASIYER_KODU, TARIH, GENEL_TOPLAM, TOP_KALEM) VALUES" +
                "('B1', 'E1', 1, 1, 'P1', CURRENT_TIMESTAMP, 118, 2), ('B2', 'E2', 1, 2, 'P1', CURRENT_TIMESTAMP, 50, 1), ('B3', 'E3', 1, 1, 'P2', CURRENT_TIMESTAMP, 9, 1), " +
                "('B4', 'E4', 1, 1, 'P1', DATEADD(DAY, -1, CURRENT_TIMESTAMP), 9, 1)"))
        val f = menu("7261261836363136", PlasiyerSatisRaporu::class.java)
        val lv = f.findViewById<ListView>(R.id.lvBelgeler)
        kadar { lv.adapter != null }
        val s = satirlar(lv)
        assertEquals(s.toString(), 2, s.size)
        assertTrue(s.toString(), s[0].containsAll(listOf("Ali Gıda", "C1", "Satış Faturası")) && s[1].contains("Veli Ltd"))
        // Row 1 is B2, for customer C2.
        lv.performItemClick(null, 1, 1)
        kadar { shadowOf(f).peekNextStartedActivity() != null }
        val i = shadowOf(f).nextStartedActivity
        assertEquals(FatIrsBelgeIzle::class.java.name, i.component!!.className)
        // The screen hands the document over through stored values; "E" is the value stored under
        // IptalEtme.
        assertEquals(listOf("B2", "E2", "E"), listOf("FatIrsBelgeNo", "FatIrsEvrakNo", "IptalEtme").map { com.obvatia.bitekmobil.KayitliVeriString(it) })
        val b = Robolectric.buildActivity(FatIrsBelgeIzle::class.java, i).setup().get() // the service stamps REC_DATE on insert: the document opens with its time
        kadar { shadowOf(b).optionsMenu != null } // the menu shows once the document has loaded off the UI thread
        // The time should begin with hh:mm:ss.
        assertTrue(b.saat, b.saat.matches(Regex("\\d{2}:\\d{2}:\\d{2}.*")))
    }

    // Barcode production issue: the first line opens a US0 document, lines are written on the service and listed; an unknown barcode is refused
    @Test fun barkodluUretimCikis() {
        // UN and SEKER are records 1 and 2.
        TestOturum.baslat(listOf("INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI) VALUES('UN', 'Un'), ('SEKER', 'Şeker')"), listOf("TBLSTOKSB", "TBLSTOKBARSB", "TBLNUMMAS"))
        val f = menu("7261261836363336", BarkodluUretim::class.java)
        assertEquals("Üretime Çıkış Kaydı", f.title.toString())
        val kod = f.findViewById<com.obvatia.BitekTools.BtEdit>(R.id.STOK_KODU); val mik = f.findViewById<com.obvatia.BitekTools.BtEdit>(R.id.GCMIK)
        val ekle = f.findViewById<com.obvatia.BitekTools.BitekBt>(R.id.BtnGcmikEkle); val lv = f.findViewById<ListView>(R.id.lvUretimKalem)
        for ((n, km) in listOf("UN" to "4", "SEKER" to "2").withIndex()) {
            kod.requestFocus(); kod.setText(km.first); mik.requestFocus(); mik.SetText(km.second); TestOturum.idle()
            tik(ekle)
            // Each add must show one more list row before the next line is entered.
            kadar { (lv.adapter?.count ?: 0) == n + 1 }
        }
        val belge = f.findViewById<com.obvatia.BitekTools.BtEdit>(R.id.BELGE_NO).BtDataText()
        assertTrue(belge, belge.startsWith("US0"))
        val q = web("SELECT S.STOK_KODU, H.GCMIK FROM TBLSTOKHR H JOIN TBLSTOKSB S ON S.REC_NO = H.STOK_KODU_RECID WHERE H.BELGE_TIPI = 60 AND H.BELGE_NO = '$belge' ORDER BY H.REC_NO")
        // The service lines are type 60, in REC_NO order, so they follow the entry order.
        assertEquals(listOf("UN", "4", "SEKER", "2"), (0 until q.RecordCount()).flatMap { q.Write(it); listOf(q.FieldByName("STOK_KODU").AsString(), q.FieldByName("GCMIK").AsInteger().toString()) })
        // The first line opened the header under user 7.
        assertEquals(1, web("SELECT COUNT(*) AS ADET FROM TBLURTURETIMSONUSB WHERE BELGE_NO = '$belge' AND REC_USERID = 7").FieldByName("ADET").AsInteger())
        // An Enter key-up on the code field submits this barcode, which no seeded stock has.
        kod.requestFocus(); kod.setText("8690009999999"); kod.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER)); TestOturum.idle()
        assertTrue(mesaj(), mesaj().contains("Barkod Kodu Bulunamadı") && mesaj().contains("8690009999999"))
        // The refused barcode added no line.
        assertEquals(2, web("SELECT COUNT(*) AS ADET FROM TBLSTOKHR").FieldByName("ADET").AsInteger())
    }
}
