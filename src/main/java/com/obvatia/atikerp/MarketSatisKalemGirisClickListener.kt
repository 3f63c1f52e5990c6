/*
 * Click handler for a line-entry dialog: it closes the dialog, then points each widget field of
 * the MarketSatis instance at the matching control found inside thisApply. Code that later reads
 * satis then works against this view's edits, combo boxes, panel and label. The init block copies
 * the constructor values into private fields.
 */
package com.obvatia.atikerp

import android.app.AlertDialog
import android.view.View

import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel

/**
 * thisApply is the view searched for every control, and dialog is the one closed on click.
 */
internal class MarketSatisKalemGirisClickListener(private val thisApply: View, satis: MarketSatis, kalemMi: Boolean, index: Int, dialog: AlertDialog) : View.OnClickListener {
    private val satis: MarketSatis
    private val kalemMi: Boolean
    private val index: Int
    private val dialog: AlertDialog

    override fun onClick(v: View) {
        // The dialog is dismissed first, so it closes even if a later lookup throws.
        dialog.dismiss()
        // Each lookup throws if thisApply has no view with that id, or if the view there is another
        // widget type.
        satis.PnlKalem = thisApply.findViewById<BtPanel>(R.id.PnlKalem)
        satis.EVRAK_NO = thisApply.findViewById<BtEdit>(R.id.EVRAK_NO)
        satis.STOK_KODU = thisApply.findViewById<BtEdit>(R.id.STOK_KODU)
        satis.STOK_ADI = thisApply.findViewById<BtEdit>(R.id.STOK_ADI)
        satis.GCMIK = thisApply.findViewById<BtEdit>(R.id.GCMIK)
        satis.KDV_ORANI = thisApply.findViewById<BtEdit>(R.id.KDV_ORANI)
        satis.STOK_BF = thisApply.findViewById<BtEdit>(R.id.STOK_BF)
        // The four discount types, BELGE_TIPI and GCKOD are looked up as combo boxes; every other
        // field except PnlKalem and TUTAR_L is looked up as an edit.
        satis.ISK_TIP1 = thisApply.findViewById<BtComboBox>(R.id.ISK_TIP1)
        satis.ISK_TIP2 = thisApply.findViewById<BtComboBox>(R.id.ISK_TIP2)
        satis.ISK_TIP3 = thisApply.findViewById<BtComboBox>(R.id.ISK_TIP3)
        satis.ISK_TIP4 = thisApply.findViewById<BtComboBox>(R.id.ISK_TIP4)
        satis.SATRISK1 = thisApply.findViewById<BtEdit>(R.id.SATRISK1)
        satis.SATRISK2 = thisApply.findViewById<BtEdit>(R.id.SATRISK2)
        satis.SATRISK3 = thisApply.findViewById<BtEdit>(R.id.SATRISK3)
        satis.SATRISK4 = thisApply.findViewById<BtEdit>(R.id.SATRISK4)
        satis.TUTAR = thisApply.findViewById<BtEdit>(R.id.TUTAR)
        satis.STOK_NF = thisApply.findViewById<BtEdit>(R.id.STOK_NF)
        satis.CARIHR_REC_NO = thisApply.findViewById<BtEdit>(R.id.CARIHR_REC_NO)
        satis.REC_NO = thisApply.findViewById<BtEdit>(R.id.REC_NO)
        satis.STOK_UYGULANAN_ISKONTO = thisApply.findViewById<BtEdit>(R.id.STOK_UYGULANAN_ISKONTO)
        satis.SATIR_ARA_TUTAR = thisApply.findViewById<BtEdit>(R.id.SATIR_ARA_TUTAR)
        satis.SATIR_KDV_TUTAR = thisApply.findViewById<BtEdit>(R.id.SATIR_KDV_TUTAR)
        satis.SATIR_TOPLAM = thisApply.findViewById<BtEdit>(R.id.SATIR_TOPLAM)
        satis.GENEL_TOPLAM = thisApply.findViewById<BtEdit>(R.id.GENEL_TOPLAM)
        satis.BELGE_TIPI = thisApply.findViewById<BtComboBox>(R.id.BELGE_TIPI)
        satis.GCKOD = thisApply.findViewById<BtComboBox>(R.id.GCKOD)
        // TUTAR_L is the only label bound here.
        satis.TUTAR_L = thisApply.findViewById<BtLabel>(R.id.TUTAR_L)
    }

    /**
     * Runs with the primary constructor and stores satis, kalemMi, index and dialog for onClick.
     */
    init {
        this.satis = satis
        this.kalemMi = kalemMi
        this.index = index
        this.dialog = dialog
    }
}
