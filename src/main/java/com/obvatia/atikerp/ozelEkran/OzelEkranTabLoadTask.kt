/*
 * Builds a custom screen's data-entry form and record grid from the field-definition rows in
 * qryEkran, then reveals the screen on the UI thread. A first pass over the rows creates one of
 * three controls in the pnlVeriGiris panel: a single-line edit, a combo box or a multi-line edit.
 * Each gets a label, and edits can also get a lookup button. This pass also adds up the form
 * height in loader.tab.totalHeight and marks key fields. A second pass builds the grid's column
 * lists and its SELECT statement, and the grid's double-click handler copies the clicked row back
 * into the panel controls by relying on panel child order matching grid column order. The worker
 * thread blocks until the grid reports serviceCheck, then posts grid sizing, visibility, key
 * control selection and form naming to the UI thread.
 */
package com.obvatia.atikerp.ozelEkran

import android.app.Activity
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TabHost

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtImage
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.R
import com.obvatia.atikerp.ozelEkran.OzelEkranTab.SahaGirisTipi
import com.obvatia.atikerp.ozelEkran.OzelEkranTab.SahaVeriTipi
import com.obvatia.bitekmobil.Alignment
import com.obvatia.bitekmobil.BtComboBoxEventListener
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtGridEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.DecimalType
import com.obvatia.bitekmobil.FieldType
import com.obvatia.bitekmobil.RunType
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.PxToDp
import com.obvatia.bitekmobil.StrHexMi
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.hexStringToByteArray

/**
 * run() sleeps while waiting on the grid and ends with runOnUiThread, so it is meant to run on a
 * worker thread. loader.tab is the screen whose views and state it fills, and qryEkran holds one
 * row per field definition, read by column name (SAHA_ADI, SAHA_GIRIS_TIPI and so on).
 */
