/*
 * Drives the cash, bank, credit-card, bank-opening and module-entry screens under Robolectric
 * against a seeded, logged-in session. Each test seeds server rows and names the local tables to
 * copy through TestOturum.baslat. It then opens a screen from its menu code or builds it directly,
 * types values with focus moves so field listeners run, and saves through the record button's
 * popup menu. It checks local rows, document numbers and printed slips and, once
 * onlineAktarimVarmi is set, polls server rows with kadar. The order matters: baslat comes before
 * any screen opens, idle follows each UI action so posted work runs, and bitir runs after every
 * test.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.TestOturum.idle
import com.obvatia.atikerp.TestOturum.kadar
import com.obvatia.atikerp.TestOturum.web
import com.obvatia.atikerp.TestOturum.yerelSatirlar
import com.obvatia.bitekmobil.ExecuteSQL
import com.obvatia.bitekmobil.Rehber
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Cash, bank, credit-card and module entries from a seeded logged-in session
@RunWith(RobolectricTestRunner::class)
class KasaBankaTest {
    // the mobile column lists (TBLMOBTABLECOLUMN) leave out the flags the sync adds itself
    private val kolonlar = "INSERT INTO TBLMOBTABLECOLUMN(TABLO_ADI, KOLON_ADI, SIRA) SELECT TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION FROM INFORMATION_SCHEMA.COLUMNS " +
        "WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_NAME LIKE 'TBL%HR' AND COLUMN_NAME NOT IN ('MOBIL_FLAG', 'ATIKSE_KAYIT', 'AKTAR_KONTROL', 'AKTARILDI')"
    /**
     * The server seed every test shares: customer C1 with a balance row of 500, branch 0, the
     * column list above, bank account B1 of type 1, and bank operation type 3 on module 'C'. The
     * 500 is the start of each balance check, for example 500 - (150 + 50) = 300 in kasaTahsilat.
     */
    private val ortak = listOf("INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI) VALUES('C1', 'Ali Gıda')", "INSERT INTO ZZ_MOBCARIBAKIYE(CARI_KODU, BAKIYE) VALUES('C1', 500)",
        "INSERT INTO TBLSUBELER(SUBE_KODU, SUBE_ADI, ISLETME_NO) VALUES(0, 'Merkez', 1)", kolonlar,
        "INSERT INTO TBLBANKASB(BANKA_HESAP_KODU, BANKA_HESAP_ISIM, BANKA_HESAP_TIPI, HESAP_DURUM) VALUES('B1', 'Ziraat TL', 1, 0)",
        "INSERT INTO TBLBANKISLEM(ISLEM_BELGE_TIPI, SIRA, ISLEM_ADI, ISLEM_MODUL_KODU, ISLEM_CALISMA_TIPI, ISLEM_ACIKLAMA) VALUES(3, 1, 'Gelen Havale', 'C', 'G', 'Havale')")
    /**
     * Tables copied into the local database when the session starts; each test appends the tables
     * its own screen needs.
     */
    private val ortakYerel = listOf("ATBLPROGPRMS", "TBLCARISB", "TBLCARIHR", "TBLCARITIP", "BTDOVIZ", "ZZ_MOBCARIBAKIYE", "TBLSUBELER", "TBLNUMMAS", "TBLOTONUM",
        "TBLMOBPARAM", "TBLMOBKULYETKI", "TBLMUHSB", "TBLMUHHR", "TBLBANKASB", "TBLKASASB", "TBLSTOKSB", "TBLNAKHR",
        "TBLBANKISLEM", "TBLBANKHR", "TBLBANKAKKHR")
    /**
     * Cash seed: box K1 on branch 0 and cash operation type 5 on module 'C'. That 5 reappears as
     * BELGE_TIPI in TBLKASAHR and as "ks5" in TBLCARIHR.
     */
    private val kasa = listOf("INSERT INTO TBLKASASB(KASA_KODU, KASA_TANIMI, SUBE_KODU, ACIK_GRUPLAR) VALUES('K1', 'Merkez Kasa', 0, '(1)')",
        "INSERT INTO TBLKASAISLEM(ISLEM_BELGE_TIPI, SIRA, ISLEM_ADI, ISLEM_MODUL_KODU, ISLEM_CALISMA_TIPI, ISLEM_ACIKLAMA) VALUES(5, 1, 'Cari Tahsilat', 'C', 'G', 'Tahsilat')")

    /**
     * Runs after every test, so a test's session does not carry into the next.
     */
    @After fun tearDown() = TestOturum.bitir()

    /**
     * Makes a plain Activity the appContext so MenuAc can start a screen for the menu code. It
     * reads the intent that was launched, asserts it targets T, and builds T from that same
     * intent, so the screen gets the extras the menu put there. The screen is returned after idle.
     */
    private inline fun <reified T : Activity> menuAc(no: String): T {
        val ana = Robolectric.buildActivity(Activity::class.java).setup().get()
        appContext = ana; MenuAc(no)
        val i = shadowOf(ana).nextStartedActivity
        assertEquals(T::class.java.name, i.component?.className)
        return Robolectric.buildActivity(T::class.java, i).setup().get().also { idle() }
    }
    /**
     * Focuses the field, sets the text, then moves focus to sonraki so the field's focus-loss
     * handling runs. For example, typing C1 into CMBK_KODU fills CMBK_ISIM with the customer's
     * name, as the tests assert right after.
     */
    private fun yaz(e: BtEdit, s: String, sonraki: View) { e.requestFocus(); e.setText(s); sonraki.requestFocus(); idle() }
    /**
     * Collects the text of every TextView under v in depth-first order; null and non-text leaves
     * give nothing.
     */
    private fun metinler(v: View?): List<String> = when (v) { is TextView -> listOf(v.text.toString()); is ViewGroup -> (0 until v.childCount).flatMap { metinler(v.getChildAt(it)) }; else -> emptyList() }
    /**
     * Joins the newest dialog's texts with "|". It returns an empty string when no dialog exists,
     * and the assertions also use it as their failure message.
     */
    private fun mesaj() = metinler(ShadowDialog.getLatestDialog()?.window?.decorView).joinToString("|")
    /**
     * Presses the Yes button of the newest dialog and idles. The tests call it after print,
     * complete and cancel, which ask for confirmation.
     */
    private fun evet() { ShadowDialog.getLatestDialog().findViewById<Button>(com.obvatia.bitekmobil.R.id.btnBtMesEvet).performClick(); idle() }
    /**
     * Sends a down and an up touch at (1, 1) instead of a click, for views that react to touch
     * events, such as the record button whose menu menuSec then reads.
     */
    private fun dokun(v: View) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0)); idle()
    }
    /**
     * Returns the first ListView found depth-first under v, or null.
     */
    private fun liste(v: View?): ListView? = when (v) { is ListView -> v; is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { liste(v.getChildAt(it)) }; else -> null }
    /**
     * Touches the button, finds the list in the newest dialog and clicks the first item whose
     * toString equals metin. first throws when no item matches, and !! throws when the dialog has
     * no list.
     */
    private fun menuSec(bt: BitekBt, metin: String) {
        dokun(bt)
        val lv = liste(ShadowDialog.getLatestDialog().window.decorView)!!
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == metin }
        lv.performItemClick(null, i, i.toLong()); idle()
    }
    /**
     * Runs the query on the server and turns each row into its fields as strings joined with "/".
     * Decimals come back with eight places, as in "$belge/1/C1/150.00000000".
     */
    private fun sutun(sql: String) = TestOturum.web(sql).let { q -> (0 until q.RecordCount()).map { q.Write(it); q.Fields().joinToString("/") { c -> q.FieldByName(c).AsString() } } }
    /**
     * Chooses the localized complete-and-save item from the popup menu of the button with this id.
     */
    private fun kaydet(a: Activity, id: Int) = menuSec(a.findViewById(id), a.getString(com.obvatia.bitekmobil.R.string.Kayit_Tamamla_Ve_Sakla))
    // a line with counter account [kod] and incoming amount [tutar], saved from the record menu
    private fun satirKaydet(a: Activity, kod: String, tutar: String) {
        // The code goes through yaz so its name lookup runs. The amount is set with SetText
        // without a focus move, and the line is then saved from the menu.
        yaz(a.findViewById(R.id.CMBK_KODU), kod, a.findViewById(R.id.GIREN_TUTAR)); a.findViewById<BtEdit>(R.id.GIREN_TUTAR).SetText(tutar); idle(); kaydet(a, R.id.BtnKayit)
    }
    /**
     * A server parameter row for program 1, branch 0 with value 'E'. modul and param are pasted
     * into the SQL as they are.
     */
    private fun prm(modul: String, param: String) = "INSERT INTO ATBLPROGPRMS(PROGRAM_KODU, MODUL, PARAM, VALUE_STR, SUBE_KODU) VALUES(1, '$modul', '$param', 'E', 0)"
    /**
     * Shown dialogs that contain the print text field edtYazici, that is the slip previews, in the
     * order they were shown.
     */
    private fun fisler() = ShadowDialog.getShownDialogs().filter { it.findViewById<View>(R.id.edtYazici) != null }
    /**
     * Text of the newest slip. last() throws when none is shown, so callers wait with kadar where
     * the slip is built off the UI thread.
     */
    private fun fisMetni() = fisler().last().findViewById<BtEdit>(R.id.edtYazici).text.toString()
    /**
     * Asserts that the newest message says "[alan] boş olamaz" and that each named local table is
     * still empty, so the refused save wrote nothing.
     */
    private fun bosMu(alan: String, vararg tablo: String) { assertTrue(mesaj(), mesaj().contains("[$alan] boş olamaz")); tablo.forEach { assertEquals(emptyList<List<String>>(), yerelSatirlar("SELECT * FROM $it")) } }
    /**
     * sql is the tail after FROM, such as "TBLBANKHR WHERE ...", and the result is the row count.
     */
    private fun sunucuSay(sql: String) = web("SELECT COUNT(*) AS N FROM $sql").FieldByName("N").AsInteger()

    /**
     * Seeds the shared and cash rows, copies the cash tables and opens the cash screen from its
     * menu code.
     */
    private fun kasaAc(): KasaIslemHR {
        TestOturum.baslat(ortak + kasa, ortakYerel + listOf("TBLKASAISLEM", "TBLKASAHR"))
        return menuAc("6181311119191912513818")
    }

    // Cash collection from customer C1: TBLKASAHR and TBLCARIHR rows, KS number; a second line keeps the header's cash box;
    // complete moves the balance copy and sends both lines, each with its cash box, to the server
    @Test fun kasaTahsilat() {
        val f = kasaAc()
        // K1 is filled in on opening; it is the only cash box seeded.
        assertEquals("K1", f.findViewById<BtEdit>(R.id.KASA_KODU).GetAsString())
        val belge = f.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
        // Only the end of the number is checked. Later MAS_SONNO checks compare against this same
        // value.
        assertTrue(belge, belge.endsWith("KSMOB00700001"))
        // Line fields are entered only after the header is accepted.
        f.BtnBelgeyeGirisClicked(f.findViewById(R.id.BtnBelgeyeGiris)); idle()
        yaz(f.findViewById(R.id.CMBK_KODU), "C1", f.findViewById(R.id.GIREN_TUTAR))
        assertEquals("Ali Gıda", f.findViewById<BtEdit>(R.id.CMBK_ISIM).GetAsString())
        f.findViewById<BtEdit>(R.id.GIREN_TUTAR).SetText("150"); idle()
        kaydet(f, R.id.BtnKayit)
        // Type 5 comes from the seeded cash operation.
        assertEquals(listOf(listOf(belge, "5", "C1", "150")), yerelSatirlar("SELECT BELGE_NO, BELGE_TIPI, CMBK_KODU, GIREN_TUTAR FROM TBLKASAHR"))
        // C1 is the only seeded customer, so its record id is 1. A collection is a credit: ALACAK
        // 150 and BORC 0, with the type prefixed "ks".
        assertEquals(listOf(listOf(belge, "ks5", "1", "150", "0")), yerelSatirlar("SELECT BELGE_NO, BELGE_TIPI, CARI_KODU_RECID, ALACAK, BORC FROM TBLCARIHR"))
        // After the first save, the counter holds the number just used.
        assertEquals(listOf(listOf(belge)), yerelSatirlar("SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = 'KS'"))
        assertEquals(1, f.findViewById<ListView>(R.id.lvKasaIslemHR).adapter.count)
        // The header is not entered again, so this line keeps box K1; the server check below shows
        // KASA_KODU_RECID 1 on both lines.
        satirKaydet(f, "C1", "50")
        assertEquals(2, f.findViewById<ListView>(R.id.lvKasaIslemHR).adapter.count)
        // the printed unpaid balance takes off the whole slip (service balance 0 - 200)
        f.BtnKasaYazdirClicked(f.findViewById(R.id.BtnKasaYazdir)); idle(); evet()
        // The worked value is 0 - (150 + 50) = -200, printed with a comma decimal.
        assertTrue(fisMetni(), fisMetni().contains("-200,00 TL"))
        // Closes the preview so mesaj and evet then read the completion dialog.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        // With this flag set, completion also sends the lines to the server.
        appInfo.userSettings.onlineAktarimVarmi = true
        f.BtnFisTamamlaClicked(f.findViewById(R.id.BtnFisTamamla)); idle(); evet()
        // Polls the server until both lines arrive in REC_NO order.
        kadar { sutun("SELECT BELGE_NO, KASA_KODU_RECID, CMBK_KODU, GIREN_TUTAR FROM TBLKASAHR ORDER BY REC_NO") == listOf("$belge/1/C1/150.00000000", "$belge/1/C1/50.00000000") }
        // 500 - 200 = 300 in the local balance copy.
        assertEquals(listOf(listOf("300")), yerelSatirlar("SELECT BAKIYE FROM ZZ_MOBCARIBAKIYE WHERE CARI_KODU = 'C1'"))
        // completing the sent slip again leaves the balance as it is
        appInfo.userSettings.onlineAktarimVarmi = false
        // Opens the screen again and loads the sent slip by typing its number.
        val r = menuAc<KasaIslemHR>("6181311119191912513818")
        yaz(r.findViewById(R.id.BELGE_NO), belge, r.findViewById(R.id.EVRAK_NO))
        r.BtnFisTamamlaClicked(r.findViewById(R.id.BtnFisTamamla)); idle(); evet()
        // Waits for the screen to close after the second completion.
        kadar { r.isFinishing }
        assertEquals(listOf(listOf("300")), yerelSatirlar("SELECT BAKIYE FROM ZZ_MOBCARIBAKIYE WHERE CARI_KODU = 'C1'"))
        // a line saved into the older document (typed BELGE_NO) set MAS_SONNO back, so the next document reused a number
        val g = menuAc<KasaIslemHR>("6181311119191912513818")
        // The number the new document takes.
        val belge2 = g.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
        g.BtnBelgeyeGirisClicked(g.findViewById(R.id.BtnBelgeyeGiris)); idle()
        satirKaydet(g, "C1", "30")
        // A further screen loads the old document by typing its number.
        val h = menuAc<KasaIslemHR>("6181311119191912513818")
        yaz(h.findViewById(R.id.BELGE_NO), belge, h.findViewById(R.id.EVRAK_NO))
        satirKaydet(h, "C1", "10")
        // The old document had 2 lines and this save adds 1, so it now has 3.
        assertEquals(3, yerelSatirlar("SELECT * FROM TBLKASAHR WHERE BELGE_NO = '$belge'").size)
        // The counter stays at belge2 and is not moved back to the older number.
        assertEquals(listOf(listOf(belge2)), yerelSatirlar("SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = 'KS'"))
    }

    // Guides: the customer guide returns CODE;NAME and fills the code field and the name field it names
    @Test fun kasaCariRehber() {
        val f = kasaAc()
        f.BtnBelgeyeGirisClicked(f.findViewById(R.id.BtnBelgeyeGiris)); idle()
        // Touches the code guide button.
        dokun(f.findViewById(R.id.BtnKodRehber))
        lateinit var i: android.content.Intent
        // Polls until the guide screen has been started, keeping its intent.
        kadar { shadowOf(f).nextStartedActivity?.also { i = it } != null }
        // Builds the guide from that intent so it gets the request's extras.
        val r = Robolectric.buildActivity(Rehber::class.java, i).setup().get()
        // Waits until the grid has loaded and holds at least one row.
        kadar { r.grid.gridHazir && r.grid.RecordCount() > 0 }
        // Picks the first row; C1 is the only customer.
        r.Sec(r.grid.getRowByIndex(0)!!)
        // Polls until the selection reaches the cash screen.
        kadar { f.findViewById<BtEdit>(R.id.CMBK_KODU).GetAsString() == "C1" }
        assertEquals("Ali Gıda", f.findViewById<BtEdit>(R.id.CMBK_ISIM).GetAsString())
    }

    // A cash slip whose other account is bank B1 writes its counter entry to TBLBANKHR; complete sends it, with its amount, to the server too
    @Test fun kasaBankaKarsiKayit() {
        // Adds cash operation type 7 on module 'B', so the counter account is the bank B1.
        TestOturum.baslat(ortak + kasa + "INSERT INTO TBLKASAISLEM(ISLEM_BELGE_TIPI, SIRA, ISLEM_ADI, ISLEM_MODUL_KODU, ISLEM_CALISMA_TIPI, ISLEM_ACIKLAMA) VALUES(7, 0, 'Bankadan Çekilen', 'B', 'G', 'Banka')",
            ortakYerel + listOf("TBLKASAISLEM", "TBLKASAHR"))
        val f = menuAc<KasaIslemHR>("6181311119191912513818")
        val belge = f.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
        f.BtnBelgeyeGirisClicked(f.findViewById(R.id.BtnBelgeyeGiris)); idle()
        satirKaydet(f, "B1", "80")
        assertEquals(listOf(listOf(belge, "B1")), yerelSatirlar("SELECT BELGE_NO, CMBK_KODU FROM TBLBANKHR"))
        appInfo.userSettings.onlineAktarimVarmi = true
        f.BtnFisTamamlaClicked(f.findViewById(R.id.BtnFisTamamla)); idle(); evet()
        // The sum GIREN_TUTAR + CIKAN_TUTAR matches 80 whichever side the counter entry uses; the
        // cash line must arrive too.
        kadar { sunucuSay("TBLBANKHR WHERE BELGE_NO = '$belge' AND GIREN_TUTAR + CIKAN_TUTAR = 80") == 1 && sunucuSay("TBLKASAHR WHERE BELGE_NO = '$belge'") == 1 }
    }

    // An empty cash box, counter account or amount is refused and nothing is written
    @Test fun kasaBosTutar() {
        val f = kasaAc()
        // An empty cash box is refused when the header is entered, before any line is typed.
        f.findViewById<BtEdit>(R.id.KASA_KODU).SetText("")
        f.BtnBelgeyeGirisClicked(f.findViewById(R.id.BtnBelgeyeGiris)); idle()
        bosMu("Kasa Kodu")
        f.findViewById<BtEdit>(R.id.KASA_KODU).SetText("K1")
        f.BtnBelgeyeGirisClicked(f.findViewById(R.id.BtnBelgeyeGiris)); idle()
        // An amount without a counter account is refused.
        f.findViewById<BtEdit>(R.id.GIREN_TUTAR).SetText("150"); idle()
        kaydet(f, R.id.BtnKayit)
        bosMu("Cmbk Kodu", "TBLKASAHR", "TBLCARIHR")
        // A counter account with an empty amount is refused.
        yaz(f.findViewById(R.id.CMBK_KODU), "C1", f.findViewById(R.id.GIREN_TUTAR))
        f.findViewById<BtEdit>(R.id.GIREN_TUTAR).SetText("")
        kaydet(f, R.id.BtnKayit)
        assertTrue(mesaj(), mesaj().contains("[Giren Tutar] boş olamaz"))
        assertEquals(emptyList<List<String>>(), yerelSatirlar("SELECT BELGE_NO FROM TBLKASAHR"))
        assertEquals(emptyList<List<String>>(), yerelSatirlar("SELECT BELGE_NO FROM TBLCARIHR"))
    }

    // 35/37: outside the SAAT_KISIT hours the screen says so and closes on OK; once the limit is lifted it opens again
    @Test fun saatKisit() {
        // The first screen is finished at once and kept only for the final not-null check.
        val f = kasaAc().also { it.finish() }
        // A hour window for user 7 that the test expects the current time to fall outside.
        TestOturum.sunucu("INSERT INTO TBLMOBKULYETKI(KULLANICI_NO, PARAM, VALUE_STR) VALUES(7, 'SAAT_KISIT', '23:59-00:00')")
        val k = menuAc<KasaIslemHR>("6181311119191912513818")
        assertTrue(mesaj(), mesaj().contains("İşlem saatleri içinde değilsiniz."))
        // Pressing OK on the message closes the screen.
        ShadowDialog.getLatestDialog().findViewById<Button>(com.obvatia.bitekmobil.R.id.btnBtMesTamam).performClick(); idle()
        assertTrue(k.isFinishing)
        // The bank screen is blocked the same way.
        val b = menuAc<BankaIslemHR>("61813211411191912513818")
        assertTrue(mesaj(), mesaj().contains("İşlem saatleri içinde değilsiniz."))
        ShadowDialog.getLatestDialog().dismiss(); b.finish()
        // Removing the row lifts the limit.
        TestOturum.sunucu("DELETE FROM TBLMOBKULYETKI")
        val k2 = menuAc<KasaIslemHR>("6181311119191912513818")
        // Passes when no dialog is showing or when the showing one is not the hours message.
        assertFalse(mesaj(), ShadowDialog.getLatestDialog()?.isShowing == true && mesaj().contains("İşlem saatleri"))
        assertFalse(k2.isFinishing); assertNotNull(f)
    }

    // Bank collection from customer C1 on account B1: TBLBANKHR and TBLCARIHR rows, BN number; a second line; complete moves the balance copy
    // and sends both lines, each with its bank and amount, to the server (PrgProc_MobBankaHrIsle)
    @Test fun bankaTahsilat() {
        // Adds bank operation type 4 on module 'C' with working type 'C', which the outgoing line
        // below selects.
        TestOturum.baslat(ortak + "INSERT INTO TBLBANKISLEM(ISLEM_BELGE_TIPI, SIRA, ISLEM_ADI, ISLEM_MODUL_KODU, ISLEM_CALISMA_TIPI, ISLEM_ACIKLAMA) VALUES(4, 2, 'Giden Havale', 'C', 'C', 'Havale')",
            ortakYerel + listOf("TBLKASAHR", "TBLKASAISLEM"))
        val f = menuAc<BankaIslemHR>("61813211411191912513818")
        val belge = f.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
        // Bank documents take the BN series.
        assertTrue(belge, belge.endsWith("BNMOB0070001"))
        f.BtnBelgeyeGirisClicked(f.findViewById(R.id.BtnBelgeyeGiris)); idle()
        // The first save has no bank account and is refused.
        satirKaydet(f, "C1", "200")
        bosMu("Banka Hesapkodu", "TBLBANKHR", "TBLCARIHR")
        // The bank is set but the customer is cleared, so the save is refused for the customer
        // code.
        yaz(f.findViewById(R.id.BANKA_HESAPKODU), "B1", f.findViewById(R.id.CMBK_KODU))
        f.findViewById<BtEdit>(R.id.CMBK_KODU).SetText(""); f.findViewById<BtEdit>(R.id.GIREN_TUTAR).SetText("200"); idle()
        kaydet(f, R.id.BtnKayit)
        bosMu("Cari Kod", "TBLBANKHR", "TBLCARIHR")
        yaz(f.findViewById(R.id.BANKA_HESAPKODU), "B1", f.findViewById(R.id.CMBK_KODU))
        // Moving focus off the account fills its name.
        assertEquals("Ziraat TL", f.findViewById<BtEdit>(R.id.BANKA_HESAPISIM).GetAsString())
        yaz(f.findViewById(R.id.CMBK_KODU), "C1", f.findViewById(R.id.GIREN_TUTAR))
        assertEquals("Ali Gıda", f.findViewById<BtEdit>(R.id.CMBK_ISIM).GetAsString())
        f.findViewById<BtEdit>(R.id.GIREN_TUTAR).SetText("200"); idle()
        kaydet(f, R.id.BtnKayit)
        // Type 3 comes from the seed, and B1 is record id 1.
        assertEquals(listOf(listOf(belge, "3", "1", "200")), yerelSatirlar("SELECT BELGE_NO, BELGE_TIPI, BANKA_HESAP_KODU_RECID, GIREN_TUTAR FROM TBLBANKHR"))
        // The customer row gets type "bn3" and a credit of 200.
        assertEquals(listOf(listOf(belge, "bn3", "200")), yerelSatirlar("SELECT BELGE_NO, BELGE_TIPI, ALACAK FROM TBLCARIHR"))
        assertEquals(listOf(listOf(belge)), yerelSatirlar("SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = 'BN'"))
        yaz(f.findViewById(R.id.BANKA_HESAPKODU), "B1", f.findViewById(R.id.CMBK_KODU))
        satirKaydet(f, "C1", "100")
        appInfo.userSettings.onlineAktarimVarmi = true
        f.BtnFisTamamlaClicked(f.findViewById(R.id.BtnFisTamamla)); idle(); evet()
        // Both lines reach the server in REC_NO order, each with bank 1.
        kadar { sutun("SELECT BELGE_NO, BANKA_HESAP_KODU_RECID, CMBK_KODU, GIREN_TUTAR FROM TBLBANKHR ORDER BY REC_NO") == listOf("$belge/1/C1/200.00000000", "$belge/1/C1/100.00000000") }
        kadar { yerelSatirlar("SELECT AKTARILDI FROM TBLBANKHR") == listOf(listOf("1"), listOf("1")) } // sent lines are not sent again
        // 500 - (200 + 100) = 200.
        kadar { yerelSatirlar("SELECT BAKIYE FROM ZZ_MOBCARIBAKIYE") == listOf(listOf("200")) }
        // an outgoing line to the customer lowers its remaining limit (it was raised)
        ExecuteSQL("CREATE TABLE IF NOT EXISTS ZZ_PRG_VIEWMOBCARIRISKLERI(CARI_KODU TEXT, KALAN_LIMIT REAL)"); ExecuteSQL("INSERT INTO ZZ_PRG_VIEWMOBCARIRISKLERI VALUES('C1', 1000)")
        val g = menuAc<BankaIslemHR>("61813211411191912513818")
        // Selects type 4, the outgoing operation seeded above.
        g.findViewById<BtComboBox>(R.id.BELGE_TIPI).BtComboData("4")
        g.BtnBelgeyeGirisClicked(g.findViewById(R.id.BtnBelgeyeGiris)); idle()
        yaz(g.findViewById(R.id.BANKA_HESAPKODU), "B1", g.findViewById(R.id.CMBK_KODU))
        // Focus moves to CIKAN_TUTAR because this line is outgoing.
        yaz(g.findViewById(R.id.CMBK_KODU), "C1", g.findViewById(R.id.CIKAN_TUTAR))
        g.findViewById<BtEdit>(R.id.CIKAN_TUTAR).SetText("200"); idle()
        kaydet(g, R.id.BtnKayit)
        // 1000 - 200 = 800 after saving the outgoing line.
        assertEquals(listOf(listOf("800")), yerelSatirlar("SELECT KALAN_LIMIT FROM ZZ_PRG_VIEWMOBCARIRISKLERI"))
    }

    // Cancelling the document also removes the ledger row of its saved line
    @Test fun modulKayitIptal() {
        TestOturum.baslat(ortak + kasa, ortakYerel + listOf("TBLMODULKAYITHR"))
        // Built directly rather than from a menu code.
        val f = Robolectric.buildActivity(ModulKayit::class.java).setup().get().also { idle() }
        val belge = f.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
        dokun(f.findViewById(R.id.BtnBelgeyeGiris))
        // Type "C" makes KAYIT_KOD a customer code.
        f.findViewById<BtComboBox>(R.id.KAYIT_TIPI).BtComboData("C")
        listOf(R.id.KAYIT_KOD to "C1", R.id.KAYIT_BA to "B", R.id.KAYIT_TUTAR to "100").forEach { (id, v) -> f.findViewById<BtEdit>(id).SetText(v) }
        kaydet(f, R.id.BtnKayit)
        // Side "B" lands as BORC 100 in the customer ledger.
        assertEquals(listOf(listOf("100")), yerelSatirlar("SELECT BORC FROM TBLCARIHR WHERE BELGE_NO = '$belge'"))
        // Cancels the document and confirms.
        f.BtnFisIptalClicked(f.findViewById(R.id.BtnFisIptal)); idle(); evet()
        assertEquals(emptyList<List<String>>(), yerelSatirlar("SELECT * FROM TBLCARIHR WHERE BELGE_NO = '$belge'"))
    }

    // A balanced debit/credit document (C1 debit, K1 credit) is saved with the MK number and flagged on completion; an unbalanced one is refused
    @Test fun modulKayit() {
        TestOturum.baslat(ortak + kasa, ortakYerel + listOf("TBLMODULKAYITHR"))
        val f = Robolectric.buildActivity(ModulKayit::class.java).setup().get().also { idle() }
        val belge = f.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
        // Module entries take the MK series.
        assertTrue(belge, belge.endsWith("MKMOB0070001"))
        dokun(f.findViewById(R.id.BtnBelgeyeGiris))
        // Sets the type, fills code, side and amount, then saves from the menu.
        fun satir(tip: String, kod: String, ba: String, tutar: String) {
            f.findViewById<BtComboBox>(R.id.KAYIT_TIPI).BtComboData(tip)
            listOf(R.id.KAYIT_KOD to kod, R.id.KAYIT_BA to ba, R.id.KAYIT_TUTAR to tutar).forEach { (id, v) -> f.findViewById<BtEdit>(id).SetText(v) }
            kaydet(f, R.id.BtnKayit)
        }
        // An empty side is refused.
        satir("C", "C1", "", "100")
        bosMu("Kayit Ba", "TBLMODULKAYITHR", "TBLCARIHR")
        // An empty code is refused.
        satir("C", "", "B", "100")
        bosMu("Cari Kod", "TBLMODULKAYITHR", "TBLCARIHR")
        satir("C", "C1", "B", "100")
        assertEquals(1, f.findViewById<ListView>(R.id.lvModulKayit).adapter.count)
        // The complete handler is called with the new-document button. Debit 100 against credit 0
        // is refused, and the flag stays null, read as ''.
        f.BtnFisTamamlaClicked(f.findViewById(R.id.BtnFisYeni)); idle()
        assertTrue(mesaj(), mesaj().contains("Toplam borç ile toplam alacak arasında fark olamaz!"))
        assertEquals(listOf(listOf("")), yerelSatirlar("SELECT IFNULL(AKTAR_KONTROL, '') FROM TBLMODULKAYITHR"))
        // Adds a cash credit of 100, so debit and credit balance.
        satir("K", "K1", "A", "100")
        // Side B goes to KAYIT_BORC and side A goes to KAYIT_ALACAK.
        assertEquals(listOf(listOf(belge, "C", "C1", "100", "0"), listOf(belge, "K", "K1", "0", "100")),
            yerelSatirlar("SELECT BELGE_NO, KAYIT_TIPI, KAYIT_KOD, KAYIT_BORC, KAYIT_ALACAK FROM TBLMODULKAYITHR ORDER BY REC_NO"))
        // Only the customer line writes to TBLCARIHR, with type "mdk".
        assertEquals(listOf(listOf(belge, "mdk", "100")), yerelSatirlar("SELECT BELGE_NO, BELGE_TIPI, BORC FROM TBLCARIHR"))
        assertEquals(listOf(listOf(belge)), yerelSatirlar("SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = 'MK'"))
        f.BtnFisTamamlaClicked(f.findViewById(R.id.BtnFisYeni)); idle(); evet()
        // Two module lines plus one customer row give three flags of 1.
        assertEquals(listOf(listOf("1"), listOf("1"), listOf("1")), yerelSatirlar("SELECT AKTAR_KONTROL FROM TBLMODULKAYITHR UNION ALL SELECT AKTAR_KONTROL FROM TBLCARIHR"))
        assertTrue(f.isFinishing)
    }

    // Debit lines 0,1 and 0,2 (a double sum of 0.30000000000000004) against a 0,3 credit balance at the cents: the document completes
    @Test fun modulKayitKurus() {
        TestOturum.baslat(ortak + kasa, ortakYerel + listOf("TBLMODULKAYITHR"))
        val f = Robolectric.buildActivity(ModulKayit::class.java).setup().get().also { idle() }
        dokun(f.findViewById(R.id.BtnBelgeyeGiris))
        // Each four-item list is destructured through List's component functions.
        for ((tip, kod, ba, tutar) in listOf(listOf("C", "C1", "B", "0,1"), listOf("C", "C1", "B", "0,2"), listOf("K", "K1", "A", "0,3"))) {
            f.findViewById<BtComboBox>(R.id.KAYIT_TIPI).BtComboData(tip)
            listOf(R.id.KAYIT_KOD to kod, R.id.KAYIT_BA to ba, R.id.KAYIT_TUTAR to tutar).forEach { (id, v) -> f.findViewById<BtEdit>(id).SetText(v) }
            kaydet(f, R.id.BtnKayit)
        }
        // 0.1 + 0.2 as doubles is 0.30000000000000004, but it equals 0.3 at cents, so completion
        // goes through.
        f.BtnFisTamamlaClicked(f.findViewById(R.id.BtnFisYeni)); idle(); evet()
        assertEquals(listOf(listOf("1"), listOf("1"), listOf("1")), yerelSatirlar("SELECT AKTAR_KONTROL FROM TBLMODULKAYITHR"))
    }

    // POS collection from C1 on POS account P1, two lines: TBLBANKAKKHR, TBLBANKHR and TBLCARIHR rows, KK number, POS slip preview (POSATLA),
    // complete moves the balance copy, marks every line and its bank rows and, online, sends the lines to the server
    @Test fun krediKartTahsilat() {
        // The list gains two elements: POS account P1 of type 8, open to branch 0, and the POSATLA
        // parameter.
        TestOturum.baslat(ortak + "INSERT INTO TBLBANKASB(BANKA_HESAP_KODU, BANKA_HESAP_ISIM, BANKA_HESAP_TIPI, HESAP_DURUM, ACIK_SUBELER) VALUES('P1', 'Garanti POS', 8, 0, '(0)')" +
            prm("BANKA", "POSATLA"), ortakYerel + listOf("TBLKASAHR"))
        val f = menuAc<BanKrediKart>("18162021141111615193511")
        val belge = f.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
        assertTrue(belge, belge.endsWith("KKMOB00700001"))
        // P1 is filled in on opening; it is the only account of that type.
        assertEquals("P1", f.findViewById<BtEdit>(R.id.KK_BANKA_KODU).GetAsString())
        f.BtnBelgeyeGirisClicked(f.findViewById(R.id.BtnBelgeyeGiris)); idle()
        // The header without a customer is refused.
        bosMu("Cari Kodu")
        yaz(f.findViewById(R.id.CARI_KODU), "C1", f.findViewById(R.id.EVRAK_NO))
        assertEquals("Ali Gıda", f.findViewById<BtEdit>(R.id.CARI_ADI).GetAsString())
        f.BtnBelgeyeGirisClicked(f.findViewById(R.id.BtnBelgeyeGiris)); idle()
        // GCKOD is preset to "G".
        assertEquals("G", f.findViewById<BtComboBox>(R.id.GCKOD).BtDataText())
        f.findViewById<BtEdit>(R.id.KK_SAHIBI).SetText("Ali Veli")
        f.findViewById<BtComboBox>(R.id.KK_KART_TIPI).SetSelection(0)
        // Selecting the third installment entry stores KK_TAKSIT_SAYISI 3, as checked below.
        f.findViewById<BtComboBox>(R.id.KK_TAKSIT_SAYISI2).SetSelection(2)
        f.findViewById<BtEdit>(R.id.KK_CEKILEN_TUTAR).SetText("250"); idle()
        kaydet(f, R.id.BtnKayit)
        assertEquals(listOf(listOf(belge, "C1", "G", "1", "250", "3", "Ali Veli")),
            yerelSatirlar("SELECT BELGE_NO, CARI_KODU, GCKOD, ISLEM_YERI, KK_CEKILEN_TUTAR, KK_TAKSIT_SAYISI, KK_SAHIBI FROM TBLBANKAKKHR"))
        // The linked bank row has type 25 and module "kk".
        assertEquals(listOf(listOf(belge, "25", "kk", "250")), yerelSatirlar("SELECT BELGE_NO, BELGE_TIPI, MODUL_KOD, GIREN_TUTAR FROM TBLBANKHR"))
        // The customer row gets type "bn25" and a credit of 250.
        assertEquals(listOf(listOf(belge, "bn25", "250")), yerelSatirlar("SELECT BELGE_NO, BELGE_TIPI, ALACAK FROM TBLCARIHR"))
        assertEquals(listOf(listOf(belge)), yerelSatirlar("SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = 'KK'"))
        f.BtnBankaYazdirClicked(f.findViewById(R.id.BtnBankaYazdir)); idle(); evet()
        kadar { fisler().isNotEmpty() }   // the balance is read from the service off the UI thread
        val fis = fisMetni()
        assertTrue(fis, fis.contains("KREDİ KARTI TAHSILAT MAKBUZU") && fis.contains(belge) && fis.contains("Ali Gıda"))
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        f.findViewById<BtEdit>(R.id.KK_SAHIBI).SetText("Ali Veli")
        f.findViewById<BtComboBox>(R.id.KK_KART_TIPI).SetSelection(0)
        // The second line takes the first installment entry and an amount of 50.
        f.findViewById<BtComboBox>(R.id.KK_TAKSIT_SAYISI2).SetSelection(0)
        f.findViewById<BtEdit>(R.id.KK_CEKILEN_TUTAR).SetText("50"); idle()
        kaydet(f, R.id.BtnKayit)
        f.BtnBankaYazdirClicked(f.findViewById(R.id.BtnBankaYazdir)); idle(); evet()
        kadar { fisMetni().contains("-300,00 TL") }   // both lines are taken off the printed balance (service balance 0 - 300)
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        appInfo.userSettings.onlineAktarimVarmi = true
        f.BtnFisTamamlaClicked(f.findViewById(R.id.BtnFisTamamla)); idle(); evet()
        kadar { yerelSatirlar("SELECT AKTAR_KONTROL FROM TBLBANKAKKHR") == listOf(listOf("1"), listOf("1")) }
        // Every bank row is flagged and has MIKTAR 1.
        assertEquals(listOf(listOf("1", "1"), listOf("1", "1")), yerelSatirlar("SELECT AKTAR_KONTROL, MIKTAR FROM TBLBANKHR"))
        // 500 - (250 + 50) = 200.
        kadar { yerelSatirlar("SELECT BAKIYE FROM ZZ_MOBCARIBAKIYE") == listOf(listOf("200")) }
        kadar { sunucuSay("TBLBANKAKKHR WHERE BELGE_NO = '$belge' AND CARI_KODU = 'C1'") == 2 }
        kadar { yerelSatirlar("SELECT AKTARILDI FROM TBLBANKHR") == listOf(listOf("1"), listOf("1")) } // the bank rows follow, the transfer's last step
        // completing the sent document again leaves the balance as it is
        appInfo.userSettings.onlineAktarimVarmi = false
        val g = menuAc<BanKrediKart>("18162021141111615193511")
        // The customer goes in first, then the old number loads its two lines.
        yaz(g.findViewById(R.id.CARI_KODU), "C1", g.findViewById(R.id.EVRAK_NO))
        yaz(g.findViewById(R.id.BELGE_NO), belge, g.findViewById(R.id.EVRAK_NO))
        assertEquals(2, g.findViewById<ListView>(R.id.lvBanKredi).adapter.count)
        // Counts the slips already shown, so the wait below sees a new one.
        val fisSayisi = fisler().size
        g.BtnFisTamamlaClicked(g.findViewById(R.id.BtnFisTamamla)); idle(); evet()
        // The balance stays at 200 when the document is completed a second time.
        assertEquals(listOf(listOf("200")), yerelSatirlar("SELECT BAKIYE FROM ZZ_MOBCARIBAKIYE"))
        kadar { fisler().size > fisSayisi }   // the POS slip follows the completion
    }

    // Company card F1, line booked to GL account 770: with accounting integration completing sends the voucher line to the server,
    // and with KKART_ISKONTO_AKTIF it offers the payment-detail print
    @Test fun krediKartMuhasebe() {
        // Company card F1 of type 9 with one card row, POS account P1, GL account 770, and the
        // accounting and discount parameters.
        TestOturum.baslat(ortak + listOf("INSERT INTO TBLBANKASB(BANKA_HESAP_KODU, BANKA_HESAP_ISIM, BANKA_HESAP_TIPI, HESAP_DURUM, ACIK_SUBELER) VALUES('F1', 'Şirket Kartı', 9, 0, '(0)'), ('P1', 'Garanti POS', 8, 0, '(0)')",
            "INSERT INTO TBLBANKAFIRMAKK(BANKA_HESAP_KODU, KART_SAHIBI, KART_NO) VALUES('F1', 'Veli', '4543')", "INSERT INTO TBLMUHSB(HESAP_KODU, HESAP_ADI, HESAP_TURU) VALUES('770', 'Genel Giderler', 'M')",
            prm("MUHENTEGRE", "MUHASEBE_ENTEGRE_MI"), prm("BANKA", "KKART_ISKONTO_AKTIF")), ortakYerel + listOf("TBLKASAHR", "TBLBANKAFIRMAKK"))
        val f = menuAc<BanKrediKart>("18162021141111615193511")
        val belge = f.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
        // Type "M" makes CARI_KODU take a GL account code.
        f.findViewById<BtComboBox>(R.id.KK_KAYIT_TIPI).BtComboData("M")
        yaz(f.findViewById(R.id.CARI_KODU), "770", f.findViewById(R.id.EVRAK_NO))
        assertEquals("Genel Giderler", f.findViewById<BtEdit>(R.id.CARI_ADI).GetAsString())
        assertEquals("", f.findViewById<BtEdit>(R.id.KK_BANKA_KODU).GetAsString()) // two card accounts: none is preset
        f.BtnBelgeyeGirisClicked(f.findViewById(R.id.BtnBelgeyeGiris)); idle()
        // With no card account, the header is refused.
        bosMu("Kk Banka Kodu")
        yaz(f.findViewById(R.id.KK_BANKA_KODU), "F1", f.findViewById(R.id.EVRAK_NO))
        f.BtnBelgeyeGirisClicked(f.findViewById(R.id.BtnBelgeyeGiris)); idle()
        // Picks the card entry at index 1.
        f.findViewById<BtComboBox>(R.id.FIRMA_KART_NO).SetSelection(1)
        f.findViewById<BtEdit>(R.id.KK_TAKSIT_SAYISI).SetText("1")
        f.findViewById<BtEdit>(R.id.KK_CEKILEN_TUTAR).SetText("80"); idle()
        kaydet(f, R.id.BtnKayit)
        // The GL row has a credit of 80; this table spells the number column BELGENO.
        assertEquals(listOf(listOf(belge, "770", "80", "kk")), yerelSatirlar("SELECT BELGENO, HESAPKODU, ALACAK, MODUL_KOD FROM TBLMUHHR"))
        f.BtnFisTamamlaClicked(f.findViewById(R.id.BtnFisTamamla)); idle(); evet()
        // Completion asks whether to print the payment detail.
        assertTrue(mesaj(), mesaj().contains("Ödeme Detayını Yazdırmak"))
        // Polls the server for the voucher line.
        kadar { sunucuSay("TBLMUHHR WHERE BELGENO = '$belge' AND HESAPKODU = '770' AND ALACAK = 80 AND MODUL_KOD = 'kk'") == 1 }
    }

    // Bank opening entry opened from the menu: a type 21 (incoming) opening line for B1 goes to TBLBANKHR; complete flags it, and "Belgeleri Aktar" sends it to the server;
    // an empty account is refused
    @Test fun bankaAcilis() {
        // Adds bank operation type 21 on module 'A' for the opening entry.
        TestOturum.baslat(ortak + "INSERT INTO TBLBANKISLEM(ISLEM_BELGE_TIPI, SIRA, ISLEM_ADI, ISLEM_MODUL_KODU, ISLEM_CALISMA_TIPI, ISLEM_ACIKLAMA) VALUES(21, 2, 'Açılış Giriş', 'A', 'G', 'Banka Açılış')",
            ortakYerel + listOf("TBLKASAHR"))
        val f = menuAc<BankaAcilisHR>("61813211411113912919818")
        val belge = f.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
        assertTrue(belge, belge.endsWith("BNMOB0070001"))
        // Type 21 is preset.
        assertEquals("21", f.findViewById<BtComboBox>(R.id.BELGE_TIPI).BtDataText())
        f.BtnBelgeyeGirisClicked(f.findViewById(R.id.BtnBelgeyeGiris)); idle()
        // An amount without an account is refused.
        f.findViewById<BtEdit>(R.id.GIREN_TUTAR).SetText("1000"); idle()
        kaydet(f, R.id.BtnKayit)
        bosMu("Banka Hesapkodu", "TBLBANKHR")
        yaz(f.findViewById(R.id.BANKA_HESAPKODU), "B1", f.findViewById(R.id.GIREN_TUTAR))
        assertEquals("Ziraat TL", f.findViewById<BtEdit>(R.id.BANKA_HESAPISIM).GetAsString())
        assertEquals(1000.0, f.findViewById<BtEdit>(R.id.GIREN_TUTAR).GetAsFloat(), 0.0)   // the refused save kept the amount entered
        kaydet(f, R.id.BtnKayit)
        // The opening line is stored with module "bn" and bank record id 1.
        assertEquals(listOf(listOf(belge, "21", "1", "1000", "bn")), yerelSatirlar("SELECT BELGE_NO, BELGE_TIPI, BANKA_HESAP_KODU_RECID, GIREN_TUTAR, MODUL_KOD FROM TBLBANKHR"))
        assertEquals(1, f.findViewById<ListView>(R.id.lvBankaAcilisHR).adapter.count)
        f.BtnFisTamamlaClicked(f.findViewById(R.id.BtnFisTamamla)); idle(); evet()
        // Completion flags the line locally.
        kadar { yerelSatirlar("SELECT AKTAR_KONTROL FROM TBLBANKHR") == listOf(listOf("1")) }
        assertTrue(f.isFinishing)
        // Builds the sync screen and makes it the appContext.
        val v = Robolectric.buildActivity(VeriTabaniSecimliSenkron::class.java).setup().get().also { appContext = it }
        // The button that sends documents, confirmed with Yes.
        v.findViewById<View>(R.id.btnBelgeleriAktar).performClick(); idle(); evet()
        // Passes a larger argument to kadar than its other calls, then polls the server for the
        // 1000 line.
        kadar(30) { sunucuSay("TBLBANKHR WHERE BELGE_NO = '$belge' AND GIREN_TUTAR = 1000") == 1 }
    }
}
