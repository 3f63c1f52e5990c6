/*
 * On BtExit of the account code edit, clears the account name and, if a code is entered, reads
 * that code's name and REC_NO from TBLBANKASB, filtered by account type and two bankaPrm flags. A
 * match fills the name and record-id edits and calls Toplamlar; no match shows a message whose OK
 * click BankaTanimsizListener handles.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appInfo

class BankaHesapKoduListener(bankaIslemHR:BankaIslemHR) : BtEditEventListener {

    private val bankaIslem=bankaIslemHR

    override fun BtExit() {
        // Cleared first, so no stale name is left when the code is empty or unmatched.
        bankaIslem.findViewById<BtEdit>(R.id.BANKA_HESAPISIM).SetText("")
        if (bankaIslem.findViewById<BtEdit>(R.id.BANKA_HESAPKODU).NotIsNull())
        {

            var Q1 = BtQuery()
            Q1.SQL!!.setText("SELECT BANKA_HESAP_ISIM, REC_NO FROM TBLBANKASB WHERE BANKA_HESAP_KODU = ${bankaIslem.findViewById<BtEdit>(R.id.BANKA_HESAPKODU).SQLText()}\n")
            Q1.SQL!!.Add(" AND BANKA_HESAP_TIPI IN (1,2,8,9,10,12)")
            // Only accounts open to every group or to the user's group
            if (bankaIslem.bankaPrm.rec_KULGRUP_BANKA_GIZLE)
                Q1.SQL!!.Add("AND ((IFNULL(TBLBANKASB.ACIK_GRUPLAR,'') ='' ) OR (TBLBANKASB.ACIK_GRUPLAR LIKE '%(${appInfo.userSettings.rec_GRUP_KODU})%')) \n")
            // Rows with a nonzero PASIF_KART are skipped; NULL counts as 0, so such rows stay.
            if (bankaIslem.bankaPrm.rec_PASIF_KILIT_OLAN_KARTGIZLE)
                Q1.SQL!!.Add("AND IFNULL(PASIF_KART,0)=0\n")




            Q1.Open()
            if (Q1.Found()) {
                bankaIslem.findViewById<BtEdit>(R.id.BANKA_HESAPISIM).SetText(Q1.FieldByName("BANKA_HESAP_ISIM").AsString())
                bankaIslem.findViewById<BtEdit>(R.id.BANKA_HESAP_KODU_RECID).SetText(Q1.FieldByName("REC_NO").AsString())
                bankaIslem.Toplamlar()
            } else {
                BtMes("Banka Tan\u0131ms\u0131z", mListener = BankaTanimsizListener(bankaIslem))

            }

        }
    }

}
