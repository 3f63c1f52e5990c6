/*
 * Runs when the user leaves the credit-card bank code field: it looks the code up in TBLBANKASB,
 * fills in the account name and record number, and loads the installment combo for that bank. The
 * query is built up step by step on one BtQuery, with optional filters taken from the card's
 * bankaPrm flags and the user's group code.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.Libs.GetBankaRecID
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery

class BanKrediKartBankaKoduExitListener(private val kart: BanKrediKart):BtEditEventListener {

    override fun BtExit() {
        // The name is blanked first, so it stays empty when the code is empty or no bank is found.
        kart.findViewById<BtEdit>(R.id.BANKA_HESAPISIM).SetText("")

        if(kart.findViewById<BtEdit>(R.id.KK_BANKA_KODU).NotIsNull())
        {
            val qBanka = BtQuery()
            qBanka.SQL.setText("SELECT BANKA_HESAP_ISIM, REC_NO FROM TBLBANKASB WHERE BANKA_HESAP_KODU = "+ kart.findViewById<BtEdit>(R.id.KK_BANKA_KODU).SQLText()+"\n")
            // Only rows with account type 8, 9 or 11 match.
            qBanka.SQL.Add("AND BANKA_HESAP_TIPI IN (8, 9, 11)")

            if(kart.bankaPrm.rec_KULGRUP_BANKA_GIZLE)
            {
                // With group hiding on, a bank shows only if its ACIK_GRUPLAR is empty or contains
                // the user's group code in parentheses; for example, group 5 matches a list
                // holding "(5)".
                qBanka.SQL.Add("AND ((IFNULL(TBLBANKASB.ACIK_GRUPLAR,'') ='' ) OR (TBLBANKASB.ACIK_GRUPLAR LIKE '%("+ appInfo.userSettings.rec_GRUP_KODU+")%')) \n")
            }
            if (kart.bankaPrm.rec_PASIF_KILIT_OLAN_KARTGIZLE)
             qBanka.SQL.Add("AND IFNULL(PASIF_KART,0)=0\n")

            qBanka.Open()
            if(qBanka.Found())
            {
                kart.findViewById<BtEdit>(R.id.BANKA_HESAPISIM).SetText(qBanka.FieldByName("BANKA_HESAP_ISIM").AsString())
                kart.findViewById<BtEdit>(R.id.KK_BANKA_KODU_RECID).SetText(qBanka.FieldByName("REC_NO").AsString())

                // When ustBilgiKontrol is set, a found bank also calls the card's
                // BtnBelgeyeGirisClicked with the bank code field.
                if(kart.ustBilgiKontrol)
                {
                    val BtnBelgeyeGiris = kart.findViewById<BtEdit>(R.id.KK_BANKA_KODU)
                    kart.BtnBelgeyeGirisClicked(BtnBelgeyeGiris)
                }

                // Installment choices are limited to the record id that GetBankaRecID returns for
                // the entered code, then reloaded by Open.
                kart.findViewById<BtComboBox>(R.id.KK_TAKSIT_SAYISI2).btSQL = ("SELECT TAKSIT_SAYISI, CASE WHEN IFNULL(ACIKLAMA, '') = '' THEN '<TANIM YOK>' ELSE ACIKLAMA END AS ACIKLAMA "+
                        "FROM TBLBANKATAKSIT WHERE BANKA_HESAP_KODU_RECID = "+  GetBankaRecID(kart.findViewById<BtEdit>(R.id.KK_BANKA_KODU).GetAsString()))
                println("KK_TAKSIT_SAYISI2.btSQL"+ kart.findViewById<BtComboBox>(R.id.KK_TAKSIT_SAYISI2).btSQL)
                kart.findViewById<BtComboBox>(R.id.KK_TAKSIT_SAYISI2).Open()

            }
            else
            {
                // For an unknown code a message is shown, and pressing OK puts the focus back on
                // the bank code field.
                BtMes("Banka Tanımsız",null,null,object :BtMesEventListener {
                    override fun BtMesTamamClick() {
                        kart.findViewById<BtEdit>(R.id.KK_BANKA_KODU).Focus()
                    }
                })

            }
        }


    }
}
