package com.obvatia.atikerp

import android.app.AlertDialog
import android.view.View

import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel

/**
 * Confirm click of the item-entry dialog. It closes the dialog and hands each entry field of
 * thisApply to satis, looked up by its view id.
 */
internal class MarketSatisKalemGirisClickListener(private val thisApply: View, satis: MarketSatis, kalemMi: Boolean, index: Int, dialog: AlertDialog) : View.OnClickListener {
    private val satis: MarketSatis
    private val kalemMi: Boolean
    private val index: Int
    private val dialog: AlertDialog

    override fun onClick(v: View) {
        // The dialog closes before the lookups, so satis keeps references to views of thisApply
        // that stay alive after it is gone.
        dialog.dismiss()
        // Each cast throws if thisApply has no view with that id, or if the view there is another
        // widget type.
        satis.PnlKalem = thisApply.findViewById<View>(R.id.PnlKalem) as BtPanel
        satis.EVRAK_NO = thisApply.findViewById<View>(R.id.EVRAK_NO) as BtEdit
        satis.STOK_KODU = thisApply.findViewById<View>(R.id.STOK_KODU) as BtEdit
        satis.STOK_ADI = thisApply.findViewById<View>(R.id.STOK_ADI) as BtEdit
        satis.GCMIK = thisApply.findViewById<View>(R.id.GCMIK) as BtEdit
        satis.KDV_ORANI = thisApply.findViewById<View>(R.id.KDV_ORANI) as BtEdit
        satis.STOK_BF = thisApply.findViewById<View>(R.id.STOK_BF) as BtEdit
        satis.ISK_TIP1 = thisApply.findViewById<View>(R.id.ISK_TIP1) as BtComboBox
        satis.ISK_TIP2 = thisApply.findViewById<View>(R.id.ISK_TIP2) as BtComboBox
        satis.ISK_TIP3 = thisApply.findViewById<View>(R.id.ISK_TIP3) as BtComboBox
        satis.ISK_TIP4 = thisApply.findViewById<View>(R.id.ISK_TIP4) as BtComboBox
        satis.SATRISK1 = thisApply.findViewById<View>(R.id.SATRISK1) as BtEdit
        satis.SATRISK2 = thisApply.findViewById<View>(R.id.SATRISK2) as BtEdit
        satis.SATRISK3 = thisApply.findViewById<View>(R.id.SATRISK3) as BtEdit
        satis.SATRISK4 = thisApply.findViewById<View>(R.id.SATRISK4) as BtEdit
        satis.TUTAR = thisApply.findViewById<View>(R.id.TUTAR) as BtEdit
        satis.STOK_NF = thisApply.findViewById<View>(R.id.STOK_NF) as BtEdit
        satis.CARIHR_REC_NO = thisApply.findViewById<View>(R.id.CARIHR_REC_NO) as BtEdit
        satis.REC_NO = thisApply.findViewById<View>(R.id.REC_NO) as BtEdit
        satis.STOK_UYGULANAN_ISKONTO = thisApply.findViewById<View>(R.id.STOK_UYGULANAN_ISKONTO) as BtEdit
        satis.SATIR_ARA_TUTAR = thisApply.findViewById<View>(R.id.SATIR_ARA_TUTAR) as BtEdit
        satis.SATIR_KDV_TUTAR = thisApply.findViewById<View>(R.id.SATIR_KDV_TUTAR) as BtEdit
        satis.SATIR_TOPLAM = thisApply.findViewById<View>(R.id.SATIR_TOPLAM) as BtEdit
        satis.GENEL_TOPLAM = thisApply.findViewById<View>(R.id.GENEL_TOPLAM) as BtEdit
        satis.BELGE_TIPI = thisApply.findViewById<View>(R.id.BELGE_TIPI) as BtComboBox
        satis.GCKOD = thisApply.findViewById<View>(R.id.GCKOD) as BtComboBox
        satis.TUTAR_L = thisApply.findViewById<View>(R.id.TUTAR_L) as BtLabel
    }

    init {
        this.satis = satis
        this.kalemMi = kalemMi
        this.index = index
        this.dialog = dialog
    }
}
