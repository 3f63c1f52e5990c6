/*
 * Robolectric tests run the customer card, stock list and price-check activities against a session
 * that TestOturum.baslat seeds with SQL inserts, and TestOturum.bitir closes it after each test.
 * Each test builds an activity through ac and lets kadar hold it until the asynchronous load shows
 * on screen. Follow-up screens are built from the intent the previous activity recorded, which
 * shadowOf(...).nextStartedActivity returns. Rows, cards and dialogs are checked as the flat list
 * of strings that metinler collects from a view tree.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.TestOturum.idle
import com.obvatia.atikerp.TestOturum.kadar
import com.obvatia.bitekmobil.appContext
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Customer and stock jobs from a seeded logged-in session
@RunWith(RobolectricTestRunner::class)
class MusteriStokTest {
    /**
     * Shared stock seed: ELMA has 10 in and 4 out (balance 6) and a price with three decimals,
     * ARMUT has NULL totals, barcode 8690001 points at stock record 2 (ARMUT), and TBLSTBAKIYE
     * repeats ELMA's 10/4 movement.
     */
    private val stoklar = listOf(
        "INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI, SATIS_FIYAT1, ALIS_FIYAT1, OLCU_BIRIMI_KODU, TOP_GIREN_MIKTAR, TOP_CIKAN_MIKTAR, SATIS_KDV, ALIS_KDV) " +
            "VALUES('ELMA', 'Elma Kg', 12.345, 8, 'KG', 10, 4, 18, 8), ('ARMUT', 'Armut Kg', 20, 15, 'AD', NULL, NULL, 18, 8)",
        "INSERT INTO TBLSTOKBARSB(BARKOD, STOK_KODU_RECID) VALUES('8690001', 2)",
        "INSERT INTO TBLSTBAKIYE(STOK_KODU_RECID, GIRIS_MIKTARI, CIKIS_MIKTARI) VALUES(1, 10, 4)")

    @After fun tearDown() = TestOturum.bitir()

    /**
     * setup() takes the activity through create, start and resume, then idle runs the tasks it
     * queued, so the caller gets a screen whose first load has been started.
     */
    private inline fun <reified T : Activity> ac(): T = Robolectric.buildActivity(T::class.java, Intent(appContext, T::class.java)).setup().get().also { idle() }
    /**
     * Walks the tree depth first and keeps the text of every TextView, which also covers EditText
     * and Button, so labels and typed values come back in layout order; any other leaf view adds
     * nothing.
     */
    private fun metinler(v: View?): List<String> = when (v) { is TextView -> listOf(v.text.toString()); is ViewGroup -> (0 until v.childCount).flatMap { metinler(v.getChildAt(it)) }; else -> emptyList() }
    /**
     * Joins the texts of the newest dialog with "|"; with no dialog shown the result is an empty
     * string, so contains checks on it simply fail.
     */
    private fun mesaj() = metinler(ShadowDialog.getLatestDialog()?.window?.decorView).joinToString("|")

    // Customer cards listed from ZZ_MOB_CARIKARTLARI, search narrows, a tap opens the card with its movements; a movement's detail lists its lines
    @Test fun cariKartlari() {
        // Customer C1 has a debit of 100 and a credit of 30 under document types 1 and 2; invoice
        // F1 carries two stock lines, while F9 belongs to no movement of the customer.
        TestOturum.baslat(listOf("INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI, CARI_IL, CARI_TELEFON) VALUES('C1', 'Ali Gıda', 'Ankara', '555'), ('C2', 'Veli Ltd', 'İzmir', '')",
            "INSERT INTO TBLCARIISLEM(ISLEM_ADI, ISLEM_BELGE_TIPI) VALUES('Satış Faturası', 1), ('Tahsilat', 2)",
            "INSERT INTO TBLCARIHR(CARI_KODU_RECID, TARIH, BORC, ALACAK, BELGE_TIPI, BELGE_NO, EVRAK_NO) VALUES(1, '2024-03-01', 100, 0, 1, 'F1', 'E1'), (1, '2024-03-05', 0, 30, 2, 'T1', 'E2')",
            stoklar[0], "INSERT INTO TBLSTOKHR(STOK_KODU_RECID, BELGE_NO, GCMIK, STOK_NF) VALUES(1, 'F1', 4, 25), (2, 'F1', 1, 20), (2, 'F9', 7, 20)"))
        val f = ac<CariKartlari>()
        // The count label stays empty until the list has loaded, so the assertions only start once
        // kadar's condition holds.
        kadar { f.findViewById<TextView>(R.id.tvKayitSayisi).text.isNotEmpty() }
        assertEquals("Cari Sayısı: 2", f.findViewById<TextView>(R.id.tvKayitSayisi).text.toString())
        // Typing into the search box filters the list and the label follows, from 2 to 1; clearing
        // it restores both rows before the tap on row 0.
        f.findViewById<android.widget.EditText>(R.id.editAra).setText("Veli"); idle()
        assertEquals("Cari Sayısı: 1", f.findViewById<TextView>(R.id.tvKayitSayisi).text.toString())
        f.findViewById<android.widget.EditText>(R.id.editAra).setText(""); idle()
        val lv = f.findViewById<ListView>(R.id.lvCariler)
        lv.performItemClick(null, 0, 0)
        // The detail activity is built from the intent the list started for the tapped row, so it
        // opens on the first customer.
        val d = Robolectric.buildActivity(CariKartDetayVeHareketleri::class.java, shadowOf(f).nextStartedActivity).setup().get()
        assertEquals("Ali Gıda", d.findViewById<TextView>(R.id.tvCariAdi).text.toString())
        // Both movements and the last-operation label fill asynchronously, so the test holds until
        // both are there; the later movement is the collection, which the next line expects.
        kadar { (d.findViewById<RecyclerView>(R.id.lvCariHareket).adapter?.itemCount ?: 0) == 2 && d.findViewById<TextView>(R.id.tvSonIslem).text.isNotEmpty() }
        assertEquals("Tahsilat", d.findViewById<TextView>(R.id.tvSonIslem).text.toString())
        // Balance is debit minus credit, 100 − 30 = 70; only the start is compared so the
        // formatting after it may vary.
        assertTrue(d.findViewById<TextView>(R.id.tvAltBakiye).text.toString().startsWith("Bakiye: 70"))
        // The RecyclerView is measured and laid out at 1000×2000 by hand so that its rows exist as
        // children before the row whose texts include E1 is picked.
        val rv = d.findViewById<RecyclerView>(R.id.lvCariHareket); rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { "E1" in metinler(it) }.performClick()
        // The tap on the movement opens a yes/no dialog; the library's yes button has to be
        // pressed before the line-detail activity is started.
        ShadowDialog.getLatestDialog().findViewById<Button>(com.obvatia.bitekmobil.R.id.btnBtMesEvet).performClick(); idle()
        val k = Robolectric.buildActivity(CariKartlariHareketDetay::class.java, shadowOf(d).nextStartedActivity).setup().get().findViewById<com.obvatia.BitekTools.BtGrid>(R.id.GrdKalem)
        // Only document F1 matches the chosen movement, so its two lines come back in insert
        // order, ELMA then ARMUT, and F9's line is left out.
        kadar { k.gridHazir && k.RecordCount() == 2 }
        assertEquals(listOf("ELMA", "ARMUT"), (0..1).map { k.getRowByIndex(it)!!["STOK_KODU"] })
    }

    // A customer with an empty name is listed and counted; its row is drawn with an empty initial
    @Test fun cariAdiBos() {
        // An empty name is the edge case here: the list still counts the card and its row is built
        // without failing.
        TestOturum.baslat(listOf("INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI) VALUES('C1', '')"))
        val f = ac<CariKartlari>()
        kadar { f.findViewById<TextView>(R.id.tvKayitSayisi).text.isNotEmpty() }
        assertEquals("Cari Sayısı: 1", f.findViewById<TextView>(R.id.tvKayitSayisi).text.toString())
        val lv = f.findViewById<ListView>(R.id.lvCariler)
        // The adapter's row view is built directly, without a layout pass, and the code C1 must be
        // among its texts.
        assertTrue(metinler(lv.adapter.getView(0, null, lv)).contains("C1"))
    }

    // Stock list from PRG_VIEW_MOBSTOKREHBER, "Stok Hareket" opens the card with prices and movements; a search shows the progress until its rows are listed
    @Test fun stokListesiVeHareket() {
        // The stock movements are one sales invoice (type 1) and one received order (type 21); the
        // screen is expected to split them between two lists.
        TestOturum.baslat(stoklar + listOf("INSERT INTO TBLSTOKBELGETIPSB(BELGE_TIPI, BELGE_ADI) VALUES(1, 'Satış Faturası'), (21, 'Alınan Sipariş')",
            "INSERT INTO TBLSTOKHR(STOK_KODU_RECID, BELGE_NO, BELGE_TIPI, TARIH, GC_ISLEM, GCMIK, STOK_BF, STOK_NF) VALUES(1, 'F1', 1, '2024-03-01', '-1', 4, 13, 12.5), (1, 'S1', 21, '2024-03-02', '1', 2, 9, 9)"), listOf("TBLSTOKSB"))
        val f = ac<StokRehberList>()
        val rv = f.findViewById<RecyclerView>(R.id.lvCariListe)
        // The list is ready once an adapter is set and the progress flag has dropped; both counts
        // then read 2 of 2.
        kadar { rv.adapter != null && !f.hasProgress }
        assertEquals("Kayit Sayisi : 2/2", f.findViewById<TextView>(R.id.tvKayitSayisi).text.toString())
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        val kart = (0 until rv.childCount).map { rv.getChildAt(it) }.first { "ELMA" in metinler(it) }
        // 12.345 is expected to show as "12,35": comma decimal mark and two digits. The failure
        // message carries every text on the card.
        assertTrue(metinler(kart).joinToString("|"), metinler(kart).any { it.contains("12,35") })
        kart.findViewById<Button>(R.id.btnStokHareket).performClick()
        val h = Robolectric.buildActivity(StokHareket::class.java, shadowOf(f).nextStartedActivity).setup().get()
        assertEquals("ELMA - Elma Kg", h.title.toString())
        val hr = h.findViewById<ListView>(R.id.lvStokHareket); val sp = h.findViewById<ListView>(R.id.lvStokSiparis)
        // The invoice must land only in the movement list and the order only in the order list,
        // one row each.
        kadar { (hr.adapter?.count ?: 0) == 1 && (sp.adapter?.count ?: 0) == 1 }
        assertTrue(metinler(hr.adapter.getView(0, null, hr)).joinToString("|"), "Satış Faturası" in metinler(hr.adapter.getView(0, null, hr)))
        assertTrue("Alınan Sipariş" in metinler(sp.adapter.getView(0, null, sp)))
        val e = f.findViewById<android.widget.EditText>(R.id.etCariArama)
        // Focus is set on the view and on the shadow activity before the ENTER key-up is sent, so
        // the search handler sees the search box as the current focus.
        e.setText("Armut"); e.requestFocus(); shadowOf(f).setCurrentFocus(e); e.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        // The progress flag must already be raised right after the key event, before anything is
        // idled, and it clears once the search rows are listed.
        assertTrue(f.hasProgress)
        kadar { !f.hasProgress }
        // After searching "Armut" both the record count and the page label read 1 of 1.
        assertEquals(listOf("Kayit Sayisi : 1/1", "1/1"), listOf(R.id.tvKayitSayisi, R.id.tvSayfa).map { f.findViewById<TextView>(it).text.toString() })
    }

    // Price check by code and by barcode from the local copy; an unknown code is refused
    @Test fun fiyatGor() {
        // The price screen reads from the local copy of the listed tables, so the two stock tables
        // are passed along with the seed.
        TestOturum.baslat(stoklar, listOf("TBLSTOKSB", "TBLSTOKBARSB"))
        val f = ac<FiyatGor>()
        val kod = f.findViewById<BtEdit>(R.id.STOK_KODU); val ara = f.findViewById<Button>(R.id.BtnAra)
        kod.setText("ELMA"); ara.performClick(); idle()
        assertEquals("Elma Kg", f.findViewById<TextView>(R.id.lblStokAdi).text.toString())
        assertEquals("12,35", f.findViewById<TextView>(R.id.lblFiyat).text.toString())
        // Balance is total in minus total out, 10 − 4 = 6, shown as "6,00".
        assertEquals("6,00", f.findViewById<TextView>(R.id.lblBakiye).text.toString())
        // A barcode is accepted in the same code field and resolves through TBLSTOKBARSB to stock
        // record 2.
        kod.setText("8690001"); ara.performClick(); idle()
        assertEquals("Armut Kg", f.findViewById<TextView>(R.id.lblStokAdi).text.toString())
        // ARMUT's NULL in and out totals come out as a zero balance, not as an empty label.
        assertEquals("0,00", f.findViewById<TextView>(R.id.lblBakiye).text.toString())
        kod.setText("YOK"); ara.performClick(); idle()
        // An unknown code leaves a dialog whose text has both the not-found message and the code
        // that was entered.
        assertTrue(mesaj(), mesaj().contains("Kod Bulunmadı") && mesaj().contains("YOK"))
    }
}