internal class OzelEkranTabLoadTask(
    private val loader: TableLoader,
    private val qryEkran: BtQuery
) : Runnable {
    override fun run() {
        // View id for each created edit or combo box; it starts at 1 and is incremented after each
        // use, so ids follow record order.
        var siraNo = 1
        // Tag shared by a control and its label; it counts only rows that build a control, and key
        // fields later overwrite the control's tag with 100.
        var teTag = 0
        // First pass: moves to the first record and reads RecordCount once; each iteration ends
        // with Next, so fields are handled in query order.
        qryEkran.First()
        for (e in 0 until qryEkran.RecordCount()) {
            qryEkran.Write(e)
            // Rows with a null input type get no control here; the grid pass lists their columns
            // in kontrolsuzKolonlar so the double-click copy can step over them.
            if (!qryEkran.FieldIsNull("SAHA_GIRIS_TIPI")) {
                // Numeric columns arrive as text and pass through toFloat before toInt, so "1" and
                // "1.0" both give 1 and "2.7" gives 2; a non-numeric value throws
                // NumberFormatException and ends run().
                val sahaGirisTipi = qryEkran.getFieldByName("SAHA_GIRIS_TIPI").toFloat().toInt()

                //region Edit oluşturan bölüm.
                if (sahaGirisTipi == SahaGirisTipi.MetinKutusu.fieldType) {
                    // Single-line edit: the label is 100 dp wide and the edit 200 x 25 dp,
                    // matching the 25 dp added to totalHeight below.
                    val paramsLbl = LinearLayout.LayoutParams(DpToPx( 100f),
                            LinearLayout.LayoutParams.WRAP_CONTENT)
                    val paramsEdit = LinearLayout.LayoutParams(DpToPx( 200f), DpToPx( 25f))
                    // appContext is cast to Activity for every new view; the cast throws
                    // ClassCastException if it holds any other kind of context.
                    val btLbl = BtLabel(appContext as Activity)
                    val btEdit = BtEdit(appContext as Activity)
                    btEdit.layoutParams = paramsEdit
                    btEdit.id = siraNo++
                    btEdit.btTag = teTag
                    btEdit.btFieldName = qryEkran.getFieldByName("SAHA_ADI")
                    //region Saha Tipi
                    val sahaVeriTipi = qryEkran.getFieldByName("SAHA_VERI_TIPI").toFloat().toInt()
                    // Maps the stored data type to the edit's field type; a value matching none of
                    // the five branches leaves the edit's own default field type.
                    if (sahaVeriTipi == SahaVeriTipi.Alfabetik.fieldType) {
                        btEdit.setBtTypeOfField(FieldType.taString)
                    } else if (sahaVeriTipi == SahaVeriTipi.Sayisal.fieldType) {
                        if (!qryEkran.FieldIsNull("SAHA_VERI_ONDALIK_TIPI")) {
                            val ondalikTip =
                                qryEkran.getFieldByName("SAHA_VERI_ONDALIK_TIPI").toFloat().toInt()
                            // A decimal type of 0 switches the edit to the custom decimal format;
                            // any other value, or a null, keeps the default decimal type, while
                            // the edit is still a right-aligned float.
                            if (ondalikTip == 0) {
                                btEdit.btDecimalType = DecimalType.dftCustom.fieldType
                            }
                        }
                        btEdit.setBtTypeOfField(FieldType.taFloat)
                        btEdit.setAligntment(Alignment.taRightJustify)
                    } else if (sahaVeriTipi == SahaVeriTipi.Tarih.fieldType) {
                        btEdit.setBtTypeOfField(FieldType.taDate)
                    } else if (sahaVeriTipi == SahaVeriTipi.OtomatikNumara.fieldType) {
                        btEdit.setBtTypeOfField(FieldType.taFloat)
                    } else if (sahaVeriTipi == SahaVeriTipi.Metin.fieldType) {
                        btEdit.setBtTypeOfField(FieldType.taMultiLine)
                    }
                    //endregion

                    //REC_NO Kontrolü
                    if (btEdit.getBtFieldName() == "REC_NO") {
                        // REC_NO is always mandatory and disabled, and its 25 dp always counts
                        // toward totalHeight; the mandatory, read-only, default-value and
                        // visibility columns of that row are not read.
                        btEdit.setBtCancellIsNull(true)
                        btEdit.isEnabled = false
                        loader.tab.totalHeight = loader.tab.totalHeight + 25
                    } else {
                        // SAHA_BOS_GECILIR = 0 marks the field as not allowed to stay empty; 1 or
                        // null leaves it optional.
                        if (!qryEkran.FieldIsNull("SAHA_BOS_GECILIR")) {
                            if (qryEkran.getFieldByName("SAHA_BOS_GECILIR")
                                            .toFloat()
                                            .toInt() == 0
                            ) { //0 ise boş geçilemez
                                btEdit.setBtCancellIsNull(true)
                            }
                        }

                        if (!qryEkran.FieldIsNull("SAHA_SALT_OKUNUR")) { //Rec no için değil burada
                            // Only the value 1 disables the edit; any other value, or a null,
                            // leaves it editable.
                            val okunur = qryEkran.getFieldByName("SAHA_SALT_OKUNUR").toFloat().toInt()
                            if (okunur == 1) { //Salt Okunur
                                btEdit.isEnabled = false
                            }
                        }
                        // The default value is written only when it is non-empty, so an empty
                        // string leaves the edit untouched.
                        if (!qryEkran.FieldIsNull("SAHA_ONDEGER")) {
                            if (qryEkran.getFieldByName("SAHA_ONDEGER").length > 0) {
                                btEdit.setString(qryEkran.getFieldByName("SAHA_ONDEGER"))
                            }
                        }
                        // SAHA_GORUNUR is inverted: 1 hides both edit and label with INVISIBLE, so
                        // they keep their layout space but add nothing to totalHeight, while any
                        // other value or a null adds 25 dp. Example: three visible edits and one
                        // hidden one add 75.
                        if (!qryEkran.FieldIsNull("SAHA_GORUNUR")) {
                            val isVisible =
                                qryEkran.getFieldByName("SAHA_GORUNUR").toFloat().toInt()
                            if (isVisible == 1) { //Görünmez
                                btEdit.visibility = View.INVISIBLE
                                btLbl.visibility = View.INVISIBLE
                            } else {
                                loader.tab.totalHeight = loader.tab.totalHeight + 25
                            }
                        } else {
                            loader.tab.totalHeight = loader.tab.totalHeight + 25
                        }
                    }

                    // A lookup button is created only when the row has a lookup SQL. It runs that
                    // SQL through the web service at the saved CenterServiceURL, fills this edit
                    // through setLookUpEdit, and uses REHBER_DONEN_SAHA as its master fields.
                    var rBtn: BitekBt? = null
                    //Btn Oluştur
                    if (!qryEkran.FieldIsNull("SAHA_REHBER_SQL")) {
                        val paramsBtn = LinearLayout.LayoutParams(DpToPx( 25f),
                                DpToPx( 25f))
                        rBtn = BitekBt(appContext as Activity)
                        rBtn.setBtRunType(RunType.rfGuide)
                        rBtn.btUseWebServis = true
                        rBtn.setBtSQL(qryEkran.getFieldByName("SAHA_REHBER_SQL"))
                        rBtn.setBtMasterFields(qryEkran.getFieldByName("REHBER_DONEN_SAHA"))
                        rBtn.btWebServisURL = KayitliVeriString("CenterServiceURL")
                        rBtn.setLookUpEdit(btEdit)
                        rBtn.layoutParams = paramsBtn
                        // Copies the edit's visibility, so this must stay after the visibility
                        // block above; a hidden field also gets a hidden button.
                        rBtn.visibility = btEdit.visibility
                    }
                    // A key field gets btTag 100 in place of teTag. The exit listener, the
                    // manual-key pass and the UI-thread key selection all test for that value.
                    // Setting anahtarSahaKontrol to true also skips the keyStr-based listeners
                    // after the loop.
                    if (!qryEkran.FieldIsNull("SAHA_ANAHTARMI")) {
                        val anahtar =
                            qryEkran.getFieldByName("SAHA_ANAHTARMI").toFloat().toInt()
                        if (anahtar == 1) {
                            btEdit.btTag = 100
                            btEdit.setBtCancellIsNull(true)
                            loader.tab.anahtarSahaKontrol = true
                        }
                    }
                    // On leaving the edit, AnahtarSahaOnExit is called with the query and the tag,
                    // but only when btTag is 100 at exit time and kayitKontrol is false.
                    btEdit.setBtEditEventListener(object : BtEditEventListener {
                        override fun BtBeforeExit() {
                            if (btEdit.btTag == 100) {
                                if (!loader.tab.kayitKontrol) {
                                    loader.tab.AnahtarSahaOnExit(qryEkran, btEdit.btTag)
                                }
                            }
                        }
                    })
                    btLbl.btTag = teTag
                    btLbl.text = qryEkran.getFieldByName("SAHA_BASLIK")
                    btLbl.layoutParams = paramsLbl
                    // Children are added as edit, optional button, then label. The double-click
                    // handler walks them in this order, and only edits, combos and images take
                    // grid columns, so any new child type must keep that count in step.
                    loader.tab.findViewById<BtPanel>(R.id.pnlVeriGiris).addView(btEdit)
                    if (rBtn != null) {
                        loader.tab.findViewById<BtPanel>(R.id.pnlVeriGiris).addView(rBtn)
                    }
                    loader.tab.findViewById<BtPanel>(R.id.pnlVeriGiris).addView(btLbl)
                    btLbl.setFocusControl(btEdit)

                    // btName takes the field name, because the UI-thread key selection and the
                    // double-click column lookup compare against btName; labels get the suffix _L
                    // and buttons the prefix Btn.
                    btEdit.btName = btEdit.getBtFieldName()
                    val s = "btEdit.btName " + btEdit.getBtName() + "///" + btEdit.SQLText()
                    println(s)
                    btLbl.btName = btEdit.getBtFieldName() + "_L"
                    if (rBtn != null) {
                        rBtn.btName = "Btn" + btEdit.getBtFieldName()
                    }
                    // teTag advances only after a control has been built.
                    teTag++
                }
                //endregion

                //region Liste Oluşturan Bölüm
                else if (sahaGirisTipi == SahaGirisTipi.CekmeListe.fieldType) {
                    // Drop-down list: the same 100 dp label and 200 x 25 dp control as the
                    // single-line edit, with no lookup button.
                    val paramsLbl = LinearLayout.LayoutParams(DpToPx( 100f),
                            LinearLayout.LayoutParams.WRAP_CONTENT)
                    val paramsEdit = LinearLayout.LayoutParams(DpToPx( 200f), DpToPx( 25f))
                    val btLbl = BtLabel(appContext as Activity)
                    val btCombo = BtComboBox(appContext as Activity)
                    btCombo.layoutParams = paramsEdit
                    btCombo.id = siraNo++
                    btCombo.btTag = teTag
                    btCombo.btFieldName = qryEkran.getFieldByName("SAHA_ADI")
                    // A list table takes precedence over a fixed item list. Its SELECT is built
                    // from SAHA_LISTE_FIELDS and SAHA_LISTE_TABLO and opened through the web
                    // service at build time; for example, fields "KOD,AD" and table "BIRIM" give
                    // "SELECT KOD,AD FROM BIRIM".
                    if (!qryEkran.FieldIsNull("SAHA_LISTE_TABLO")) { //from e göre sorgu olacak
                        btCombo.btUseWebServis = true
                        btCombo.btSQL = "SELECT " + qryEkran.getFieldByName("SAHA_LISTE_FIELDS") + " FROM " + qryEkran.getFieldByName(
                                "SAHA_LISTE_TABLO"
                        )
                        btCombo.Open()
                    } else if (!qryEkran.FieldIsNull("SAHA_LISTE_ITEMS")) {
                        // Fixed items are stored one per line; each newline becomes '|' and a
                        // leading '|' is added, so "A\nB" becomes "|A|B". With both columns null,
                        // the combo gets no items.
                        btCombo.setItems("|" + qryEkran.getFieldByName("SAHA_LISTE_ITEMS")
                                .replace("\n",
                                        "|"))
                    }
                    if (!qryEkran.FieldIsNull("SAHA_BOS_GECILIR")) {
                        if (qryEkran.getFieldByName("SAHA_BOS_GECILIR")
                                        .toFloat()
                                        .toInt() == 0
                        ) { //0 ise boş geçilemez
                            btCombo.btCancellIsNull = true
                        }
                    }
                    if (!qryEkran.FieldIsNull("SAHA_SALT_OKUNUR")) {
                        val okunur = qryEkran.getFieldByName("SAHA_SALT_OKUNUR").toFloat().toInt()
                        if (okunur == 1) { //Salt okunur
                            btCombo.isEnabled = false
                        }
                    }
                    // Same inverted visibility rule and 25 dp height step as the edit branch.
                    if (!qryEkran.FieldIsNull("SAHA_GORUNUR")) {
                        val isVisible =
                            qryEkran.getFieldByName("SAHA_GORUNUR").toFloat().toInt()
                        if (isVisible == 1) { //Görünmez
                            btCombo.visibility = View.INVISIBLE
                            btLbl.visibility = View.INVISIBLE
                        } else {
                            loader.tab.totalHeight = loader.tab.totalHeight + 25
                        }
                    } else {
                        loader.tab.totalHeight = loader.tab.totalHeight + 25
                    }
                    // A key combo is marked the same way with btTag 100; its listener reacts on
                    // BtExit rather than BtBeforeExit.
                    if (!qryEkran.FieldIsNull("SAHA_ANAHTARMI")) {
                        val anahtar =
                            qryEkran.getFieldByName("SAHA_ANAHTARMI").toFloat().toInt()
                        if (anahtar == 1) {
                            btCombo.btTag = 100
                            btCombo.btCancellIsNull = true
                            loader.tab.anahtarSahaKontrol = true
                        }
                    }
                    btCombo.setBtComboBoxEventListener(object : BtComboBoxEventListener {
                        override fun BtExit() {
                            if (btCombo.btTag == 100) {
                                if (!loader.tab.kayitKontrol) {
                                    loader.tab.AnahtarSahaOnExit(qryEkran, btCombo.btTag)
                                }
                            }
                        }
                    })
                    btLbl.btTag = teTag
                    btLbl.text = qryEkran.getFieldByName("SAHA_BASLIK")
                    btLbl.layoutParams = paramsLbl
                    // Children are added as combo then label, since there is no button here.
                    loader.tab.findViewById<BtPanel>(R.id.pnlVeriGiris).addView(btCombo)
                    loader.tab.findViewById<BtPanel>(R.id.pnlVeriGiris).addView(btLbl)
                    btLbl.setFocusControl(btCombo)
                    btCombo.btName = btCombo.btFieldName
                    btLbl.btName = btCombo.btFieldName + "_L"
                    teTag++
                }
                //endregion

                //region Genişmetin Oluşturan Bölüm.
                else if (sahaGirisTipi == SahaGirisTipi.GenisMetin.fieldType) {
                    // Wide-text field: a multi-line edit of 200 x 140 dp, so a visible one adds
                    // 140 dp to totalHeight instead of 25. Unlike the single-line branch, REC_NO
                    // gets no special case and the default value is set with setText.
                    val paramsLbl = LinearLayout.LayoutParams(DpToPx( 100f),
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                    val paramsEdit = LinearLayout.LayoutParams(DpToPx( 200f), DpToPx( 140f))
                    val btLbl = BtLabel(appContext as Activity)
                    val btEdit = BtEdit(appContext as Activity)
                    println("öerötgşdfgv")
                    btEdit.layoutParams = paramsEdit
                    btEdit.id = siraNo++
                    btEdit.btTag = teTag
                    btEdit.btFieldName = qryEkran.getFieldByName("SAHA_ADI")
                    btEdit.setBtTypeOfField(FieldType.taMultiLine)

                    if (!qryEkran.FieldIsNull("SAHA_BOS_GECILIR")) {
                        if (qryEkran.getFieldByName("SAHA_BOS_GECILIR")
                                .toFloat()
                                .toInt() == 0
                        ) { //0 ise boş geçilemez
                            btEdit.setBtCancellIsNull(true)
                        }
                    }

                    if (!qryEkran.FieldIsNull("SAHA_SALT_OKUNUR")) {
                        val okunur = qryEkran.getFieldByName("SAHA_SALT_OKUNUR").toFloat().toInt()
                        if (okunur == 1) { //Salt Okunur
                            btEdit.isEnabled = false
                        }
                    }
                    if (!qryEkran.FieldIsNull("SAHA_ONDEGER")) {
                        if (qryEkran.getFieldByName("SAHA_ONDEGER").length > 0) {
                            btEdit.setText(qryEkran.getFieldByName("SAHA_ONDEGER"))
                        }
                    }
                    if (!qryEkran.FieldIsNull("SAHA_GORUNUR")) {
                        val isVisible = qryEkran.getFieldByName("SAHA_GORUNUR").toFloat().toInt()
                        if (isVisible == 1) { //Görünmez
                            btEdit.visibility = View.INVISIBLE
                            btLbl.visibility = View.INVISIBLE
                        } else {
                            loader.tab.totalHeight = loader.tab.totalHeight + 140
                        }
                    } else {
                        loader.tab.totalHeight = loader.tab.totalHeight + 140
                    }

                    // The lookup button is built as for single-line edits, again after the
                    // visibility step so that it copies the edit's state.
                    var rBtn: BitekBt? = null
                    //Btn Oluştur
                    if (!qryEkran.FieldIsNull("SAHA_REHBER_SQL")) {
                        val paramsBtn = LinearLayout.LayoutParams(DpToPx( 25f), DpToPx( 25f))
                        rBtn = BitekBt(appContext as Activity)
                        rBtn.setBtRunType(RunType.rfGuide)
                        rBtn.btUseWebServis = true
                        rBtn.setBtSQL(qryEkran.getFieldByName("SAHA_REHBER_SQL"))
                        rBtn.setBtMasterFields(qryEkran.getFieldByName("REHBER_DONEN_SAHA"))
                        rBtn.btWebServisURL = KayitliVeriString("CenterServiceURL")
                        rBtn.setLookUpEdit(btEdit)
                        rBtn.layoutParams = paramsBtn
                        rBtn.visibility = btEdit.visibility
                    }
                    if (!qryEkran.FieldIsNull("SAHA_ANAHTARMI")) {
                        val anahtar =
                            qryEkran.getFieldByName("SAHA_ANAHTARMI").toFloat().toInt()
                        if (anahtar == 1) {
                            btEdit.btTag = 100
                            btEdit.setBtCancellIsNull(true)
                            loader.tab.anahtarSahaKontrol = true
                        }
                    }
                    btEdit.setBtEditEventListener(object : BtEditEventListener {
                        override fun BtBeforeExit() {
                            if (btEdit.btTag == 100) {
                                if (!loader.tab.kayitKontrol) {
                                    loader.tab.AnahtarSahaOnExit(qryEkran, btEdit.btTag)
                                }
                            }
                        }
                    })
                    btLbl.btTag = teTag
                    btLbl.text = qryEkran.getFieldByName("SAHA_BASLIK")
                    btLbl.layoutParams = paramsLbl
                    loader.tab.findViewById<BtPanel>(R.id.pnlVeriGiris).addView(btEdit)
                    if (rBtn != null) {
                        loader.tab.findViewById<BtPanel>(R.id.pnlVeriGiris).addView(rBtn)
                    }
                    loader.tab.findViewById<BtPanel>(R.id.pnlVeriGiris).addView(btLbl)
                    btLbl.setFocusControl(btEdit)
                    btEdit.btName = btEdit.getBtFieldName()
                    btLbl.btName = btEdit.getBtFieldName() + "_L"
                    if (rBtn != null) {
                        rBtn.btName = "Btn" + btEdit.getBtFieldName()
                    }
                    teTag++
                }
                //endregion
            }
            qryEkran.Next()
        }
        // Runs only while anahtarSahaKontrol is still false, which after the pass means no row had
        // SAHA_ANAHTARMI = 1. keyStr is split on ','. Every edit or combo whose field name equals
        // one of those names gets an exit listener that calls AnahtarSahaOnExit with that
        // control's own tag, which is its teTag rather than 100.
        if (!loader.tab.anahtarSahaKontrol) { //Manuel anahtar saha belirlenmişse
            val satir = BtDelimitter(loader.tab.keyStr, ',')
            for (s in satir) {
                //Önce edit
                for (i in 0 until loader.tab.findViewById<BtPanel>(R.id.pnlVeriGiris).childCount) {
                    val child = loader.tab.findViewById<BtPanel>(R.id.pnlVeriGiris).getChildAt(i)
                    if (child is BtEdit) {
                        if (child.getBtFieldName() == s) {
                            child.setBtEditEventListener(object : BtEditEventListener {
                                override fun BtBeforeExit() {
                                    if (!loader.tab.kayitKontrol) {
                                        loader.tab.AnahtarSahaOnExit(qryEkran, child.btTag)
                                    }
                                }
                            })
                        }
                    } else if (child is BtComboBox) {
                        if (child.btFieldName == s) {
                            child.setBtComboBoxEventListener(object : BtComboBoxEventListener {
                                override fun BtExit() {
                                    if (!loader.tab.kayitKontrol) {
                                        loader.tab.AnahtarSahaOnExit(qryEkran, child.btTag)
                                    }
                                }
                            })
                        }
                    }
                }
            }
        }

        //region Grid kurulum işlemleri.
        val baslikSorguList = ArrayList<String>()
        // baslikSorguList holds the query column names, baslikTextList the header captions and
        // aktifList whether each column is active. The three lists stay index-aligned, with one
        // entry per SELECT column.
        val baslikTextList = ArrayList<String>()
        val aktifList = ArrayList<Boolean>()
        // Indices of grid columns from rows without an input type, which have no panel control;
        // the double-click handler steps over them.
        val kontrolsuzKolonlar = HashSet<Int>()
        var sql: String
        // kolonStr is rebuilt from empty, and each column appends its name followed by ", ".
        loader.tab.kolonStr = ""
        // Second pass: rewinds to the first record and walks every row again.
        qryEkran.First()
        for (i in 0 until qryEkran.RecordCount()) {
            if (qryEkran.FieldIsNull("SAHA_GIRIS_TIPI")) {
                // The size before the add is the position this column is about to take.
                kontrolsuzKolonlar.add(baslikSorguList.size)
                loader.tab.kolonStr += qryEkran.getFieldByName("SAHA_ADI") + ", "
                baslikSorguList.add(qryEkran.getFieldByName("SAHA_ADI"))
                baslikTextList.add(qryEkran.getFieldByName("SAHA_BASLIK"))
                aktifList.add(true)
            } else {
                // An image field takes two SELECT columns, both inactive: first the binary column
                // converted to text as CONVERT_ plus the name, then the raw column.
                if (qryEkran.getFieldByName("SAHA_GIRIS_TIPI")
                                .toFloat()
                                .toInt() == SahaGirisTipi.MobilResim.fieldType
                ) {
                    loader.tab.kolonStr += "CONVERT(VARCHAR(MAX),CONVERT(VARBINARY(MAX), " + qryEkran.getFieldByName(
                        "SAHA_ADI"
                    ) + ")) AS CONVERT_" + qryEkran.getFieldByName("SAHA_ADI") + ", "
                    baslikSorguList.add("CONVERT_" + qryEkran.getFieldByName("SAHA_ADI"))
                    baslikTextList.add("CONVERT_" + qryEkran.getFieldByName("SAHA_BASLIK"))
                    aktifList.add(false)
                    loader.tab.kolonStr += qryEkran.getFieldByName("SAHA_ADI") + ", "
                    baslikSorguList.add(qryEkran.getFieldByName("SAHA_ADI"))
                    baslikTextList.add(qryEkran.getFieldByName("SAHA_BASLIK"))
                    aktifList.add(false)
                } else if (qryEkran.getFieldByName("SAHA_GIRIS_TIPI")
                                .toFloat()
                                .toInt() == SahaGirisTipi.MobilKonum.fieldType
                ) {
                    // A location field takes one inactive column.
                    loader.tab.kolonStr += qryEkran.getFieldByName("SAHA_ADI") + ", "
                    baslikSorguList.add(qryEkran.getFieldByName("SAHA_ADI"))
                    baslikTextList.add(qryEkran.getFieldByName("SAHA_BASLIK"))
                    aktifList.add(false)
                } else {
                    // Every other input type gives one active column.
                    loader.tab.kolonStr += qryEkran.getFieldByName("SAHA_ADI") + ", "
                    baslikSorguList.add(qryEkran.getFieldByName("SAHA_ADI"))
                    baslikTextList.add(qryEkran.getFieldByName("SAHA_BASLIK"))
                    aktifList.add(true)
                }
            }
            qryEkran.Next()
        }
        // Passing length - 2 cuts the ", " left after the last column, so "A, B, " becomes "A, B".
        loader.tab.kolonStr = GetString(loader.tab.kolonStr,
                0,
                loader.tab.kolonStr.length - 2) //Son dekini atıyor
        // Example: rows A (text) and R (image) give "SELECT A,
        // CONVERT(VARCHAR(MAX),CONVERT(VARBINARY(MAX), R)) AS CONVERT_R, R FROM " followed by
        // ekranTablo.
        sql = "SELECT " + loader.tab.kolonStr + " FROM " + loader.tab.ekranTablo
        loader.tab.findViewById<BtGrid>(R.id.GrdVeriGiris).baslikSorguList = baslikSorguList
        loader.tab.findViewById<BtGrid>(R.id.GrdVeriGiris).baslikTextList = baslikTextList
        loader.tab.findViewById<BtGrid>(R.id.GrdVeriGiris).baslikAktifList = aktifList
        loader.tab.findViewById<BtGrid>(R.id.GrdVeriGiris)
            .lblKayitAdet = loader.tab.findViewById<BtLabel>(R.id.ozelEkranKayitAdet)
        loader.tab.findViewById<BtGrid>(R.id.GrdVeriGiris).btSQL.setText(sql)
        // After Open, this thread polls serviceCheck every 50 ms and stays blocked until the grid
        // sets it; the loop has no time limit.
        loader.tab.findViewById<BtGrid>(R.id.GrdVeriGiris).Open()
        while (!loader.tab.findViewById<BtGrid>(R.id.GrdVeriGiris).serviceCheck) {
            Thread.sleep(50)
        }
        // The column type list is taken from the grid's query only when compressKolonTip is
        // non-empty; otherwise kolonTipDataSet keeps its previous value.
        if ((loader.tab.findViewById<BtGrid>(R.id.GrdVeriGiris).fqr.compressKolonTip.length > 0)) {
            loader.tab.kolonTipDataSet =
                loader.tab.findViewById<BtGrid>(R.id.GrdVeriGiris).fqr.KolonTipList()
        }
        loader.tab.findViewById<BtGrid>(R.id.GrdVeriGiris)
                .setBtGridEventListener(object : BtGridEventListener {
                    // Double-click copies the clicked grid row into the form and switches to the
                    // first tab. clickedCellAllText is split on '|' into one value per grid
                    // column, in baslikSorguList order.
                    override fun BtBeforeDblClick() {
                        //Edite yaymak için eğer anahtar edit atanmışsa olduğundan
                        val temp = BtDelimitter(
                                loader.tab.findViewById<BtGrid>(R.id.GrdVeriGiris)
                                        .clickedCellAllText,
                                '|'
                        )
                        // If a key control is set, the value of the column whose name equals its
                        // btName is kept in lastKeyEditText; with no match, lastKeyEditText keeps
                        // its old value.
                        if (loader.tab.btKeyEdit != null) {
                            for (j in 0 until baslikSorguList.size) {
                                if (loader.tab.btKeyEdit is BtEdit) {
                                    if ((loader.tab.btKeyEdit as BtEdit).btName == baslikSorguList[j]) {
                                        loader.tab.lastKeyEditText = temp[j]
                                        break
                                    }
                                } else if ((loader.tab.btKeyEdit is BtComboBox)) {
                                    if ((loader.tab.btKeyEdit as BtComboBox).btName == baslikSorguList[j]) {
                                        loader.tab.lastKeyEditText = temp[j]
                                        break
                                    }
                                }
                            }
                        }
                        // e is the grid column index. Columns in kontrolsuzKolonlar are stepped
                        // over before each child, and labels and buttons hit continue without
                        // advancing e. Example: rows A (edit), B (no type) and C (combo) give
                        // columns [A, B, C] and kontrolsuzKolonlar {1}. The children editA, lblA,
                        // comboC and lblC then map editA to temp[0], skip column B while at lblA,
                        // and map comboC to temp[2].
                        var e = 0
                        for (i in 0 until loader.tab.findViewById<BtPanel>(R.id.pnlVeriGiris).childCount) {
                            val child =
                                    loader.tab.findViewById<BtPanel>(R.id.pnlVeriGiris).getChildAt(i)
                            while (e in kontrolsuzKolonlar) e++
                            if (child is BtEdit) {
                                child.setString(temp[e])
                            } else if (child is BtComboBox) {
                                child.SetSelection(temp[e])
                            } else if (child is BtImage) {
                                // An empty value clears the image. A value that StrHexMi accepts
                                // is turned into bytes with hexStringToByteArray; otherwise temp[e
                                // + 1] is Base64-decoded with default flags. decodeByteArray
                                // returns null for bytes it cannot decode, and that null is passed
                                // on.
                                if (temp[e].length == 0) {
                                    child.setImage(null)
                                } else {
                                    if (StrHexMi(temp[e])) {
                                        val array = hexStringToByteArray(temp[e])
                                        val bitmapResim = BitmapFactory.decodeByteArray(
                                                array,
                                                0,
                                                array.size
                                        )
                                        child.setImage(bitmapResim)
                                    } else { //base64 geliyor
                                        val imgArray = Base64.decode(temp[e + 1], 0)
                                        val bitmapResim = BitmapFactory.decodeByteArray(
                                                imgArray,
                                                0,
                                                imgArray.size
                                        )
                                        child.setImageBitmap(bitmapResim)
                                    }
                                }
                                // The extra step makes an image consume two columns, in line with
                                // the two SELECT columns added per image field.
                                e++ //Resim iki kolon kaplıyor
                            } else {
                                //Etiket ve butonlar kolon kaplamıyor
                                continue
                            }
                            e++ //Arttırmayı unutma
                        }
                        // Shows tab 0 once the form has been filled.
                        loader.tab.findViewById<TabHost>(R.id.tabHostOzelEkran).currentTab = 0
                    }
                })
        // Waits on serviceCheck again before handing the rest to the UI thread.
        while (!loader.tab.findViewById<BtGrid>(R.id.GrdVeriGiris).serviceCheck) {
            Thread.sleep(50)
        }

        //endregion //çekildikten sonra kayit buton gürünen hale geliyor.
        loader.tab.runOnUiThread(object : Runnable {
            // Everything from here runs on the UI thread, because it changes layout params and
            // visibility.
            override fun run() {
                // Converts cl's height to dp and subtracts the form height plus 84 dp; only when
                // more than 300 dp remain is the grid set to that remainder. Example: with cl at
                // 900 dp and totalHeight 250, 566 dp remain and the grid becomes 566 dp; with cl
                // at 600 dp only 266 remain, so the grid keeps its height. cl!! throws if cl is
                // null.
                if (PxToDp(loader.tab.cl!!.height.toFloat()) - (loader.tab.totalHeight + 84) > 300f
                ) {
                    val param = loader.tab.findViewById<BtGrid>(R.id.GrdVeriGiris).layoutParams
                    param.height = DpToPx(
                            PxToDp(
                                    loader.tab.cl!!.height.toFloat()
                            ).toFloat() - (loader.tab.totalHeight + 84)
                    )
                    loader.tab.findViewById<BtGrid>(R.id.GrdVeriGiris).layoutParams = param
                }
                // The panel, record navigation buttons, tools and grid become visible only after
                // building has finished.
                loader.tab.findViewById<ScrollView>(R.id.svPanel).visibility = View.VISIBLE
                loader.tab.findViewById<BtPanel>(R.id.pnlVeriGiris).visibility = View.VISIBLE
                loader.tab.findViewById<ImageView>(R.id.ivSatir2).visibility = View.VISIBLE
                loader.tab.findViewById<ImageButton>(R.id.btnNext).visibility = View.VISIBLE
                loader.tab.findViewById<ImageButton>(R.id.btnPrev).visibility = View.VISIBLE
                loader.tab.findViewById<ImageButton>(R.id.btnFirst).visibility = View.VISIBLE
                loader.tab.findViewById<ImageButton>(R.id.btnLast).visibility = View.VISIBLE
                loader.tab.findViewById<BtPanel>(R.id.pnlTools).visibility = View.VISIBLE
                loader.tab.findViewById<BtGrid>(R.id.GrdVeriGiris).visibility = View.VISIBLE

                //Grid Kurulum işlemleri tamamlandı sıra herhangi bir keyEdit belirlenmemişse
                val satir = BtDelimitter(loader.tab.keyStr, ',')
                // Only the first name in keyStr is used here; an empty first entry means no manual
                // key was given.
                val anahtarSaha = satir[0]
                if (anahtarSaha.length == 0) {
                    // Without a manual key, each child with btTag 100 is assigned in turn without
                    // a break, so the last key field in panel order becomes btKeyEdit. If no child
                    // has tag 100, btKeyEdit keeps its value.
                    for (i in 0 until loader.tab.findViewById<BtPanel>(R.id.pnlVeriGiris).childCount) {
                        val child =
                                loader.tab.findViewById<BtPanel>(R.id.pnlVeriGiris).getChildAt(i)
                        if (child is BtEdit) {
                            if (child.btTag == 100) {
                                loader.tab.btKeyEdit = child
                            }
                        } else if (child is BtComboBox) {
                            if (child.btTag == 100) {
                                loader.tab.btKeyEdit = child
                            }
                        }
                    }
                } else {
                    // With a manual key, the first edit or combo whose btName equals that name
                    // becomes btKeyEdit.
                    for (i in 0 until loader.tab.findViewById<BtPanel>(R.id.pnlVeriGiris).childCount) {
                        val child =
                                loader.tab.findViewById<BtPanel>(R.id.pnlVeriGiris).getChildAt(i)
                        if (child is BtEdit) {
                            if (child.getBtName() == anahtarSaha) {
                                loader.tab.btKeyEdit = child
                                break
                            }
                        } else if (child is BtComboBox) {
                            if (child.btName == anahtarSaha) {
                                loader.tab.btKeyEdit = child
                                break
                            }
                        }
                    }
                }

                //region VBS Bölümü
                if (KayitliVeriString("VBS_UYGULAMASI") ==
                        "E"
                ) {
                    // VBS is started only when the saved string VBS_UYGULAMASI equals "E", and
                    // init runs before Open.
                    loader.tab.vbss.init()
                    loader.tab.vbss.Open()
                }
                //endregion

                //Form adı
                loader.tab.ProgressStop()
                // Runs after the progress indicator stops; the form name is "Frm_UF_" followed by
                // formKodu, so formKodu 12 gives "Frm_UF_12".
                loader.tab.setBtFormAdi("Frm_UF_" + loader.tab.formKodu)
            }
        })
    }

}
