/*
 * Sets up the account-type screen: it shows the login info and sets the SQL for the
 * accounting-account lookup button.
 */
package com.obvatia.atikerp

import android.os.Bundle
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.GirisBilgi
import kotlinx.android.synthetic.main.activity_cari_tipleri.*

class CariTipleri : BtAltForm() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cari_tipleri)

        lblBilgi.text = GirisBilgi()
        // IFNULL turns a null name into '', so rows with a null or empty HESAP_ADI are left out,
        // and only HESAP_TURU 'M' rows remain.
        BtnMUHASEBE_HESABIRehber.btSQL = "SELECT HESAP_KODU, HESAP_ADI FROM TBLMUHSB  WHERE 1=1    AND  IFNULL(HESAP_ADI,'')  <> '' AND HESAP_TURU ='M'"


    }
}
