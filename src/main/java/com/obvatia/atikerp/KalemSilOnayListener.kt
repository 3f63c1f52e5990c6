/*
 * When the user confirms deleting an item line, BtMesEvetClick first deletes the matching movement
 * row from the table of the current module. That row is matched on EVRAK_NO, BELGE_NO, a
 * BELGE_TIPI derived from the combo, and MODUL_RECNO equal to KAYIT_NO. It then deletes the
 * current record of the caller's kalemQ, clears the PnlKalem fields, re-enables BELGE_TIPI and
 * refreshes the item list. The movement row must be deleted before BtClearValues runs, because
 * that call empties the form fields the match relies on.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtPanel
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery

class KalemSilOnayListener(private val activity: BankaIslemHR, private val kalemQ: BtQuery): BtMesEventListener {

    override fun BtMesEvetClick() {
        when (activity.GetIslem().rec_ISLEM_MODUL_KODU) {
            'B' -> {
                val query = BtQuery()
                // For example, a combo value of "5" matches BELGE_TIPI 6, and any other value
                // matches 5.
                query.SQL.setText("SELECT * FROM TBLBANKHR WHERE 1=1 AND EVRAK_NO = ${activity.findViewById<BtEdit>(R.id.EVRAK_NO).SQLText()} AND BELGE_NO = ${activity.findViewById<BtEdit>(R.id.BELGE_NO).SQLText()} AND BELGE_TIPI = ${if(activity.findViewById<BtComboBox>(R.id.BELGE_TIPI).BtDataText() != "5") "5" else "6"} AND MODUL_RECNO = ${activity.findViewById<BtEdit>(R.id.KAYIT_NO).SQLText()}")
                query.Open()
                // A missing movement row is not an error; the item line is still removed below.
                if (query.Found()) {
                    query.Delete()
                }
            }
            'C' -> {
                val query = BtQuery()
                // The combo value is prefixed with 'bn' and its quotes are doubled, so a combo
                // value of "3" matches BELGE_TIPI 'bn3'.
                query.SQL.setText("SELECT * FROM TBLCARIHR WHERE 1=1 AND EVRAK_NO = ${activity.findViewById<BtEdit>(R.id.EVRAK_NO).SQLText()} AND BELGE_NO = ${activity.findViewById<BtEdit>(R.id.BELGE_NO).SQLText()} AND BELGE_TIPI = 'bn${activity.findViewById<BtComboBox>(R.id.BELGE_TIPI).BtDataText().replace("'", "''")}' AND MODUL_RECNO = ${activity.findViewById<BtEdit>(R.id.KAYIT_NO).SQLText()}")
                query.Open()
                if (query.Found()) {
                    query.Delete()
                }
            }
            'K' -> {
                val query = BtQuery()
                // Here the test is against "17": that value matches BELGE_TIPI 6, and anything
                // else matches 5.
                query.SQL.setText("SELECT * FROM TBLKASAHR WHERE 1=1 AND EVRAK_NO = ${activity.findViewById<BtEdit>(R.id.EVRAK_NO).SQLText()} AND BELGE_NO = ${activity.findViewById<BtEdit>(R.id.BELGE_NO).SQLText()} AND BELGE_TIPI = ${if(activity.findViewById<BtComboBox>(R.id.BELGE_TIPI).BtDataText() != "17") "5" else "6"} AND MODUL_RECNO = ${activity.findViewById<BtEdit>(R.id.KAYIT_NO).SQLText()}")
                query.Open()
                if(query.Found()){
                    query.Delete()
                }
            }
            'F', 'M' -> {
                val query = BtQuery()
                // This table uses the column names BELGENO and BELGETIPI, with the same 'bn'
                // prefix rule as 'C'.
                query.SQL.setText("SELECT * FROM TBLMUHHR WHERE 1=1 AND EVRAK_NO = ${activity.findViewById<BtEdit>(R.id.EVRAK_NO).SQLText()} AND BELGENO = ${activity.findViewById<BtEdit>(R.id.BELGE_NO).SQLText()} AND BELGETIPI = 'bn${activity.findViewById<BtComboBox>(R.id.BELGE_TIPI).BtDataText().replace("'", "''")}' AND MODUL_RECNO = ${activity.findViewById<BtEdit>(R.id.KAYIT_NO).SQLText()}")
                query.Open()
                if(query.Found()){
                    query.Delete()
                }
            }
        }

        activity.findViewById<BtPanel>(R.id.PnlKalem).ClearFocus()
        // Delete acts on kalemQ's current record, which the caller positioned on the line to
        // remove. The query is then closed before the list is refreshed.
        kalemQ.Delete()
        kalemQ.Close()
        activity.findViewById<BtPanel>(R.id.PnlKalem).BtClearValues()
        // BELGE_TIPI is enabled again once no line is loaded in the panel.
        activity.findViewById<BtComboBox>(R.id.BELGE_TIPI).isEnabled = true
        activity.KalemListeYenile()
    }
}
