/*
 * Screen for adding, editing and deleting notes for the CRM number stored under "CrmNo". onCreate
 * reads that number and the current salesperson code, then fills the grid with the notes for that
 * CRM number. Saving writes the panel into TBLCRM_NOT, either as a new row with the next NOT_NO or
 * as an edit of the row whose REC_NO is in the REC_NO edit. Delete removes that row.
 * Double-clicking a grid row loads the note into the panel, but only if it belongs to the current
 * salesperson, and puts its REC_NO into the edit, which is how save and delete choose their
 * target.
 */
package com.obvatia.atikerp.crm

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.View

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtFieldsToPanel
import com.obvatia.bitekmobil.BtGridEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtPanelToFields
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.appInfo

class CRMNot : BtAltForm() {

    /**
     * Both fields are set once in onCreate and read later by the button and grid listeners.
     */
    private var crmNo = ""
    private var plasiyerKodu = ""

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crmnot)
        // Installs a process-wide default handler, named with this form and its CRM number, for
        // every uncaught exception.
        Thread.setDefaultUncaughtExceptionHandler(
            ExceptYakala(formAdi = "CRM Not Ekle: " + KayitliVeriString(
                "CrmNo"
            )
            )
        )
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        title =  "CRM Not Ekle - "  + KayitliVeriString("CrmNo")
        setCl(findViewById<ConstraintLayout>(R.id.clCRMNot))
        // The panel must be in pnlList before the loop below, or it won't get the screen design
        // type.
        pnlList!!.add(findViewById<BtPanel>(R.id.PnlCRMNot))
        findViewById<BtLabel>(R.id.lblBilgi).text = GirisBilgi()
        for (panel in pnlList!!) {
            panel.btDizaynType = KayitliVeriInt("EkranDizaynType")
        }
        crmNo = KayitliVeriString("CrmNo")
        plasiyerKodu = appInfo.userSettings.rec_PLASIYER_KODU
        // Single quotes in the CRM number are doubled so they stay inside the SQL string literal.
        // REC_NO is aliased as KAYIT_NO, the column that the double-click handler reads.
        findViewById<BtGrid>(R.id.GrdCRMNot).btSQL.setText("SELECT CRM_NOT, NOT_TARIH, NOT_SAAT, REC_NO AS KAYIT_NO FROM TBLCRM_NOT WHERE CRM_NO = '" + crmNo.replace("'", "''") + "'")
        findViewById<BtGrid>(R.id.GrdCRMNot).Open()

        findViewById<BitekBt>(R.id.BtnCRMNotKayit).setBitekBtEventListener(object :
            BitekBtEventListener {
            override fun BtBeforeNewRec() {
                findViewById<BtPanel>(R.id.PnlCRMNot).BtClearValues()
            }

            override fun BtBeforePost() {
                // Nothing happens, not even the progress dialog, unless BtCheckUnBoundFields
                // returns true.
                if (findViewById<BtPanel>(R.id.PnlCRMNot).BtCheckUnBoundFields()) {
                    ProgressStart("Kayıt Yapılıyor...")

                    val BtQry = BtQuery();
                    // With no REC_NO filter the query covers the whole table, and the NOT_NO scan
                    // below relies on that for new notes.
                    BtQry.getSQL().setText("SELECT * FROM TBLCRM_NOT WHERE 1=1\n");
                    if (findViewById<BtEdit>(R.id.REC_NO).NotIsNull()) {
                        BtQry.getSQL().Add(
                            " AND REC_NO = " + findViewById<BtEdit>(
                                R.id.REC_NO
                            ).SQLText()
                        );
                    }

                    BtQry.Open();

                    // A new row is inserted when REC_NO is empty, and also when a REC_NO was given
                    // but matched no row. Only a found row is edited.
                    if (findViewById<BtEdit>(R.id.REC_NO).IsNull()) {
                        BtQry.Insert();
                    } else {
                        if (BtQry.Found()) {
                            BtQry.Edit();
                        } else {
                            BtQry.Insert();
                        }
                    }

                    // New note: NOT_NO is the highest existing number plus one, zero-padded to 10 digits
                    if (BtQry.getMode() == 1) {
                        // Example: if the highest NOT_NO among the fetched rows is 41, max becomes
                        // 42 and the field is set to "0000000042". If REC_NO was filled but
                        // matched nothing, the filtered query has no rows, so the new note gets
                        // "0000000001".
                        var max = 0
                        for (i in 0 until BtQry.RecordCount()) {
                            if (BtQry.FieldByName("NOT_NO").AsInteger() > max) {
                                max = BtQry.FieldByName("NOT_NO").AsInteger()
                            }
                            BtQry.Next()
                        }
                        max++

                        BtQry.FieldByName("NOT_NO").setAsString(BasinaEkle(max.toString(), 10, '0'));
                    }

                    // Panel values are copied first, then CRM_NO and NOT_SORUMLU_SICILNO are
                    // overwritten. This ties the note to this screen's CRM number and the current
                    // salesperson, whatever the panel holds.
                    BtPanelToFields(findViewById<BtPanel>(R.id.PnlCRMNot), BtQry);
                    BtQry.FieldByName("CRM_NO").setAsString(crmNo)
                    BtQry.FieldByName("NOT_SORUMLU_SICILNO").setAsString(plasiyerKodu)
                    BtQry.Post();

                    // The panel is cleared and the grid is reopened so the saved note shows in the
                    // list.
                    findViewById<BtPanel>(R.id.PnlCRMNot).BtClearValues()
                    findViewById<BtGrid>(R.id.GrdCRMNot).Clear()
                    findViewById<BtGrid>(R.id.GrdCRMNot).Open()

                    ProgressStop()
                }
            }

            override fun BtBeforeDelete() {
                if (findViewById<BtEdit>(R.id.REC_NO).NotIsNull()) {
                    ProgressStart("Lütfen Bekleyiniz...")

                    val BtQry = BtQuery();
                    BtQry.getSQL().setText("SELECT * FROM TBLCRM_NOT WHERE 1=1\n");
                    if (findViewById<BtEdit>(R.id.REC_NO).NotIsNull()) {
                        BtQry.getSQL().Add(
                            " AND REC_NO = " + findViewById<BtEdit>(
                                R.id.REC_NO
                            ).SQLText()
                        );
                    }

                    BtQry.Open()
                    // When no row matches, nothing is deleted and no message is shown, but the
                    // progress dialog still closes.
                    if (BtQry.Found()) {
                        BtQry.Delete();
                        findViewById<BtPanel>(R.id.PnlCRMNot).BtClearValues()
                        findViewById<BtGrid>(R.id.GrdCRMNot).Clear()
                        findViewById<BtGrid>(R.id.GrdCRMNot).Open()
                        ToastMessage("Kayıt Başarıyla Silindi...")
                    }

                    ProgressStop();
                }
            }
        })

        // Tells the grid to report clicks from the KAYIT_NO column, so clickedCellText holds the
        // note's REC_NO.
        findViewById<BtGrid>(R.id.GrdCRMNot).clickCellBaslik = "KAYIT_NO"
        findViewById<BtGrid>(R.id.GrdCRMNot).setBtGridEventListener(object :
            BtGridEventListener {
            override fun BtBeforeDblClick() {
                // The text is parsed as a Double and then a Long, so "15.0" becomes 15. Null or
                // non-numeric text leaves the handler silently.
                val kayitNo = findViewById<BtGrid>(
                    R.id.GrdCRMNot
                ).clickedCellText?.trim()?.toDoubleOrNull()?.toLong() ?: return
                val BtQry = SQLQuery("SELECT * FROM TBLCRM_NOT WHERE REC_NO = " + kayitNo);

                if (BtQry.Found()) {
                    // Notes owned by another salesperson are only reported with a message and
                    // never loaded, so they can't be edited or deleted from here.
                    if (BtQry.FieldByName("NOT_SORUMLU_SICILNO").AsString() != plasiyerKodu) {
                        BtMes("Başka Bir Plasiyere Ait Kayıt Düzenlenemez...");
                    } else {
                        findViewById<BtPanel>(R.id.PnlCRMNot).BtClearValues()
                        BtFieldsToPanel(
                            findViewById<BtPanel>(R.id.PnlCRMNot),
                            BtQry
                        );
                        // The raw clicked text goes into REC_NO, so the next save edits this row
                        // and the next delete removes it.
                        findViewById<BtEdit>(R.id.REC_NO).SetText(findViewById<BtGrid>(
                            R.id.GrdCRMNot
                        ).clickedCellText);
                    }
                }
            }
        })
    }


}
