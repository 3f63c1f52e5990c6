/*
 * Empties the address filter dialog. The aday fields are cleared when activeList is 0, otherwise
 * the musteri fields, and the ownership flag goes back to crm.banaAitKayitlarOndeger. The dialog's
 * views are then refilled from those fields.
 */
package com.obvatia.atikerp.crm

import android.app.AlertDialog
import android.view.View
import com.obvatia.BitekTools.BtCheck
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.atikerp.R

class FiltreResetClickListener(aRoot: View, aCRM: CRM, aBuilderFiltre: AlertDialog.Builder): View.OnClickListener
{
    var root = aRoot
    var crm = aCRM
    var builderFiltre = aBuilderFiltre

    override fun onClick(view: View?)
    {
        if (crm.activeList == 0)
        {
            crm.adayUlkeF = ""
            crm.adayIlF = ""
            crm.adayIlceF = ""
            crm.adayPlAitKayitF = crm.banaAitKayitlarOndeger
        }
        else
        {
            crm.musteriUlkeF = ""
            crm.musteriIlF = ""
            crm.musteriIlceF = ""
            crm.musteriPlAitKayitF = crm.banaAitKayitlarOndeger
        }

        // Refilling from the fields keeps the views and state in step. Nothing is persisted or
        // reloaded until FiltreConfirmClickListener runs.
        root.findViewById<BtEdit>(R.id.ADRES_ULKE).SetText(if(crm.activeList == 0){crm.adayUlkeF} else {crm.musteriUlkeF})
        root.findViewById<BtEdit>(R.id.ADRES_IL).SetText(if(crm.activeList == 0){crm.adayIlF} else {crm.musteriIlF})
        root.findViewById<BtEdit>(R.id.ADRES_ILCE).SetText(if(crm.activeList == 0){crm.adayIlceF} else {crm.musteriIlceF})
        root.findViewById<BtCheck>(R.id.cbBanaAit).setSelect(if(crm.activeList == 0){crm.adayPlAitKayitF} else {crm.musteriPlAitKayitF} == "E")
        // The title also follows activeList, so it names the list that was just reset.
        root.findViewById<BtLabel>(R.id.lblFiltreBaslik).text = if(crm.activeList == 0){"CRM Aday Müşteri Filtre"} else {"CRM Müşteri Filtre"}
    }
}
