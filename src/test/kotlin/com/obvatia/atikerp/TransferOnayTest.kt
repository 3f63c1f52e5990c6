/*
 * Exercises the depot transfer screens under Robolectric, with the real tab host shadows
 * registered through @Config. DepoTransferOnay approves incoming transfers on the service,
 * HizliDepoTransfer builds a new type 90 transfer locally and sends it, and TransferOnay approves
 * or takes back an approval in the local database. Each test seeds branches, depots, a customer
 * and stocks, plus transfer headers (TBLFATSB) and lines (TBLSTOKHR), on the loopback service via
 * TestOturum.baslat, copying locally the tables a screen reads. Dialog helpers pick the newest
 * showing dialog that holds a given view id, rather than simply the latest dialog, and wait for it
 * to appear.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.app.Dialog
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.atikerp.TestOturum.idle
import com.obvatia.atikerp.TestOturum.kadar
import com.obvatia.atikerp.TestOturum.web
import com.obvatia.atikerp.TestOturum.yerelSatirlar
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

// Transfer approval and quick transfer jobs from a seeded logged-in session
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GercekTabHost::class, GercekTabSpec::class])
class TransferOnayTest {
    /**
     * Branch 0 holds depots 1 and 2, branch 1 holds depot 3; C1 and the stocks get ids 1 and 1 to
     * 3 in insert order, which the transfer rows and checks use. In gelenler the type 90 rows sit
     * in giving depot 3 and the type 91 rows in the receiving depot, with GCMIK 0 against
     * TESLIM_MIKTAR; kolonlar numbers each column from 0.
     */
    private val temel = listOf(
        "INSERT INTO TBLSUBELER(SUBE_KODU, SUBE_ADI) VALUES(0, 'Merkez'), (1, 'Ankara')",
        "INSERT INTO TBLSTOKDEPOSB(DEPO_KODU, DEPO_ADI, SUBE_KODU) VALUES(1, 'Ana Depo', 0), (2, 'Araç 34', 0), (3, 'Ankara Depo', 1)",
        "INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI) VALUES('C1', 'Ali Gıda')",
        "INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI, OLCU_BIRIMI_KODU) VALUES('ELMA', 'Elma Kg', 'KG'), ('ARMUT', 'Armut', 'AD'), ('AYVA', 'Ayva', 'AD')")
    /** Incoming transfers to depot 1: DT1 pending (lines 4 ELMA, 3 ARMUT delivered), DT2 pending to depot 2, DT3 approved. */
    private val gelenler = listOf(
        "INSERT INTO TBLFATSB(BELGE_NO, BELGE_TIPI, CARI_KODU_RECID, TARIH, VEREN_SUBE, VEREN_DEPO, ALAN_SUBE, ALAN_DEPO, BELGE_DURUM, TOP_KALEM, TOP_GCMIK) VALUES" +
            "('DT1', 90, 1, '2024-05-02', 1, 3, 0, 1, 'H', 2, 7), ('DT2', 90, 1, '2024-05-03', 1, 3, 0, 2, 'H', 1, 1), ('DT3', 90, 1, '2024-05-01', 1, 3, 0, 1, 'T', 1, 1)",
        "INSERT INTO TBLSTOKHR(BELGE_NO, BELGE_TIPI, BELGESB_RECNO, STOK_KODU_RECID, GCMIK, TESLIM_MIKTAR, DEPO_KODU) VALUES" +
            "('DT1', 90, 1, 1, 4, 4, 3), ('DT1', 90, 1, 2, 3, 3, 3), ('DT1', 91, 1, 1, 0, 4, 1), ('DT1', 91, 1, 2, 0, 3, 1), ('DT2', 91, 2, 1, 0, 1, 2)")

    /** The columns the mobile copies of the document tables hold (TBLMOBTABLECOLUMN), as the sync sets them up. */
    private val kolonlar = "INSERT INTO TBLMOBTABLECOLUMN(TABLO_ADI, KOLON_ADI, SIRA) VALUES " + listOf(
        "TBLFATSB" to "REC_NO BELGE_NO BELGE_TIPI EVRAK_NO CARI_KODU_RECID TARIH BELGE_ACIKLAMA BELGE_DURUM VEREN_SUBE ALAN_SUBE VEREN_DEPO ALAN_DEPO BELGE_PLASIYER_KODU SUBE_KODU GENEL_TOPLAM",
        "TBLSTOKHR" to "REC_NO BELGE_NO BELGE_TIPI BELGESB_RECNO BELGE_LIST_NO STOK_KODU_RECID CARI_KODU_RECID SUBE_KODU DEPO_KODU ALAN_DEPO VEREN_DEPO TARIH KAYIT_ACIKLAMA GCMIK TESLIM_MIKTAR GC_ISLEM PLASIYER_KODU STOK_BF STOK_NF"
    ).joinToString { (t, k) -> k.split(' ').withIndex().joinToString { "('$t', '${it.value}', ${it.index})" } }

    /**
     * Stops the loopback service after each test.
     */
    @After fun tearDown() = TestOturum.bitir()

    private fun metinler(v: View?): List<String> = when (v) { is TextView -> listOf(v.text.toString()); is ViewGroup -> (0 until v.childCount).flatMap { metinler(v.getChildAt(it)) }; else -> emptyList() }
    /**
     * Only dialogs still showing count, and the last one holding the id wins; null if none.
     */
    private fun dlg(id: Int): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }
    /**
     * Fails through the kadar timeout if no such dialog shows within 15 seconds.
     */
    private fun bekleDlg(id: Int): Dialog { kadar { dlg(id) != null }; return dlg(id)!! }
    /**
     * Waits for the yes button itself, so it works even when the confirmation opens a little
     * later.
     */
    private fun evet() { bekleDlg(com.obvatia.bitekmobil.R.id.btnBtMesEvet).findViewById<Button>(com.obvatia.bitekmobil.R.id.btnBtMesEvet).performClick(); idle() }
    /**
     * BitekBt buttons are worked with a touch down and up pair, then the looper is idled.
     */
    private fun dokun(v: View) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0)); idle()
    }
    /**
     * Each row is rendered fresh with no recycled view and turned into its texts, hidden views
     * included.
     */
    private fun satirlar(lv: ListView) = (0 until lv.adapter.count).map { metinler(lv.adapter.getView(it, null, lv)) }
    /**
     * Reads the named columns from the row the query stands on after Open, with no row move, so it
     * suits one-row queries.
     */
    private fun tek(sql: String, vararg k: String) = web(sql).let { q -> k.map { q.FieldByName(it).AsString() } }

    // Incoming transfers of the picked depot listed from the replacement; one opened, its lines approved; the approval stands on the server
    @Test fun gelenTransferOnay() {
        // No tables are copied locally for this screen; everything is seeded on the service.
        TestOturum.baslat(temel + gelenler)
        val ana = Robolectric.buildActivity(Activity::class.java).setup().get()
        // MenuAc starts the approval screen from a bare activity, whose shadow records the intent.
        com.obvatia.bitekmobil.appContext = ana; MenuAc("6181320181141965181514125")
        val f = Robolectric.buildActivity(DepoTransferOnay::class.java, shadowOf(ana).nextStartedActivity).setup().get().also { idle() }
        // Depot 1 (Ana Depo) is picked as the receiving depot.
        f.findViewById<BtComboBox>(R.id.ALAN_DEPO).SetSelection("1")
        // The giving list offers an empty entry and only Araç 34.
        assertEquals(listOf("", "Araç 34"), f.findViewById<BtComboBox>(R.id.VEREN_DEPO).Items())
        // The report button is found by its label text.
        metinButon(f.window.decorView, f.getString(R.string.Rapor))!!.performClick(); idle()
        val lv = f.findViewById<ListView>(R.id.lvDatOnayKalem)
        val s = satirlar(lv)
        // Only DT1 is listed: DT2 goes to depot 2 and DT3 is already approved (T).
        assertEquals(s.toString(), 1, s.size)
        // The row shows the date reformatted from 2024-05-02 and both branches and depots by name.
        assertTrue(s.toString(), s[0].containsAll(listOf("02.05.2024", "Merkez", "Ana Depo", "Ankara", "Ankara Depo")))
        lv.performItemClick(null, 0, 0); idle()
        // Opening the row shows the line dialog, waited for by its approve button.
        val d = bekleDlg(R.id.btnDatKalemOnay)
        val k = satirlar(d.findViewById(R.id.lvDatOnayKalem))
        assertEquals(k.toString(), 2, k.size)
        // The lines come from DT1's type 90 rows, ELMA then ARMUT.
        assertTrue(k.toString(), k[0].containsAll(listOf("ELMA", "Elma Kg")) && k[1].containsAll(listOf("ARMUT", "Armut")))
        d.findViewById<Button>(R.id.btnDatKalemOnay).performClick(); idle()
        // The approve needs a yes.
        evet()
        // Waits for DT1's header to turn T on the service.
        kadar { tek("SELECT BELGE_DURUM FROM TBLFATSB WHERE BELGE_NO = 'DT1'", "BELGE_DURUM") == listOf("T") }
        // The approver is recorded as user 7; DT2 and DT3 keep their states.
        assertEquals(listOf("7", "H", "T"), tek("SELECT (SELECT DAT_ONAY_KULNO FROM TBLFATSB WHERE BELGE_NO = 'DT1') AS K, (SELECT BELGE_DURUM FROM TBLFATSB WHERE BELGE_NO = 'DT2') AS D2, " +
            "(SELECT BELGE_DURUM FROM TBLFATSB WHERE BELGE_NO = 'DT3') AS D3", "K", "D2", "D3"))
        // DT1's type 91 lines now carry the delivered 4 and 3 instead of 0.
        kadar { web("SELECT GCMIK FROM TBLSTOKHR WHERE BELGE_NO = 'DT1' AND BELGE_TIPI = 91 ORDER BY STOK_KODU_RECID").let { q -> (0 until q.RecordCount()).map { q.Write(it); q.FieldByName("GCMIK").AsInteger() } } == listOf(4, 3) }
        // a non-super user with one allowed depot '(1)': the screen opens and offers that depot
        TestOturum.sunucu("INSERT INTO TBLMOBKULYETKI(KULLANICI_NO, PARAM, SUBE_KODU, VALUE_STR) VALUES(7, 'ACIK_DEPOLAR', 0, '(1)')")
        // With USUPER_USER off, the ACIK_DEPOLAR row for user 7 limits the depots; the same bare
        // activity starts the screen again.
        com.obvatia.bitekmobil.appInfo.userSettings.USUPER_USER = false; MenuAc("6181320181141965181514125")
        val g = Robolectric.buildActivity(DepoTransferOnay::class.java, shadowOf(ana).nextStartedActivity).setup().get().also { idle() }
        // Only depot 1 is offered.
        assertEquals(listOf("Ana Depo"), g.findViewById<BtComboBox>(R.id.ALAN_DEPO).Items())
    }

    /**
     * Depth-first search for the first Button whose text equals metin; the sequence stops at the
     * first match and gives null if none.
     */
    private fun metinButon(v: View, metin: String): Button? = when (v) {
        is Button -> v.takeIf { it.text.toString() == metin }
        is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { metinButon(v.getChildAt(it), metin) }.firstOrNull()
        else -> null }

    // A type 90 transfer between depots with a customer, a rep and two lines, sent through belgeAktar: header and lines on the replacement;
    // a stock with no balance in the giving depot is not offered (EKSI_BAKIYEDEISLEM = I; the quantity itself is not checked against the balance)
    @Test fun hizliDepoTransfer() {
        TestOturum.baslat(temel + listOf(
            "INSERT INTO TBLMOBKULYETKI(KULLANICI_NO, PARAM, SUBE_KODU, VALUE_STR) VALUES(7, 'ACIK_DEPOLAR', 0, '(1)')",
            "INSERT INTO TBLSTBAKIYE(STOK_KODU_RECID, DEPO_KODU, GIRIS_MIKTARI, CIKIS_MIKTARI) VALUES(1, 1, 20, 0), (2, 1, 8, 0), (3, 1, 2, 2)",
            "INSERT INTO TBLPLASIYERSB(PLASIYER_KODU, PLASIYER_ADI, PROGRAM_KULLANICI_NO) VALUES('P1', 'Ayşe', 7)",
            "INSERT INTO ATBLPROGPRMS(PROGRAM_KODU, MODUL, PARAM, VALUE_STR, SUBE_KODU) VALUES(1, 'FAT90', 'EKSI_BAKIYEDEISLEM', 'I', 0), (1, 'GENEL', 'PLASIYER_UYGULAMASI', 'E', 0)", kolonlar),
            listOf("TBLSTOKSB", "TBLSTOKBARSB", "TBLSTOKDEPOSB", "TBLMOBKULYETKI", "TBLSTOKGRUP", "ATBLPROGPRMS", "TBLSUBELER", "TBLCARISB", "TBLCARITIP", "TBLPLASIYERSB",
                "TBLFATSB", "TBLSTOKHR", "TBLNUMMAS"))
        // Built directly, with no menu intent.
        val f = Robolectric.buildActivity(HizliDepoTransfer::class.java).setup().get()
        val alan = f.findViewById<BtComboBox>(R.id.ALAN_DEPO); val veren = f.findViewById<BtComboBox>(R.id.VEREN_DEPO)
        // Waits for three receiving depots, giving depot 1, and no live thread running
        // HizliDepoTransfer code, so background loading has ended.
        kadar { alan.Items().size == 3 && veren.BtExDataText() == "1" && Thread.getAllStackTraces().none { (t, st) -> t.isAlive && st.any { it.className.startsWith(HizliDepoTransfer::class.java.name) } } }
        // The rep fields are filled from the rep tied to the user.
        assertEquals(listOf("P1", "Ayşe"), listOf(R.id.PLASIYER_KODU, R.id.PLASIYER_ADI).map { f.findViewById<BtEdit>(it).BtDataText() })
        // Receiving depot set to Araç 34, depot 2.
        alan.SetSelection("Araç 34")
        f.findViewById<BtEdit>(R.id.CARI_KODU).setText("C1"); idle()
        // Typing the customer code fills its name.
        assertEquals("Ali Gıda", f.findViewById<BtEdit>(R.id.CARI_ADI).BtDataText())
        f.findViewById<Button>(R.id.btnFaturaKayit).performClick(); idle()
        val no = f.findViewById<BtEdit>(R.id.BELGE_NO).BtDataText()
        // The saved header holds type 90, giving 1, receiving 2, rep P1 and customer id 1.
        assertEquals(listOf(listOf("90", "1", "2", "P1", "1")), yerelSatirlar("SELECT CAST(BELGE_TIPI AS INT), CAST(VEREN_DEPO AS INT), CAST(ALAN_DEPO AS INT), BELGE_PLASIYER_KODU, CAST(CARI_KODU_RECID AS INT) FROM TBLFATSB WHERE BELGE_NO = '$no'"))
        val grd = f.findViewById<GridView>(R.id.GrdStoklar)
        // Tapping the first item leaves the group view, which onGrup turning false shows.
        grd.performItemClick(null, 0, 0); idle()
        // AYVA is left out because its balance is 0, so only two stocks show.
        kadar { !f.onGrup && grd.adapter?.count == 2 }
        // fiyat carries the depot 1 balances, 20 and 8.
        assertEquals(listOf("ELMA" to 20.0, "ARMUT" to 8.0), f.stokListe.map { it.stokKodu to it.fiyat })
        for ((i, m) in listOf("5", "3").withIndex()) {
            // Tapping a stock's image opens its quantity dialog; ELMA gets 5 and ARMUT 3.
            grd.adapter.getView(i, null, grd).findViewById<View>(R.id.ivStok).performClick(); idle()
            val d = bekleDlg(R.id.BtnStokKayit)
            d.findViewById<BtEdit>(R.id.GCMIK).SetText(m)
            d.findViewById<Button>(R.id.BtnStokKayit).performClick(); idle()
        }
        // Each saved line makes a type 90 and a type 91 row with the same quantity.
        assertEquals(listOf(listOf("1", "5", "90"), listOf("2", "3", "90"), listOf("1", "5", "91"), listOf("2", "3", "91")),
            yerelSatirlar("SELECT CAST(STOK_KODU_RECID AS INT), CAST(GCMIK AS INT), CAST(BELGE_TIPI AS INT) FROM TBLSTOKHR WHERE BELGE_NO = '$no' ORDER BY BELGE_TIPI, STOK_KODU_RECID"))
        // The line list shows one row per stock, not per stored row.
        assertEquals(2, f.findViewById<ListView>(R.id.lvHizliDepoKalem).adapter.count)
        // a saved line's quantity changed from the line list reaches both its type 90 and 91 rows
        val lk = f.findViewById<ListView>(R.id.lvHizliDepoKalem)
        // Tapping the first line's name reopens the quantity dialog for ELMA.
        lk.adapter.getView(0, null, lk).findViewById<View>(R.id.lblStokAdi).performClick(); idle()
        bekleDlg(R.id.BtnStokKayit).let { it.findViewById<BtEdit>(R.id.GCMIK).SetText("7"); it.findViewById<Button>(R.id.BtnStokKayit).performClick() }; idle()
        // Changing it to 7 updates both of ELMA's rows.
        assertEquals(listOf(listOf("7", "90"), listOf("7", "91")),
            yerelSatirlar("SELECT CAST(GCMIK AS INT), CAST(BELGE_TIPI AS INT) FROM TBLSTOKHR WHERE BELGE_NO = '$no' AND STOK_KODU_RECID = 1 ORDER BY BELGE_TIPI"))
        // The transfer listener is run directly with a null view.
        BelgeAktarClickListener(f).onClick(null)
        // Up to 30 seconds for all four rows to reach the service.
        kadar(30) { web("SELECT COUNT(*) AS A FROM TBLSTOKHR WHERE BELGE_NO = '$no'").FieldByName("A").AsInteger() == 4 }
        // On the service the header is marked Y.
        assertEquals(listOf("90", "1", "2", "P1", "Y"), tek("SELECT BELGE_TIPI, VEREN_DEPO, ALAN_DEPO, BELGE_PLASIYER_KODU, BELGE_DURUM FROM TBLFATSB WHERE BELGE_NO = '$no'",
            "BELGE_TIPI", "VEREN_DEPO", "ALAN_DEPO", "BELGE_PLASIYER_KODU", "BELGE_DURUM"))
        // The first type 90 row sent: stock 1 with the edited 7 in giving depot 1.
        val k = web("SELECT STOK_KODU_RECID, GCMIK, DEPO_KODU FROM TBLSTOKHR WHERE BELGE_NO = '$no' AND BELGE_TIPI = 90 ORDER BY STOK_KODU_RECID")
        assertEquals(listOf("1", "7", "1"), listOf("STOK_KODU_RECID", "GCMIK", "DEPO_KODU").map { k.FieldByName(it).AsInteger().toString() })
    }

    // The old local approval: a pending type 90 transfer approved (its type 91 lines fully received), then the approval taken back, in the local DB
    @Test fun yerelTransferOnay() {
        // The document tables are copied locally, and this screen works on the local copy.
        TestOturum.baslat(temel + gelenler + kolonlar, listOf("TBLFATSB", "TBLSTOKHR", "TBLCARISB", "TBLSTOKDEPOSB", "TBLSTOKSB"))
        val f = Robolectric.buildActivity(TransferOnay::class.java).setup().get().also { idle() }
        val grid = f.findViewById<BtGrid>(R.id.GrdDonemBelge)
        // DT1 and DT2, both pending, fill the grid.
        kadar { grid.gridHazir && grid.RecordCount() == 2 }
        val hr = "SELECT CAST(GCMIK AS INT), CAST(AKTAR_KONTROL AS INT) FROM TBLSTOKHR WHERE BELGE_NO = 'DT1' AND BELGE_TIPI = 91 ORDER BY STOK_KODU_RECID"
        // Prefix completed with a quoted document number.
        val sb = "SELECT BELGE_DURUM, CAST(AKTAR_KONTROL AS INT) FROM TBLFATSB WHERE BELGE_NO = "
        // The document is chosen by typing its number, not by picking a grid row.
        f.findViewById<BtEdit>(R.id.BELGE_NO).setText("DT1")
        dokun(f.findViewById<BitekBt>(R.id.BtnONAY)); evet()
        // Approval copies the delivered 4 and 3 into the type 91 lines and sets AKTAR_KONTROL to 1
        // for transfer.
        assertEquals(listOf(listOf("4", "1"), listOf("3", "1")), yerelSatirlar(hr))
        assertEquals(listOf(listOf("T", "1")), yerelSatirlar("$sb'DT1'"))
        // DT2 stays pending.
        assertEquals(listOf("H"), yerelSatirlar("$sb'DT2'").map { it[0] })
        // DT1 drops out of the pending grid.
        kadar { grid.gridHazir && grid.RecordCount() == 1 }
        // Switching to approved documents turns the same button into taking back an approval.
        f.findViewById<RadioButton>(R.id.rbOnaylananlar).performClick()
        dokun(f.findViewById<BitekBt>(R.id.BtnONAY))
        // The confirmation wording shows the take-back path is taken.
        assertTrue(metinler(bekleDlg(com.obvatia.bitekmobil.R.id.btnBtMesEvet).window?.decorView).contains("Onay İşlemini Geri Almak İstediğinizden Emin Misiniz?"))
        evet()
        // Taking back sets the quantities to 0 and keeps them marked for transfer.
        assertEquals(listOf(listOf("0", "1"), listOf("0", "1")), yerelSatirlar(hr))
        // DT1 is pending again.
        assertEquals(listOf(listOf("H", "1")), yerelSatirlar("$sb'DT1'"))
        kadar { grid.gridHazir && grid.RecordCount() == 2 }
    }

    // The line dialog's approve writes the received quantities its grid shows and sets the header from them: all lines received, so approved
    @Test fun yerelKalemOnay() {
        // The extra update makes the type 91 quantities equal the delivered ones before the tables
        // are copied.
        TestOturum.baslat(temel + gelenler + kolonlar + "UPDATE TBLSTOKHR SET GCMIK = TESLIM_MIKTAR WHERE BELGE_NO = 'DT1' AND BELGE_TIPI = 91",
            listOf("TBLFATSB", "TBLSTOKHR", "TBLCARISB", "TBLSTOKDEPOSB", "TBLSTOKSB"))
        val f = Robolectric.buildActivity(TransferOnay::class.java).setup().get().also { idle() }
        // KAYIT_NO 1 matches the BELGESB_RECNO of DT1's lines.
        f.findViewById<BtEdit>(R.id.BELGE_NO).setText("DT1"); f.findViewById<BtEdit>(R.id.KAYIT_NO).setText("1")
        f.findViewById<View>(R.id.BtnKalem).performClick(); idle()
        val d = bekleDlg(R.id.BtnOnayla); val g = d.findViewById<BtGrid>(R.id.GrdStok)
        // The dialog grid lists DT1's two type 91 lines.
        kadar { g.gridHazir && g.RecordCount() == 2 }
        d.findViewById<View>(R.id.BtnOnayla).performClick(); evet()
        // With every line received, the header is set to T.
        assertEquals(listOf(listOf("T")), yerelSatirlar("SELECT BELGE_DURUM FROM TBLFATSB WHERE BELGE_NO = 'DT1'"))
        // The quantities written are the ones the grid showed, 4 and 3.
        assertEquals(listOf(listOf("4"), listOf("3")), yerelSatirlar("SELECT CAST(GCMIK AS INT) FROM TBLSTOKHR WHERE BELGE_NO = 'DT1' AND BELGE_TIPI = 91 ORDER BY STOK_KODU_RECID"))
    }

    // Approving a document leaves the type 91 line of the same number sent to another branch untouched
    @Test fun yerelTransferOnayBaskaSube() {
        // A second DT1 header runs from branch 0 to branch 1, with one type 91 line (record 4,
        // stock 3, 5 delivered) in depot 3.
        TestOturum.baslat(temel + gelenler + kolonlar + listOf(
            "INSERT INTO TBLFATSB(BELGE_NO, BELGE_TIPI, CARI_KODU_RECID, TARIH, VEREN_SUBE, VEREN_DEPO, ALAN_SUBE, ALAN_DEPO, BELGE_DURUM, TOP_KALEM, TOP_GCMIK) VALUES('DT1', 90, 1, '2024-05-02', 0, 1, 1, 3, 'H', 1, 5)",
            "INSERT INTO TBLSTOKHR(BELGE_NO, BELGE_TIPI, BELGESB_RECNO, STOK_KODU_RECID, GCMIK, TESLIM_MIKTAR, DEPO_KODU) VALUES('DT1', 91, 4, 3, 0, 5, 3)"),
            listOf("TBLFATSB", "TBLSTOKHR", "TBLCARISB", "TBLSTOKDEPOSB", "TBLSTOKSB"))
        val f = Robolectric.buildActivity(TransferOnay::class.java).setup().get().also { idle() }
        val grid = f.findViewById<BtGrid>(R.id.GrdDonemBelge)
        kadar { grid.gridHazir && grid.RecordCount() == 2 }
        f.findViewById<BtEdit>(R.id.BELGE_NO).setText("DT1")
        // Approving DT1 here acts on the pending document received into depot 1.
        dokun(f.findViewById<BitekBt>(R.id.BtnONAY)); evet()
        kadar { grid.gridHazir && grid.RecordCount() == 1 }
        // The two record 1 lines get 4 and 3, while the record 4 line keeps 0 against 5.
        assertEquals(listOf(listOf("4", "4"), listOf("3", "3"), listOf("0", "5")), yerelSatirlar("SELECT CAST(GCMIK AS INT), CAST(TESLIM_MIKTAR AS INT) FROM TBLSTOKHR WHERE BELGE_NO = 'DT1' AND BELGE_TIPI = 91 ORDER BY STOK_KODU_RECID"))
    }
}
