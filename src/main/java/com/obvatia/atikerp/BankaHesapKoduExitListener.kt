/*
 * When the bank account code field is left, the name field is cleared and TBLBANKASB is queried
 * for that code, filtered by the screen's parameter flags. A match fills in the name and
 * recalculates totals; otherwise the code is cleared and a message with a focus listener is shown.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.appInfo

// Looks up the entered bank account code when the field is left and fills in its name.
class BankaHesapKoduExitListener(val bankaAcilis: BankaAcilisHR) : BtEditEventListener {

    override fun BtExit() {

        // The name is cleared first, so an empty or unknown code never leaves an earlier name
        // behind.
        bankaAcilis.findViewById<BtEdit>(R.id.BANKA_HESAPISIM).Clear()
        if (bankaAcilis.findViewById<BtEdit>(R.id.BANKA_HESAPKODU).NotIsNull()) {

            val query = BtQuery()
            query.sql.setText("SELECT BANKA_HESAP_KODU, BANKA_HESAP_ISIM  FROM TBLBANKASB \n" +
                    "WHERE 1=1 \n" +
                    "AND IFNULL(HESAP_DURUM,0)=0 \n")
            if (bankaAcilis.bankaPrm.rec_KULGRUP_BANKA_GIZLE) {
                // Keeps rows with empty ACIK_GRUPLAR or rows that list the user's group code in
                // parentheses, so "(A1)" matches "(A1)(B2)".
                query.sql.Add("AND ((IFNULL(ACIK_GRUPLAR,'') ='' ) OR (ACIK_GRUPLAR LIKE '%(" + appInfo.userSettings.rec_GRUP_KODU + ")%'))\n")
            }
            if (bankaAcilis.bankaPrm.rec_PASIF_KILIT_OLAN_KARTGIZLE) {
                query.sql.Add("AND IFNULL(PASIF_KART,0)=0\n")
            }
            query.sql.Add("AND BANKA_HESAP_KODU = " + bankaAcilis.findViewById<BtEdit>(R.id.BANKA_HESAPKODU).SQLText())
            query.Open()
            if (query.Found()) {
                bankaAcilis.findViewById<BtEdit>(R.id.BANKA_HESAPISIM).SetText(query.FieldByName("BANKA_HESAP_ISIM").AsString())
                bankaAcilis.Toplamlar()
            } else {
                // Clearing the code keeps an unknown code from staying in the field.
                bankaAcilis.findViewById<BtEdit>(R.id.BANKA_HESAPKODU).Clear()
                BtMes("Banka Tanımsız", mListener = BankaHesapFocusMesListener(bankaAcilis))
            }
        }
    }
}
