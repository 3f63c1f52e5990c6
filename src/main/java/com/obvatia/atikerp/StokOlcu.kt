/*
 * Keeps the unit-of-measure table TBLSTOKBIRIMSB, whose records are keyed by OLCU_KODU. A grid
 * lists every code and name, and a panel edits one record. Leaving the code field loads the
 * matching row into the panel, or clears the panel when no row matches. The button's post handler
 * edits or inserts that row, then reloads the grid and resets the panel; its delete handler asks
 * for confirmation first. A grid double-click feeds the chosen code into the same load path used
 * when typing.
 */
package com.obvatia.atikerp

import android.os.Bundle
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtGridEventListener
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtFieldsToPanel
import com.obvatia.bitekmobil.BtPanelToFields
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.Sor

class StokOlcu : BtAltForm() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stok_olcu)

        findViewById<BtLabel>(R.id.lblBilgi).text = GirisBilgi()

        // Sorting by REC_UPDATE descending puts the most recently changed codes first.
        findViewById<BtGrid>(R.id.GrdGrup).btSQL.text =
            "SELECT OLCU_KODU , OLCU_ADI\n" + " FROM TBLSTOKBIRIMSB\n" + " ORDER BY REC_UPDATE DESC"
        // The count label is attached before Open() is called.
        findViewById<BtGrid>(R.id.GrdGrup).lblKayitAdet = findViewById<BtLabel>(R.id.lblKayitAdet)
        findViewById<BtGrid>(R.id.GrdGrup).Open()

        findViewById<BtEdit>(R.id.OLCU_KODU).btEditEventListener = object : BtEditEventListener {
            override fun BtExit() {
                // An empty code skips the lookup, so the panel keeps whatever it showed.
                if (findViewById<BtEdit>(R.id.OLCU_KODU).NotIsNull()) {
                    val q = SQLQuery(
                        "SELECT * FROM TBLSTOKBIRIMSB WHERE OLCU_KODU = " + findViewById<BtEdit>(
                            R.id.OLCU_KODU
                        ).SQLText()
                    )
                    if (q.Found()) {
                        findViewById<BtPanel>(R.id.PnlGrupTanim).BtFieldsToPanel(q)
                    } else {
                        findViewById<BtPanel>(R.id.PnlGrupTanim).BtClearValues(0)
                    }
                }
            }
        }

        findViewById<BitekBt>(R.id.BtnACIKLAMA1KayitveSil).bitekBtEventListener =
            object : BitekBtEventListener {
                override fun BtBeforePost() {
                    // When BtCheckUnBoundFields returns false, nothing is queried or written.
                    if (findViewById<BtPanel>(R.id.PnlGrupTanim).BtCheckUnBoundFields()) {
                        val q: BtQuery = BtQuery()
                        q.SQL.text = "SELECT * FROM TBLSTOKBIRIMSB WHERE OLCU_KODU = " + findViewById<BtEdit>(
                            R.id.OLCU_KODU
                        ).SQLText()
                        q.Open()
                        // Found() chooses update or insert, so one button saves both existing and
                        // new codes.
                        if (q.Found()) {
                            q.Edit()
                        } else {
                            q.Insert()
                        }

                        // Panel values are copied into the record only after Edit or Insert has
                        // prepared it, and Post then writes them.
                        findViewById<BtPanel>(R.id.PnlGrupTanim).BtPanelToFields(q)
                        q.Post()

                        // Clear followed by Open re-runs the grid query, so the list reflects the
                        // saved record.
                        findViewById<BtGrid>(R.id.GrdGrup).Clear()
                        findViewById<BtGrid>(R.id.GrdGrup).Open()
                        findViewById<BtPanel>(R.id.PnlGrupTanim).BtClearValues()
                        findViewById<BtEdit>(R.id.OLCU_KODU).Focus()
                    }
                }

                override fun BtBeforeDelete() {
                    if (findViewById<BtPanel>(R.id.PnlGrupTanim).BtCheckUnBoundFields()) {
                        // The delete runs only in the yes callback, and the row is looked up again
                        // there. A code with no matching row deletes nothing and leaves the panel
                        // and grid unchanged.
                        Sor(null, "Kayıt Silinsin Mi?", null, object : BtMesEventListener {
                            override fun BtMesEvetClick() {
                                val q = SQLQuery(
                                    "SELECT * FROM TBLSTOKBIRIMSB WHERE OLCU_KODU = ${
                                        findViewById<BtEdit>(
                                            R.id.OLCU_KODU
                                        ).SQLText()
                                    }"
                                )
                                if (q.Found()) {
                                    q.Delete()
                                    findViewById<BtPanel>(R.id.PnlGrupTanim).BtClearValues()
                                    findViewById<BtGrid>(R.id.GrdGrup).Clear()
                                    findViewById<BtGrid>(R.id.GrdGrup).Open()
                                }
                            }
                        })
                    }
                }

                override fun BtBeforeNewRec() {
                    // A new record starts from an empty panel with the cursor in the key field.
                    findViewById<BtPanel>(R.id.PnlGrupTanim).BtClearValues()
                    findViewById<BtEdit>(R.id.OLCU_KODU).Focus()
                }
            }

        // This column's value is what clickedCellText returns to the double-click handler below.
        findViewById<BtGrid>(R.id.GrdGrup).clickCellBaslik = "OLCU_KODU"

        findViewById<BtGrid>(R.id.GrdGrup).setBtGridEventListener(object : BtGridEventListener {
            override fun BtAfterDblClick() {
                findViewById<BtEdit>(R.id.OLCU_KODU).SetText(findViewById<BtGrid>(R.id.GrdGrup).clickedCellText)
                // SetText does not leave the field, so BtExit is called directly to load the
                // record as if typed; the safe call skips it when no listener is set.
                findViewById<BtEdit>(R.id.OLCU_KODU).btEditEventListener?.BtExit()
            }
        })
    }
}
