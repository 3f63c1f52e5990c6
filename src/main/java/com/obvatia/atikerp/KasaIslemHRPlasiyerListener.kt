/*
 * Runs when the salesperson code field is left. It blanks PLASIYER_ADI, and when a code is typed
 * it reads the name from TBLPLASIYERSB. A match fills the name; a miss shows the code in a message
 * whose OK button refocuses the field.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery

internal class KasaIslemHRPlasiyerListener(
	private val kasaIslemHR: KasaIslemHR
) : BtEditEventListener {

	override fun BtExit() {
		kasaIslemHR.findViewById<BtEdit>(R.id.PLASIYER_ADI).SetText("")

		// An empty code runs no query and leaves the name blank.
		if (kasaIslemHR.findViewById<BtEdit>(R.id.PLASIYER_KODU).BtDataText().isNotEmpty()) {
			var mQuery = BtQuery()

			mQuery.SQL.text =
				"SELECT PLASIYER_ADI FROM TBLPLASIYERSB WHERE PLASIYER_KODU = ${kasaIslemHR.findViewById<BtEdit>(R.id.PLASIYER_KODU).SQLText()}"
			mQuery.Open()
			if (mQuery.Found()) {
				kasaIslemHR.findViewById<BtEdit>(R.id.PLASIYER_ADI).SetText(
					mQuery.FieldByName("PLASIYER_ADI").AsString()
				)
			} else {
				BtMes(
					"Aranan Plasiyer [ ${kasaIslemHR.findViewById<BtEdit>(R.id.PLASIYER_KODU).GetAsString()} ] için \n Referans Tablosunda Tanım Bulunamadı...",
					mListener = object : BtMesEventListener {
						override fun BtMesTamamClick() {
							kasaIslemHR.findViewById<BtEdit>(R.id.PLASIYER_KODU).Focus()
						}
					}
				)
			}
			// The query is closed whether or not a row was found.
			mQuery.Close()
		}
	}
}
