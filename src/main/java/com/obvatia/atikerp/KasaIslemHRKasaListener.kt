/*
 * Runs when the cash code field is left. It clears the name, and if a code is present it looks it
 * up in TBLKASASB for the app's branch. kasaPrm flags can narrow the lookup by user group and hide
 * passive cards. A match fills the name and record id and recalculates totals; a miss shows a
 * message that sends focus back to the code field.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appInfo

internal class KasaIslemHRKasaListener(
	private val kasaIslemHR: KasaIslemHR
) : BtEditEventListener {

	override fun BtExit() {
		kasaIslemHR.findViewById<BtEdit>(R.id.KASA_TANIMI).SetText("")
		if (kasaIslemHR.findViewById<BtEdit>(R.id.KASA_KODU).NotIsNull()) {
			val mQueryKasa = BtQuery()
			// Each fragment ends in a newline so the appended AND clauses start on their own
			// lines.
			mQueryKasa.SQL.text = "SELECT KASA_TANIMI, REC_NO FROM TBLKASASB WHERE SUBE_KODU = ${appInfo.appSube_Kodu} \n"
			val puser = appInfo.userSettings
			// This filter applies only when the hide flag is set and the user is not a super user.
			// A card passes if ACIK_GRUPLAR is empty or contains the group code in parentheses;
			// group 3 matches '%(3)%'.
			if ((kasaIslemHR.kasaPrm.rec_KULGRUP_KASA_GIZLE) && (!puser.USUPER_USER)) {
				mQueryKasa.SQL.Add("AND ((IFNULL(TBLKASASB.ACIK_GRUPLAR,'') ='' ) OR (TBLKASASB.ACIK_GRUPLAR LIKE '%(${puser.rec_GRUP_KODU})%')) \n")
			}
			// Pasif / kilitli kasa kartlarını gizle
			if (kasaIslemHR.kasaPrm.rec_PASIF_KILIT_OLAN_KARTGIZLE) {
				mQueryKasa.SQL.Add("AND IFNULL(PASIF_KART,0)=0\n")
			}

			// A code excluded by the filters above gives the same "Kasa Tanımsız" message as an
			// unknown code.
			mQueryKasa.SQL.Add("AND KASA_KODU = ${kasaIslemHR.findViewById<BtEdit>(R.id.KASA_KODU).SQLText()}")
			mQueryKasa.Open()
			if (mQueryKasa.Found()) {
				kasaIslemHR.findViewById<BtEdit>(R.id.KASA_TANIMI).SetText(
					mQueryKasa.FieldByName("KASA_TANIMI").AsString()
				)
				kasaIslemHR.findViewById<BtEdit>(R.id.KASA_KODU_RECID).SetText(
					mQueryKasa.FieldByName("REC_NO").AsString()
				)
				// Totals are recalculated only after a successful lookup.
				kasaIslemHR.Toplamlar()
			} else {
				BtMes("Kasa Tanımsız", mListener = object : BtMesEventListener {
					override fun BtMesTamamClick() {
						kasaIslemHR.findViewById<BtEdit>(R.id.KASA_KODU).Focus()
					}
				})
			}
		}
	}
}
