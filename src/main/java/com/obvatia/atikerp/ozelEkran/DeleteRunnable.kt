/*
 * Deletes the record shown in the data-entry panel by building a DELETE statement for the screen's
 * table and sending it through a web-service BtQuery. The WHERE clause comes from panel fields
 * tagged 100. When none are tagged, it comes from the fields whose names match the key columns
 * listed in keyStr. run blocks its own thread while it polls for the answer, then posts the result
 * to the UI thread. On success the panel is cleared and the grid reloaded; on failure the error
 * message is shown.
 */
package com.obvatia.atikerp.ozelEkran

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.DetayKelimeKontrol
import com.obvatia.bitekmobil.FieldType
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.KarakterDegistir

/**
 * Holds the listener only to reach the screen through outer.outer, which supplies the views, the
 * table name, the key list and the column types used to build the statement.
 */
internal class DeleteRunnable(private val outer: OzelEkranTabBtListener) :
    Runnable {
    override fun run() {
        // Progress is started here on the calling thread and is stopped only inside the UI blocks
        // posted after the query answers.
        outer.outer.ProgressStart(outer.outer.getString(R.string.Lutfen_Bekleyiniz))
        // deger holds the statement prefix, while komut collects conditions of the form 'FIELD =
        // value AND ', each ending in the five characters that are cut off further down.
        var deger = "DELETE FROM ${outer.outer.ekranTablo} WHERE "
        var komut = ""
        // Fields tagged with 100 form the WHERE condition
        (0 until (outer.outer.findViewById(R.id.pnlVeriGiris) as BtPanel).childCount).forEach { i ->
            val objAll = (outer.outer.findViewById(R.id.pnlVeriGiris) as BtPanel).getChildAt(i)
            var sahaKontrol: Boolean
            if (objAll is BtEdit) {
                val edtEditText = objAll
                if (edtEditText.btTag == 100) {
                    // Float fields go through sayi unless the column type check below picks the
                    // quoted form; every other edit field is always quoted and escaped through
                    // metin.
                    if (edtEditText.btTypeOfField == FieldType.taFloat.fieldType) {
                        sahaKontrol = false
                        // A column missing from kolonTipDataSet skips the check and falls through
                        // to the sayi branch below.
                        if (outer.outer.kolonTipDataSet.veriler[edtEditText.btFieldName] != null) {
                            val fNokta = DetayKelimeKontrol(edtEditText.btFieldName, outer.outer.kolonTipDataSet)
                            // Only -1 from DetayKelimeKontrol changes the form: the text is passed
                            // through KarakterDegistir with '.' and ',' and then quoted. A result
                            // of 0 goes to sayi directly, and any other value reaches sayi through
                            // the sahaKontrol fallback.
                            if (fNokta != -1) {
                                if (fNokta == 0) {
                                    komut =
                                        "${komut}${edtEditText.btFieldName} = ${sayi(edtEditText.BtDataText())} AND "
                                    sahaKontrol = true
                                }
                            } else {
                                komut =
                                    "${komut}${edtEditText.btFieldName} = '${metin(KarakterDegistir(
                                        edtEditText.BtDataText(),
                                        '.',
                                        ','
                                    ))}' AND "
                                sahaKontrol = true
                            }
                        }
                        // sahaKontrol is still false when no branch above appended a condition, so
                        // each float field tagged 100 adds exactly one condition.
                        if (!sahaKontrol) komut =
                            "${komut}${edtEditText.btFieldName} = ${sayi(edtEditText.BtDataText())} AND "
                    } else komut = "${komut}${edtEditText.btFieldName} = '${metin(edtEditText.BtDataText())}' AND "
                }
            } else if (objAll is BtComboBox) {
                val cmbComboBox = objAll
                // Combo box values are always compared as quoted, escaped text.
                if (cmbComboBox.btTag == 100) komut =
                    "${komut}${cmbComboBox.btFieldName} = '${metin(cmbComboBox.BtDataText())}' AND "
            }
        }
        // Without tagged fields, match on the table's key columns
        if (komut.isEmpty()) {
            // keyStr is split on commas, so 'ID,KOD' gives two key columns and two conditions,
            // e.g. "ID = 5 AND KOD = 'A' AND ".
            val sl = BtDelimitter(outer.outer.keyStr, ',')
            for (i in sl) {
                // With a single key column the panel is scanned for sl[0]. The outer loop runs
                // only once in that case, so the result matches the general branch below.
                if (sl.size == 1) {
                    (0 until (outer.outer.findViewById(R.id.pnlVeriGiris) as BtPanel).childCount).forEach { j ->
                        val obj = (outer.outer.findViewById(R.id.pnlVeriGiris) as BtPanel).getChildAt(j)
                        var sahaKontrol: Boolean
                        if (obj is BtEdit) {
                            val edtEditText = obj
                            if (edtEditText.btFieldName == sl[0]) if (edtEditText.btTypeOfField == FieldType.taFloat.fieldType) {
                                sahaKontrol = false
                                if (outer.outer.kolonTipDataSet.veriler[edtEditText.btFieldName] != null) {
                                    val fNokta = DetayKelimeKontrol(edtEditText.btFieldName, outer.outer.kolonTipDataSet)
                                    if (fNokta != -1) {
                                        if (fNokta == 0) {
                                            komut =
                                                "$komut${edtEditText.btFieldName} = ${sayi(edtEditText.BtDataText())} AND "
                                            sahaKontrol = true
                                        }
                                    } else {
                                        komut =
                                            "$komut${edtEditText.btFieldName} = '${metin(KarakterDegistir(
                                                edtEditText.BtDataText(),
                                                '.',
                                                ','
                                            ))}' AND "
                                        sahaKontrol = true
                                    }
                                }
                                if (!sahaKontrol) komut =
                                    "$komut${edtEditText.btFieldName} = ${sayi(edtEditText.BtDataText())} AND "
                            } else komut = "$komut${edtEditText.btFieldName} = '${metin(edtEditText.BtDataText())}' AND "
                        } else if (obj is BtComboBox) {
                            val cmbComboBox = obj
                            if (cmbComboBox.btFieldName == sl[0]) komut =
                                "$komut${cmbComboBox.btFieldName} = '${metin(cmbComboBox.BtDataText())}' AND "
                        }
                    }
                } else (0 until (outer.outer.findViewById(R.id.pnlVeriGiris) as BtPanel).childCount).forEach { j ->
                    val obj = (outer.outer.findViewById(R.id.pnlVeriGiris) as BtPanel).getChildAt(j)
                    if (obj is BtEdit) {
                        val edtEditText = obj
                        // Same float handling as the tagged-field pass: -1 quotes the
                        // KarakterDegistir result, and anything else goes through sayi.
                        if (edtEditText.btFieldName == i) if (edtEditText.btTypeOfField == FieldType.taFloat.fieldType) {
                            var sahaKontrol = false
                            if (outer.outer.kolonTipDataSet.veriler[edtEditText.btFieldName] != null) {
                                val fNokta = DetayKelimeKontrol(edtEditText.btFieldName, outer.outer.kolonTipDataSet)
                                if (fNokta != -1) {
                                    if (fNokta == 0) {
                                        komut =
                                            "$komut${edtEditText.btFieldName} = ${sayi(edtEditText.BtDataText())} AND "
                                        sahaKontrol = true
                                    }
                                } else {
                                    komut =
                                        "$komut${edtEditText.btFieldName} = '${metin(KarakterDegistir(
                                            edtEditText.BtDataText(),
                                            '.',
                                            ','
                                        ))}' AND "
                                    sahaKontrol = true
                                }
                            }
                            if (!sahaKontrol) komut =
                                "$komut${edtEditText.btFieldName} = ${sayi(edtEditText.BtDataText())} AND "
                        } else komut = "$komut${edtEditText.btFieldName} = '${metin(edtEditText.BtDataText())}' AND "
                    } else if (obj is BtComboBox) {
                        val cmbComboBox = obj
                        if (cmbComboBox.btFieldName == i) komut =
                            "$komut${cmbComboBox.btFieldName} = '${metin(cmbComboBox.BtDataText())}' AND "
                    }
                }
            }
        }
        // Drop the trailing " AND "
        deger = "$deger${GetString(komut, 0, komut.length - 5)}"
        // Open returns before the web service answers, which is why serviceCheck is polled next.
        val erpIslem = BtQuery()
        erpIslem.btUseWebServis = true
        val qrYekranSorgu = erpIslem.sql
        qrYekranSorgu.text = deger

        erpIslem.Open()
        // Blocks this thread in 50 ms steps with no timeout, so run has to execute off the UI
        // thread.
        while (!erpIslem.serviceCheck) Thread.sleep(50)
        outer.outer.runOnUiThread {
            if (erpIslem.errorCode == "0") {
                // This code is already on the UI thread, so the nested block runs at once, before
                // the grid is cleared and reopened.
                outer.outer.runOnUiThread {
                    outer.outer.ProgressStop()
                    // kayitKontrol is true only while the panel values are being cleared, and is
                    // reset to false right after.
                    outer.outer.kayitKontrol = true
                    BtMes(
                        outer.outer.getString(R.string.Bilgi),
                        outer.outer.getString(R.string.Kayit_Basariyla_Silindi)
                    )
                    (outer.outer.findViewById(R.id.pnlVeriGiris) as BtPanel).BtClearValues()
                    outer.outer.kayitKontrol = false
                }
                (outer.outer.findViewById(R.id.GrdVeriGiris) as BtGrid).Clear()
                (outer.outer.findViewById(R.id.GrdVeriGiris) as BtGrid).Open()
            } else {
                outer.outer.runOnUiThread {
                    outer.outer.ProgressStop()
                    // Shows the failing query's own errorMessage under the error title.
                    BtMes(outer.outer.getString(R.string.Hata), erpIslem.errorMessage)
                }
            }
        }
        (outer.outer.findViewById(R.id.BtnKayit) as BitekBt).btCodeRunning = false
    }

    /**
     * Escapes text for a SQL string literal by doubling single quotes, so O'Neil becomes O''Neil.
     */
    private fun metin(deger: String): String = deger.replace("'", "''")

    private fun sayi(deger: String): String =
        if (deger.toDoubleOrNull() != null) deger else "'${metin(deger)}'"
}
