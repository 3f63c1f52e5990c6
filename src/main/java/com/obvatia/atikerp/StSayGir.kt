/*
 * Runs a stock count entry screen whose counted lines are rows of TBLSTOKLPSSAYIM, grouped by a
 * document number in BELGE_NO. On start it proposes the next document number from the TBLNUMMAS
 * series row and wires listeners on the header panel (PnlSayimUst), the line panel (PnlKalem) and
 * the line list (PnlKalemListe). The header must pass BtnBelgeyeGirisClicked before lines can be
 * entered; that call locks the header, opens both line panels and sets ustBilgiKontrol. A line is
 * saved through BtnKalemKayit's BtBeforePost, which is reached from the stock code field in quick
 * mode, from the quantity field, or from the save button. After each save or delete the list is
 * rebuilt by KalemListeYenile. Completing or cancelling the document restarts the activity, so the
 * next instance computes a fresh document number.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.NestedScrollView
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtCheck
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.Libs.GetStokIsim
import com.obvatia.atikerp.Libs.GetStokKoduByRecID
import com.obvatia.atikerp.Libs.GetStokRecID
import com.obvatia.atikerp.Libs.SayimOnlineAktarim
import com.obvatia.atikerp.Libs.genelPrm
import com.obvatia.atikerp.adapters.StSayGirKalem
import com.obvatia.atikerp.adapters.StSayGirKalemAdapter
import com.obvatia.bitekmobil.BaglantiKontrol2
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtCheckEventListener
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtFieldsToPanel
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtPanelEventListener
import com.obvatia.bitekmobil.BtPanelToFields
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.GetMonthFirstDiff
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo

import java.text.SimpleDateFormat
import java.util.Calendar

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class StSayGir : BtAltForm() {

    /**
     * Adapter for lvStSayGir; KalemListeYenile replaces it with a new instance on every refresh.
     */
    private var kalemAdapter: StSayGirKalemAdapter? = null
    /**
     * When true, a line may be saved with a quantity of zero or less; mirrors SIFIR_GIRIS and is
     * written back into that checkbox by BtBeforeNewRec.
     */
    var sifirGirisi = false
    /**
     * Becomes true once BtnBelgeyeGirisClicked accepts the header; BELGE_NO's exit handler resets
     * it when the number matches no saved rows, and PnlKalem's open/close handler retries header
     * confirmation while it is false.
     */
    var ustBilgiKontrol = false
    /**
     * Rows shown in the list, rebuilt by KalemListeYenile; its size sets the list height, and
     * BtnFisTamamlaClicked does nothing while it is empty.
     */
    private var kalemVeriler = ArrayList<StSayGirKalem>()
    /**
     * Number proposed in onCreate, restored whenever BELGE_NO is left empty or names a document
     * with no rows.
     */
    var defBelgeNo = ""
    /**
     * Inserted into the generated series between the month part and "0MOB".
     */
    var modulSeri = "SY"
    /**
     * Set from STOK_KODU on enter and on long-click editing; cleared after every save, delete and
     * new-record reset.
     */
    var lastStokKodu = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_st_say_gir)
        // Replaces the process-wide default uncaught exception handler, not just this screen's.
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(formAdi = "Sayim Islemleri"))
        cl = findViewById(R.id.clStSayGir)
        pnlList.add(findViewById(R.id.PnlSayimUst))
        pnlList.add(findViewById(R.id.PnlKalem))

        val lblBilgi = findViewById<BtLabel>(R.id.lblBilgi)
        lblBilgi.text = GirisBilgi()

        // Applies the stored EkranDizaynType setting to both registered panels.
        for (pnl in pnlList) {
            pnl.btDizaynType = KayitliVeriInt("EkranDizaynType")
        }

        title = "Sayım İşlemleri"

        // Depot code and name fields are shown only when the general parameter rec_DEPO_UYGULAMASI
        // is on.
        findViewById<BtEdit>(R.id.UST_DEPO_KODU).btVisible = genelPrm.rec_DEPO_UYGULAMASI
        findViewById<BtEdit>(R.id.UST_DEPO_ADI).btVisible = findViewById<BtEdit>(R.id.UST_DEPO_KODU).btVisible


        val sdfYears = SimpleDateFormat("yy")
        val cal = Calendar.getInstance()
        // The series is the two-digit year, GetMonthFirstDiff of the zero-based month, modulSeri,
        // "0MOB", and the user ID padded by BasinaEkle to 3 with '0'; user ID 7 gives a tail of
        // "SY0MOB007" after the month part.
        var seri = sdfYears.format(cal.time) + GetMonthFirstDiff(cal.get(Calendar.MONTH)) + modulSeri + "0MOB" + BasinaEkle(appInfo.appUserID.toString(), 3, '0')

        // Looks up the last number stored for this series under module 'SY0'; BtBeforePost writes
        // that same row.
        var ads = SQLQuery("SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = 'SY0' AND MAS_SERI = '" + seri + "'")

        if (ads.Found()) {
            // When a last number exists, GetString pulls the part after the series prefix, it is
            // parsed, incremented and padded to 4, so a stored counter of 0041 yields seri +
            // "0042"; an empty value or missing row starts at "0001".
            if (ads.FieldByName("MAS_SONNO").AsString().length > 0) {
                findViewById<BtEdit>(R.id.BELGE_NO).SetText(seri + BasinaEkle((GetString(ads.FieldByName("MAS_SONNO").AsString(), seri.length, 4).toInt() + 1).toString(), 4, '0'))
            } else {
                findViewById<BtEdit>(R.id.BELGE_NO).SetText(seri + "0001")
            }
        } else {
            findViewById<BtEdit>(R.id.BELGE_NO).SetText(seri + "0001")
        }
        defBelgeNo = findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
        ads.Close()

        // Fills TARIH with a date using type 0, both at start and when the header is reset.
        findViewById<BtEdit>(R.id.TARIH).setDateWithType(0)

        findViewById<BtEdit>(R.id.BELGE_NO).setBtEditEventListener(object : BtEditEventListener {
            // Leaving BELGE_NO either reopens an existing document or resets the screen for a new
            // one; an empty field falls back to defBelgeNo first.
            override fun BtExit() {
                if (findViewById<BtEdit>(R.id.BELGE_NO).IsNull()) {
                    findViewById<BtEdit>(R.id.BELGE_NO).SetText(defBelgeNo)
                }

                var q = BtQuery()
                q.sql.text = "SELECT * FROM TBLSTOKLPSSAYIM WHERE BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText()
                q.Open()
                // An existing document copies its header fields and depot code from the first row
                // of the query, then runs header confirmation so the line panels open and the list
                // loads.
                if (q.Found()) {
                    var pnl = findViewById<BtPanel>(R.id.PnlSayimUst)

                    BtFieldsToPanel(pnl, q)
                    findViewById<BtEdit>(R.id.UST_DEPO_KODU).SetText(q.FieldByName("DEPO_KODU").AsString())
                    BtnBelgeyeGirisClicked(findViewById(R.id.BtnBelgeyeGiris))
                } else {
                    // An unknown number resets the header to a new document with the default
                    // number and date, closes and locks both line panels, and collapses the list
                    // to DpToPx(1f).
                    findViewById<BtPanel>(R.id.PnlSayimUst).BtClearValues()
                    findViewById<BtEdit>(R.id.BELGE_NO).SetText(defBelgeNo)
                    findViewById<BtEdit>(R.id.TARIH).setDateWithType(0)
                    findViewById<BtPanel>(R.id.PnlKalem).Close()
                    findViewById<BtPanel>(R.id.PnlKalemListe).Close()
                    findViewById<BtPanel>(R.id.PnlKalem).btOpenable = false
                    findViewById<BtPanel>(R.id.PnlKalemListe).btOpenable = false
                    ustBilgiKontrol = false
                    val lvLp = findViewById<ListView>(R.id.lvStSayGir).layoutParams as LinearLayout.LayoutParams
                    lvLp.height = DpToPx(1f)
                    findViewById<ListView>(R.id.lvStSayGir).layoutParams = lvLp
                }
                q.Close()
            }
        })

        findViewById<BitekBt>(R.id.BtnRehBelgeNo).setBitekBtEventListener(object : BitekBtEventListener {
            // After picking a number from the guide, runs the same exit logic as typing one.
            override fun BtAfterGuide() {
                findViewById<BtEdit>(R.id.BELGE_NO).btEditEventListener?.BtExit()
            }
        })

        findViewById<BtCheck>(R.id.HIZLI_GIRIS).setBtCheckEventListener(object : BtCheckEventListener {
            // Quick entry fixes the quantity to "1.00", disables it and sends focus from STOK_KODU
            // back to itself, so each scanned code is saved at once by STOK_KODU's exit handler;
            // unchecking clears the quantity and routes focus to GCMIK again.
            override fun BtCheckChange(btrw: Boolean) {
                if (btrw) {
                    findViewById<BtEdit>(R.id.GCMIK).SetText("1.00")
                    findViewById<BtEdit>(R.id.GCMIK).setBtEnable(false)
                    findViewById<BtEdit>(R.id.STOK_KODU).setNextFocusDownId(findViewById<BtEdit>(R.id.STOK_KODU).id)
                } else {
                    findViewById<BtEdit>(R.id.GCMIK).SetText("")
                    findViewById<BtEdit>(R.id.GCMIK).setBtEnable(true)
                    findViewById<BtEdit>(R.id.STOK_KODU).setNextFocusDownId(findViewById<BtEdit>(R.id.GCMIK).id)
                }
            }
        })

        findViewById<BtCheck>(R.id.SIFIR_GIRIS).setBtCheckEventListener(object : BtCheckEventListener {
            // Only mirrors the checkbox into sifirGirisi, which the quantity checks and
            // BtBeforePost read.
            override fun BtCheckChange(btrw: Boolean) {
                if (btrw) {
                    sifirGirisi = true
                    println("sifirGirisi :" + sifirGirisi.toString())

                } else {
                    sifirGirisi = false
                    println("sifirGirisi :" + sifirGirisi.toString())
                }
            }
        })

        findViewById<BtEdit>(R.id.STOK_KODU).setBtEditEventListener(object : BtEditEventListener {
            // Resolves the typed value first as a stock code in TBLSTOKSB, then as a barcode in
            // TBLSTOKBARSB mapped back through GetStokKoduByRecID, and replaces the field with the
            // resolved code and its name.
            override fun BtExit() {
                println("BtExit")
                findViewById<BtEdit>(R.id.STOK_ADI).SetText("")
                if (findViewById<BtEdit>(R.id.STOK_KODU).NotIsNull()) {
                    var s = ""
                    var ads = SQLQuery("SELECT STOK_KODU FROM TBLSTOKSB WHERE STOK_KODU = " + findViewById<BtEdit>(R.id.STOK_KODU).SQLText())

                    if (ads.Found()) {
                        s = ads.FieldByName("STOK_KODU").AsString()
                    }

                    if (s.length == 0) {
                        ads = SQLQuery("SELECT * FROM TBLSTOKBARSB WHERE BARKOD = " + findViewById<BtEdit>(R.id.STOK_KODU).SQLText())

                        if (ads.Found()) {
                            s = GetStokKoduByRecID(ads.FieldByName("STOK_KODU_RECID").AsInteger())
                        }
                    }

                    // When neither lookup matches and the field is not empty, a message is shown
                    // and the line panel is reset through BtBeforeNewRec before returning.
                    if (s.length == 0) {
                        if (findViewById<BtEdit>(R.id.STOK_KODU).text.isNotEmpty()) {
                            BtMes("Kod Bulunmadı: \n " + findViewById<BtEdit>(R.id.STOK_KODU).GetAsString() + " ")
                            findViewById<BitekBt>(R.id.BtnKalemKayit).bitekBtEventListener?.BtBeforeNewRec()
                            return
                        }
                    }
                    findViewById<BtEdit>(R.id.STOK_KODU).SetText(s)
                    findViewById<BtEdit>(R.id.STOK_ADI).SetText(GetStokIsim(s))

                    // In quick entry the line is saved right after the code resolves, with the
                    // fixed quantity of 1.00.
                    if (findViewById<BtCheck>(R.id.HIZLI_GIRIS).isChecked) {
                        findViewById<BitekBt>(R.id.BtnKalemKayit).bitekBtEventListener?.BtBeforePost()
                    }
                }
            }

            override fun BtEnter() {
                lastStokKodu = findViewById<BtEdit>(R.id.STOK_KODU).GetAsString()
            }
        })

        findViewById<BtEdit>(R.id.GCMIK).setBtEditEventListener(object : BtEditEventListener {
            override fun BtEnter() {
                // Focus stays on GCMIK while the stock code is empty or, with zero entry off, the
                // quantity is 0 or less; otherwise it moves back to STOK_KODU.
                if (findViewById<BtEdit>(R.id.STOK_KODU).IsNull() || (!sifirGirisi && findViewById<BtEdit>(R.id.GCMIK).BtDataText().toDouble() <= 0.0))
                    findViewById<BtEdit>(R.id.GCMIK).setNextFocusDownId(findViewById<BtEdit>(R.id.GCMIK).id)
                else
                    findViewById<BtEdit>(R.id.GCMIK).setNextFocusDownId(findViewById<BtEdit>(R.id.STOK_KODU).id)
            }

            override fun BtExit() {
                // Same rule as on enter; when it passes, leaving GCMIK saves the line. With
                // sifirGirisi false a quantity of 0 keeps focus here, with it true the line is
                // saved.
                if (findViewById<BtEdit>(R.id.STOK_KODU).IsNull() || (!sifirGirisi && findViewById<BtEdit>(R.id.GCMIK).BtDataText().toDouble() <= 0.0))
                    findViewById<BtEdit>(R.id.GCMIK).setNextFocusDownId(findViewById<BtEdit>(R.id.GCMIK).id)
                else {
                    findViewById<BitekBt>(R.id.BtnKalemKayit).bitekBtEventListener?.BtBeforePost()

                    findViewById<BtEdit>(R.id.GCMIK).setNextFocusDownId(findViewById<BtEdit>(R.id.STOK_KODU).id)
                }
            }
        })

        findViewById<BitekBt>(R.id.BtnSTOK_KODURehber).setBitekBtEventListener(object : BitekBtEventListener {
            override fun BtAfterGuide() {
                // After choosing a stock from the guide, focus moves to the quantity unless quick
                // entry is on.
                if (!findViewById<BtCheck>(R.id.HIZLI_GIRIS).isChecked)
                    findViewById<BtEdit>(R.id.GCMIK).Focus()
            }
        })

        findViewById<BitekBt>(R.id.BtnKalemKayit).setBitekBtEventListener(object : BitekBtEventListener {
            // Clears the line panel with BtClearValues(10), restores the zero-entry checkbox from
            // sifirGirisi, refills "1.00" in quick entry and focuses the stock code.
            override fun BtBeforeNewRec() {
                findViewById<BtPanel>(R.id.PnlKalem).BtClearValues(10)

                findViewById<BtCheck>(R.id.SIFIR_GIRIS).isChecked = sifirGirisi

                if (findViewById<BtCheck>(R.id.HIZLI_GIRIS).isChecked) {
                    findViewById<BtEdit>(R.id.GCMIK).SetText("1.00")
                }
                lastStokKodu = ""
                findViewById<BtEdit>(R.id.STOK_KODU).Focus()
            }

            override fun BtBeforePost() {
                // Saves only when the line panel's required fields pass and the quantity is above
                // 0, or sifirGirisi is set.
                if (findViewById<BtPanel>(R.id.PnlKalem).BtCheckUnBoundFields() && (sifirGirisi || findViewById<BtEdit>(R.id.GCMIK).BtDataText().toDouble() > 0.0)) {

                    var q = BtQuery()
                    // The series row is keyed by the first 12 characters of BELGE_NO, while
                    // onCreate looks it up by the computed seri, so the two match only when seri
                    // is 12 characters long.
                    q.sql.text = "SELECT * FROM TBLNUMMAS WHERE MAS_MODUL = 'SY0' AND MAS_SERI = '" + GetString(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText(),  0, 12).replace("'", "''") + "'"
                    q.Open()
                    if (q.Found()) {
                        q.Edit()
                    } else {
                        q.Insert()
                    }

                    q.FieldByName("MAS_MODUL").setAsString("SY0")
                    q.FieldByName("MAS_SERI").setAsString(GetString(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText(), 0, 12))
                    // Stores the whole current document number as the last number, which the next
                    // onCreate increments.
                    q.FieldByName("MAS_SONNO").setAsString(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())
                    q.Post()

                    if (!q.Found()) {
                        BtMes(".::Bilgi::.", "Belge Numaratörü İçin\n Yeni Seri Açıldı")
                    }
                    q.Close()

                    val stRid: Int = GetStokRecID(findViewById<BtEdit>(R.id.STOK_KODU).GetAsString())
                    // An edited line (REC_NO set) is loaded by its record number; a new line looks
                    // for an existing row with the same stock and document.
                    var ls = if (findViewById<BtEdit>(R.id.REC_NO).NotIsNull()) SQLQuery("SELECT * FROM TBLSTOKLPSSAYIM WHERE REC_NO = " + findViewById<BtEdit>(R.id.REC_NO).SQLText()) else SQLQuery("SELECT * FROM TBLSTOKLPSSAYIM WHERE STOK_KODU_RECID = " + stRid.toString() + " AND BELGE_NO = '" + findViewById<BtEdit>(R.id.BELGE_NO).GetAsString().replace("'", "''") + "' "   )

                    var oldMik = 0.0
                    // Three cases: REC_NO set edits that row and takes the panel quantity as is; a
                    // matching stock row is edited and its old quantity kept in oldMik; otherwise
                    // a new row is inserted.
                    if (findViewById<BtEdit>(R.id.REC_NO).NotIsNull()) {
                        ls.Edit()
                    } else if (ls.Found()) {
                        ls.Edit()
                        oldMik = ls.FieldByName("GCMIK").AsFloat().toDouble()
                    } else {
                        ls.Insert()
                    }

                    // Header fields are written before line fields, so a field present on both
                    // panels takes the line value.
                    BtPanelToFields(findViewById<BtPanel>(R.id.PnlSayimUst), ls)
                    BtPanelToFields(findViewById<BtPanel>(R.id.PnlKalem), ls)

                    ls.FieldByName("STOK_KODU_RECID").setAsInteger(stRid)

                    // a new entry for an already counted item adds to the stored quantity
                    if (oldMik != 0.0 && findViewById<BtEdit>(R.id.REC_NO).IsNull()) {
                        // Example: stored 3 and entered 2 saves 5; scanning one code three times
                        // in quick entry gives 3.
                        ls.FieldByName("GCMIK").setAsFloat(oldMik + findViewById<BtEdit>(R.id.GCMIK).GetAsFloat())
                    }
                    ls.FieldByName("DEPO_KODU").setAsString(findViewById<BtEdit>(R.id.UST_DEPO_KODU).GetAsString())
                    // Every row saved here is marked with MOBIL_FLAG 1.
                    ls.FieldByName("MOBIL_FLAG").setAsInteger(1)
                    ls.Post()
                    ls.Close()

                    KalemListeYenile()
                    findViewById<BtEdit>(R.id.STOK_KODU).setText("")
                    lastStokKodu = ""

                    val actiity = appContext as Activity
                    val imm = actiity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(findViewById<BtEdit>(R.id.STOK_KODU).windowToken, 0)

                    // Both check states are saved before clearing the panel and restored after it,
                    // so the quick and zero entry modes survive each save.
                    val hizliGirisChecked = findViewById<BtCheck>(R.id.HIZLI_GIRIS).isChecked
                    val sifirGirisiChecked = findViewById<BtCheck>(R.id.SIFIR_GIRIS).isChecked
                    println("sifirgirischecked :" + sifirGirisiChecked.toString())

                    findViewById<BtPanel>(R.id.PnlKalem).BtClearValues()

                    findViewById<BtCheck>(R.id.HIZLI_GIRIS).isChecked = hizliGirisChecked
                    findViewById<BtCheck>(R.id.SIFIR_GIRIS).isChecked = sifirGirisiChecked

                    // Quick entry just refills the fixed quantity so scanning continues; otherwise
                    // the full new-record reset runs.
                    if (findViewById<BtCheck>(R.id.HIZLI_GIRIS).isChecked) {
                        findViewById<BtEdit>(R.id.GCMIK).SetText("1.00")
                    } else {
                        BtBeforeNewRec()
                    }
                }
            }

            override fun BtBeforeDelete() {
                // Deletes only the row whose REC_NO is loaded into the panel, then rebuilds the
                // list and resets the line fields as BtBeforeNewRec does.
                if (findViewById<BtEdit>(R.id.REC_NO).NotIsNull()) {
                    var ls = SQLQuery("SELECT * FROM TBLSTOKLPSSAYIM WHERE REC_NO = " + findViewById<BtEdit>(R.id.REC_NO).SQLText())

                    if (ls.Found()) {
                        ls.Delete()
                        KalemListeYenile()

                        findViewById<BtPanel>(R.id.PnlKalem).BtClearValues(10)
                        if (findViewById<BtCheck>(R.id.HIZLI_GIRIS).isChecked) {
                            findViewById<BtEdit>(R.id.GCMIK).SetText("1.00")
                        }
                        lastStokKodu = ""
                        if (!findViewById<BtCheck>(R.id.HIZLI_GIRIS).isChecked)
                            findViewById<BtEdit>(R.id.STOK_KODU).Focus()
                    }
                }
            }
        })

        findViewById<BtPanel>(R.id.PnlKalemListe).setBtPanelEventListener(object : BtPanelEventListener {
            override fun BtOpenChange() {
                // Opening the list sizes it to all rows, e.g. 3 rows give DpToPx(183f); closing
                // shrinks it to DpToPx(1f).
                if (findViewById<BtPanel>(R.id.PnlKalemListe).btOpened) {
                    val lvLp = findViewById<ListView>(R.id.lvStSayGir).layoutParams as LinearLayout.LayoutParams
                    lvLp.height = DpToPx(kalemVeriler.size * 61f)
                    findViewById<ListView>(R.id.lvStSayGir).layoutParams = lvLp
                } else {
                    val lvLp = findViewById<ListView>(R.id.lvStSayGir).layoutParams as LinearLayout.LayoutParams
                    lvLp.height = DpToPx(1f)
                    findViewById<ListView>(R.id.lvStSayGir).layoutParams = lvLp
                }
            }
        })

        findViewById<ListView>(R.id.lvStSayGir).setOnItemLongClickListener(object : AdapterView.OnItemLongClickListener {
            // Loads the long-pressed row by its record number into the line panel and sets REC_NO,
            // so the next save overwrites that row's quantity instead of adding to it.
            override fun onItemLongClick(adapterView: AdapterView<*>?, view: View?, postion: Int, id: Long): Boolean {
                val q = SQLQuery("SELECT TBLSTOKSB.STOK_KODU AS STOK_KODU, TBLSTOKSB.STOK_ADI AS STOK_ADI, TBLSTOKLPSSAYIM.REC_NO AS KAYIT_NO, TBLSTOKLPSSAYIM.GCMIK AS GCMIK FROM TBLSTOKLPSSAYIM, TBLSTOKSB WHERE TBLSTOKSB.REC_NO = TBLSTOKLPSSAYIM.STOK_KODU_RECID AND TBLSTOKLPSSAYIM.REC_NO = " + kalemVeriler.get(postion).recNo)
                // Quick entry is switched off so the loaded quantity can be edited.
                findViewById<BtCheck>(R.id.HIZLI_GIRIS).setSelect(false)
                findViewById<BtPanel>(R.id.PnlKalem).BtClearValues()
                if (q.Found()) {
                    BtFieldsToPanel(findViewById<BtPanel>(R.id.PnlKalem), q)
                    findViewById<BtEdit>(R.id.REC_NO).SetText(q.FieldByName("KAYIT_NO").AsInteger().toString())
                    findViewById<BtPanel>(R.id.PnlSayimUst).Close()
                    findViewById<BtPanel>(R.id.PnlKalem).Open()
                    lastStokKodu = findViewById<BtEdit>(R.id.STOK_KODU).GetAsString()
                    findViewById<BtEdit>(R.id.STOK_KODU).Focus()
                    findViewById<NestedScrollView>(R.id.nsvStSayGir).scrollY = 100
                }
                // Returning false reports the long click as not consumed.
                return false
            }

        })

        findViewById<BtPanel>(R.id.PnlKalem).setBtPanelEventListener(object : BtPanelEventListener {
            // Opening or closing the line panel before the header is accepted runs header
            // confirmation.
            override fun BtAfterOpenCloseClicked() {
                if (!ustBilgiKontrol) {
                    BtnBelgeyeGirisClicked(findViewById(R.id.BtnBelgeyeGiris))
                }
            }
        })

        val lvLp = findViewById<ListView>(R.id.lvStSayGir).layoutParams as LinearLayout.LayoutParams
        // The list spans the screen width minus DpToPx(4f).
        lvLp.width = getScreenWidth() - DpToPx(4f)
        findViewById<ListView>(R.id.lvStSayGir).layoutParams = lvLp

    }

    /**
     * Rebuilds the list from the current document's rows joined to TBLSTOKSB on STOK_KODU_RECID,
     * reading each record and advancing with Next; rows whose stock is missing from TBLSTOKSB are
     * left out by the join.
     */
    fun KalemListeYenile() {
        kalemVeriler.clear()
        var qls = SQLQuery("SELECT TBLSTOKSB.STOK_KODU AS STOK_KODU, TBLSTOKSB.STOK_ADI AS STOK_ADI, TBLSTOKLPSSAYIM.REC_NO AS KAYIT_NO, TBLSTOKLPSSAYIM.GCMIK AS GCMIK FROM TBLSTOKLPSSAYIM, TBLSTOKSB WHERE TBLSTOKSB.REC_NO = TBLSTOKLPSSAYIM.STOK_KODU_RECID AND BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText())

        for (x in 0 until qls.RecordCount()) {
            val vv = StSayGirKalem()
            vv.stokKodu = qls.FieldByName("STOK_KODU").AsString()
            vv.stokAdi = qls.FieldByName("STOK_ADI").AsString()
            vv.gcmik = qls.FieldByName("GCMIK").AsString()
            vv.recNo = qls.FieldByName("KAYIT_NO").AsString()
            kalemVeriler.add(vv)
            qls.Next()
        }

        kalemAdapter = StSayGirKalemAdapter(appContext as Activity, kalemVeriler)
        findViewById<ListView>(R.id.lvStSayGir).adapter = kalemAdapter
        val lvLp = findViewById<ListView>(R.id.lvStSayGir).layoutParams as LinearLayout.LayoutParams
        // The list height is set to fit every row, since the list sits inside the scroll view
        // nsvStSayGir; 0 rows give DpToPx(0f).
        lvLp.height = DpToPx(kalemVeriler.size * 61f)
        findViewById<ListView>(R.id.lvStSayGir).layoutParams = lvLp
    }

    /**
     * Accepts the header only when its required fields pass; it then locks the header, makes both
     * line panels openable and opens them, and loads the list.
     */
    fun BtnBelgeyeGirisClicked(view: View) {
        if (findViewById<BtPanel>(R.id.PnlSayimUst).BtCheckUnBoundFields()) {
            findViewById<BtPanel>(R.id.PnlSayimUst).BtPnlEnable(false)
            findViewById<BtPanel>(R.id.PnlSayimUst).Close()
            findViewById<BtPanel>(R.id.PnlKalem).btOpenable = true
            findViewById<BtPanel>(R.id.PnlKalem).Open()
            findViewById<BtPanel>(R.id.PnlKalemListe).btOpenable = true
            findViewById<BtPanel>(R.id.PnlKalemListe).Open()
            KalemListeYenile()

            ustBilgiKontrol = true
        }
    }

    /**
     * Does nothing until the list holds at least one row, so a document must be loaded or have
     * lines first.
     */
    fun BtnFisTamamlaClicked(view: View) {
        if(kalemVeriler.isEmpty())
            return

        Sor(mesaj = "Belge Aktarım İçin Onaylansın Mı?", mListener = object : BtMesEventListener {
            override fun BtMesEvetClick() {
            // Confirming sets AKTAR_KONTROL to 1 on every row of the document, positioning each
            // record with Write(i) before Edit.
            var q = BtQuery()
            q.sql.text = "SELECT * FROM TBLSTOKLPSSAYIM WHERE BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText()
            q.Open()
            for (i in 0 until q.RecordCount()) {
                q.Write(i); q.Edit()
                q.FieldByName("AKTAR_KONTROL").setAsFloat(1.0)
                q.Post()
            }
            q.Close()

            runOnUiThread {
                // Without the online transfer setting the document is only marked as ready; with
                // it but no connection a message asks for a later update.
                if (!appInfo.userSettings.onlineAktarimVarmi) {
                    ToastMessage("Belge aktarım için hazır.")
                } else if (!BaglantiKontrol2()) {
                    ToastMessage("Offline Durumda Belgeler Aktarılamaz.\n Lütfen Daha Sonra Güncelleme Butonuna Basınız...")
                } else {
                    // The AnlıkAktarım flag is cleared before SayimOnlineAktarim starts, and a
                    // background thread polls it every 500 ms until it is true again.
                    VeriKaydetBool(false, "AnlıkAktarım")
                    val activity: Activity = appContext as Activity
                    activity.runOnUiThread {
                        ProgressStart("Belgeler Aktarılıyor..")
                        SayimOnlineAktarim()
                        Thread {
                            runBlocking {
                                // wait until the transfer flag is set again
                                while (true) {
                                    if (KayitliVeriBool("AnlıkAktarım")) {
                                        break
                                    }
                                    delay(500)
                                }
                            }
                        }.start()
                    }
                }
                // In every branch the screen restarts, so a new instance proposes the next
                // document number.
                val sft = Intent(appContext, StSayGir::class.java)
                this@StSayGir.finish()
                startActivity(sft)
            }
            }
            override fun BtMesHayirClick() {

                runOnUiThread {

                    var q = BtQuery()
                    q.sql.text = "SELECT * FROM TBLSTOKLPSSAYIM WHERE BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText()
                    q.Open()
                    for (i in 0 until q.RecordCount()) {
                        q.Write(i); q.Edit()
                        q.FieldByName("AKTAR_KONTROL").setAsFloat(0.0)
                        q.Post()
                    }
                    q.Close()


                    val sft = Intent(appContext, StSayGir::class.java)
                    this@StSayGir.finish()
                    startActivity(sft)

                }

            }
        })
    }

    fun BtnFisYeniClicked(view: View){
        // Starting a new document runs the same completion prompt, whose restart gives the new
        // number.
        BtnFisTamamlaClicked(findViewById(R.id.BtnFisTamamla))
    }

    fun BtnFisIptalClicked(view: View) {

        var q = SQLQuery("SELECT * FROM TBLSTOKLPSSAYIM WHERE BELGE_NO = " + findViewById<BtEdit>(R.id.BELGE_NO).SQLText())
        if (q.Found()) {
            Sor(mesaj = "Sayım Belgesi Silinecektir. İşleme Devam Edilsin Mi?", mListener = object : BtMesEventListener {
                override fun BtMesEvetClick() {
                    q.Delete()
                    q.Close()
                    val sft = Intent(appContext, StSayGir::class.java)
                    startActivity(sft)
                    finish()
                }

                override fun BtMesHayirClick() {
                    q.Close()
                }
            })
        } else {
            q.Close()
        }
    }

    fun BtnGCMIKPlusClicked(view: View){
        // Adds 1 to the quantity unless quick entry is on, e.g. 2.0 becomes 3.0.
        if (!findViewById<BtCheck>(R.id.HIZLI_GIRIS).isChecked)
            findViewById<BtEdit>(R.id.GCMIK).SetText((findViewById<BtEdit>(R.id.GCMIK).GetAsFloat() + 1).toString())
    }
    fun BtnGCMIKDecClicked(view: View){
        // Subtracts 1 only when the result stays above 0, so 2.5 becomes 1.5 but 1.0 stays; quick
        // entry blocks it too.
        if (findViewById<BtEdit>(R.id.GCMIK).GetAsFloat() - 1 > 0)
            if (!findViewById<BtCheck>(R.id.HIZLI_GIRIS).isChecked)
                findViewById<BtEdit>(R.id.GCMIK).SetText((findViewById<BtEdit>(R.id.GCMIK).GetAsFloat() - 1).toString())
    }
}
