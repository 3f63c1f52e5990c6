/*
 * Applies the address filter dialog when its confirm button is pressed. The country, province,
 * district and cbBanaAit values are copied into the CRM activity's filter fields. The aday fields
 * are used when activeList is 0 and the musteri fields for any other list. The values are
 * persisted if enabled, and the matching list is reloaded.
 */
package com.obvatia.atikerp.crm

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import com.obvatia.BitekTools.BtCheck
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.VeriKaydetString

class FiltreConfirmClickListener(aRoot: View, aCRM: CRM, aBuilderFiltre: AlertDialog.Builder): DialogInterface.OnClickListener
{
    var root = aRoot
    var crm = aCRM
    var builderFiltre = aBuilderFiltre

    override fun onClick(p0: DialogInterface?, p1: Int)
    {
        if (crm.activeList == 0)
        {
            crm.adayUlkeF = root.findViewById<BtEdit>(R.id.ADRES_ULKE).GetAsString()
            crm.adayIlF = root.findViewById<BtEdit>(R.id.ADRES_IL).GetAsString()
            crm.adayIlceF = root.findViewById<BtEdit>(R.id.ADRES_ILCE).GetAsString()
            // The checkbox is stored as its btValueChecked or btValueUnChecked string, not a
            // boolean. The reset listeners turn it back into a checked state by comparing it with
            // "E".
            crm.adayPlAitKayitF = if (root.findViewById<BtCheck>(R.id.cbBanaAit).isChecked) {root.findViewById<BtCheck>(R.id.cbBanaAit).btValueChecked} else {root.findViewById<BtCheck>(R.id.cbBanaAit).btValueUnChecked}
            // The filter is saved under the CRM_Aday* keys only when the stored CRMFiltreKaydet
            // value is 0. Any other value keeps it only in the CRM fields.
            if (KayitliVeriInt("CRMFiltreKaydet") == 0)
            {
                VeriKaydetString(crm.adayUlkeF, "CRM_AdayUlkeF")
                VeriKaydetString(crm.adayIlF, "CRM_AdayIlF")
                VeriKaydetString(crm.adayIlceF, "CRM_AdayIlceF")
                VeriKaydetString(crm.adayPlAitKayitF, "CRM_AdayPlAitKayitF")
            }
            // The reload happens after every field is set, so the list is built with the new
            // filter.
            crm.AdayListeYenile()
        }
        else
        {
            crm.musteriUlkeF = root.findViewById<BtEdit>(R.id.ADRES_ULKE).GetAsString()
            crm.musteriIlF = root.findViewById<BtEdit>(R.id.ADRES_IL).GetAsString()
            crm.musteriIlceF = root.findViewById<BtEdit>(R.id.ADRES_ILCE).GetAsString()
            crm.musteriPlAitKayitF = if (root.findViewById<BtCheck>(R.id.cbBanaAit).isChecked) {root.findViewById<BtCheck>(R.id.cbBanaAit).btValueChecked} else {root.findViewById<BtCheck>(R.id.cbBanaAit).btValueUnChecked}
            if (KayitliVeriInt("CRMFiltreKaydet") == 0)
            {
                // Same rule as the aday branch, but with the CRM_Musteri* keys.
                VeriKaydetString(crm.musteriUlkeF, "CRM_MusteriUlkeF")
                VeriKaydetString(crm.musteriIlF, "CRM_MusteriIlF")
                VeriKaydetString(crm.musteriIlceF, "CRM_MusteriIlceF")
                VeriKaydetString(crm.musteriPlAitKayitF, "CRM_MusteriPlAitKayitF")
            }
            crm.MusteriListeYenile()
        }
    }
}
