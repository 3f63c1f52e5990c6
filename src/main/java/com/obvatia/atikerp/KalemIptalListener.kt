/*
 * On click dismisses the dialog and rebinds YeniFatura's line-entry view fields, from PnlKalem to
 * TUTAR_L, to the views with the same ids inside contentView, each typed as BtEdit, BtComboBox,
 * BtPanel or BtLabel. Only references change; no row is deleted or saved here.
 */
package com.obvatia.atikerp

import android.app.AlertDialog
import android.view.View
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel

class KalemIptalListener(val contentView:View, val fatura:YeniFatura, val kalemMi:Boolean, val index:Int, val dialog:AlertDialog): View.OnClickListener{
    override fun onClick(view: View) {
        // Dismiss comes first; the views stay reachable through contentView after the dialog
        // closes.
        dialog.dismiss()
        fatura.PnlKalem = contentView.findViewById<BtPanel>(R.id.PnlKalem)
        fatura.EVRAK_NO = contentView.findViewById<BtEdit>(R.id.EVRAK_NO)
        fatura.STOK_KODU = contentView.findViewById<BtEdit>(R.id.STOK_KODU)
        fatura.STOK_ADI = contentView.findViewById<BtEdit>(R.id.STOK_ADI)
        fatura.GCMIK = contentView.findViewById<BtEdit>(R.id.GCMIK)
        fatura.KDV_ORANI = contentView.findViewById<BtEdit>(R.id.KDV_ORANI)
        fatura.STOK_BF = contentView.findViewById<BtEdit>(R.id.STOK_BF)
        // The discount type combos ISK_TIP1 to ISK_TIP4 pair with the rate edits SATRISK1 to
        // SATRISK4 below.
        fatura.ISK_TIP1 = contentView.findViewById<BtComboBox>(R.id.ISK_TIP1)
        fatura.ISK_TIP2 = contentView.findViewById<BtComboBox>(R.id.ISK_TIP2)
        fatura.ISK_TIP3 = contentView.findViewById<BtComboBox>(R.id.ISK_TIP3)
        fatura.ISK_TIP4 = contentView.findViewById<BtComboBox>(R.id.ISK_TIP4)
        fatura.SATRISK1 = contentView.findViewById<BtEdit>(R.id.SATRISK1)
        fatura.SATRISK2 = contentView.findViewById<BtEdit>(R.id.SATRISK2)
        fatura.SATRISK3 = contentView.findViewById<BtEdit>(R.id.SATRISK3)
        fatura.SATRISK4 = contentView.findViewById<BtEdit>(R.id.SATRISK4)
        fatura.TUTAR = contentView.findViewById<BtEdit>(R.id.TUTAR)
        fatura.STOK_NF = contentView.findViewById<BtEdit>(R.id.STOK_NF)
        fatura.CARIHR_REC_NO = contentView.findViewById<BtEdit>(R.id.CARIHR_REC_NO)
        fatura.REC_NO = contentView.findViewById<BtEdit>(R.id.REC_NO)
        fatura.STOK_UYGULANAN_ISKONTO = contentView.findViewById<BtEdit>(R.id.STOK_UYGULANAN_ISKONTO)
        // Line and document totals are bound with BELGE_TIPI, GCKOD and TUTAR_L, so YeniFatura's
        // later updates land in this dialog's views.
        fatura.SATIR_ARA_TUTAR = contentView.findViewById<BtEdit>(R.id.SATIR_ARA_TUTAR)
        fatura.SATIR_KDV_TUTAR = contentView.findViewById<BtEdit>(R.id.SATIR_KDV_TUTAR)
        fatura.SATIR_TOPLAM = contentView.findViewById<BtEdit>(R.id.SATIR_TOPLAM)
        fatura.GENEL_TOPLAM = contentView.findViewById<BtEdit>(R.id.GENEL_TOPLAM)
        fatura.BELGE_TIPI = contentView.findViewById<BtComboBox>(R.id.BELGE_TIPI)
        fatura.GCKOD = contentView.findViewById<BtComboBox>(R.id.GCKOD)
        fatura.TUTAR_L = contentView.findViewById<BtLabel>(R.id.TUTAR_L)
    }
}
