/*
 * Handles the confirm click for deleting a cash-transaction item. The module code of the current
 * transaction picks one of four movement tables: TBLBANKHR, TBLCARIHR, TBLMUHHR or TBLKASAHR. The
 * code deletes the row in that table that is linked to the item, then deletes the item row held by
 * kalemQ, closes it, refreshes the list and clears the item panel. Every field is read from the
 * outer screen through findViewById, so EVRAK_NO, BELGE_NO, BELGE_TIPI and REC_NO must still hold
 * the item's values when the click arrives.
 */
package com.obvatia.atikerp

import android.view.View
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtPanel
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery

internal class KasaIslemHRBelgeSilListener(
	private val outer: KasaIslemHrBelgeListener,
	private val kalemQ: BtQuery
) : BtMesEventListener {

	/**
	 * Each branch matches on the document number, item document number, type and REC_NO, and calls
	 * Delete only when Found reports a row. Any other module code skips straight to the item
	 * delete.
	 */
	override fun BtMesEvetClick() {


		when(outer.kasaIslem.GetIslem().rec_ISLEM_MODUL_KODU){
			'B'->{
				var Query_Banka = BtQuery()

				// BELGE_TIPI here is numeric: a combo value of "5" searches type 18, and any other
				// value searches type 17.
				Query_Banka.SQL.text = "SELECT * FROM TBLBANKHR WHERE 1=1 AND EVRAK_NO = " +
						"${findViewById<BtEdit>(R.id.EVRAK_NO).SQLText()}" +
						" AND BELGE_NO = ${findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}" +
						" AND BELGE_TIPI = ${ if(findViewById<BtComboBox>(R.id.BELGE_TIPI).BtDataText() == "5" ){"18"} else {"17"}}" +
						" AND MODUL_RECNO = ${findViewById<BtEdit>(R.id.REC_NO).SQLText()}"

				Query_Banka.Open()
				if(Query_Banka.Found()){
					Query_Banka.Delete()
				}

			}
			'C'->{
				var Query_Cari = BtQuery()
				// Here the type is quoted text, so a combo value of "5" becomes 'ks5'.
				Query_Cari.SQL.text = "SELECT * FROM TBLCARIHR WHERE 1=1 AND EVRAK_NO = " +
						"${findViewById<BtEdit>(R.id.EVRAK_NO).SQLText()}" +
						" AND BELGE_NO = ${findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}" +
						" AND BELGE_TIPI = 'ks${findViewById<BtComboBox>(R.id.BELGE_TIPI).BtDataText()}'" +
						" AND MODUL_RECNO = ${findViewById<BtEdit>(R.id.REC_NO).SQLText()}"

				Query_Cari.Open()
				if(Query_Cari.Found()){
					Query_Cari.Delete()
				}

			}
			'M','F'->{
				var Query_Muh = BtQuery()
				// This matches like TBLCARIHR, but the columns are named BELGENO and BELGETIPI,
				// without underscores.
				Query_Muh.SQL.text = "SELECT * FROM TBLMUHHR WHERE 1=1 AND EVRAK_NO = " +
						"${findViewById<BtEdit>(R.id.EVRAK_NO).SQLText()}" +
						" AND BELGENO = ${findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}" +
						" AND BELGETIPI = 'ks${findViewById<BtComboBox>(R.id.BELGE_TIPI).BtDataText()}'" +
						" AND MODUL_RECNO = ${findViewById<BtEdit>(R.id.REC_NO).SQLText()}"

				Query_Muh.Open()
				if(Query_Muh.Found()){
					Query_Muh.Delete()
				}

			}
			'K' -> {
				var Query_Kasa = BtQuery()
				// A combo value of "17" searches type 18, and any other value searches type 17.
				Query_Kasa.SQL.text = "SELECT * FROM TBLKASAHR WHERE 1=1 AND EVRAK_NO = " +
						"${findViewById<BtEdit>(R.id.EVRAK_NO).SQLText()}" +
						" AND BELGE_NO = ${findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}" +
						" AND BELGE_TIPI = ${ if(findViewById<BtComboBox>(R.id.BELGE_TIPI).BtDataText() == "17" ){"18"} else {"17"}}" +
						" AND MODUL_RECNO = ${findViewById<BtEdit>(R.id.REC_NO).SQLText()}"

				Query_Kasa.Open()
				if(Query_Kasa.Found()){
					Query_Kasa.Delete()
				}

			}
		}

		findViewById<BtPanel>(R.id.PnlKalem).ClearFocus()
		// The item is deleted after the linked row, because the lookups above read the panel
		// fields that are cleared below.
		kalemQ.Delete()
		kalemQ.Close()
		outer.kasaIslem.KalemListeYenile()
		findViewById<BtPanel>(R.id.PnlKalem).BtClearValues()
		var cbBELGE_TIPI = findViewById<BtComboBox>(R.id.BELGE_TIPI)
		cbBELGE_TIPI.isEnabled = true
		outer.kasaIslem.KalemListeYenile()
	}

	/**
	 * Ids resolve against the outer screen, not this listener.
	 */
	fun <T : View> findViewById(id: Int): T {
		return outer.kasaIslem.findViewById(id)
	}
}
