/*
 * On click closes the given dialog and assigns each of HizliDepoTransfer's view fields the view
 * with the same id found in thisApply, so later code in HizliDepoTransfer works on this layout's
 * panel, stock, amount, discount and total fields. Nothing is read or saved here; only references
 * change.
 */
package com.obvatia.atikerp

import android.app.AlertDialog
import android.view.View

/**
 * Points transfer's field references at the views inside thisApply.
 */
class HizliDepoKalemGirisBindListener(
    private val thisApply: View,
    private val transfer: HizliDepoTransfer,
    private val kalemMi: Boolean,
    private val index: Int,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The dialog is dismissed first, then the views are bound.
        dialog.dismiss()

        // Every lookup searches only inside thisApply, so views with the same ids elsewhere in the
        // activity are not picked.
        transfer.PnlKalem = thisApply.findViewById(R.id.PnlKalem)

        //region Görebilir
        transfer.EVRAK_NO = thisApply.findViewById(R.id.EVRAK_NO)
        transfer.STOK_KODU = thisApply.findViewById(R.id.STOK_KODU)
        transfer.STOK_ADI = thisApply.findViewById(R.id.STOK_ADI)
        transfer.GCMIK = thisApply.findViewById(R.id.GCMIK)
        transfer.KDV_ORANI = thisApply.findViewById(R.id.KDV_ORANI)
        transfer.STOK_BF = thisApply.findViewById(R.id.STOK_BF)

        // The four discount types and rates are bound in pairs, ISK_TIP n with SATRISK n.
        transfer.ISK_TIP1 = thisApply.findViewById(R.id.ISK_TIP1)
        transfer.ISK_TIP2 = thisApply.findViewById(R.id.ISK_TIP2)
        transfer.ISK_TIP3 = thisApply.findViewById(R.id.ISK_TIP3)
        transfer.ISK_TIP4 = thisApply.findViewById(R.id.ISK_TIP4)
        transfer.SATRISK1 = thisApply.findViewById(R.id.SATRISK1)
        transfer.SATRISK2 = thisApply.findViewById(R.id.SATRISK2)
        transfer.SATRISK3 = thisApply.findViewById(R.id.SATRISK3)
        transfer.SATRISK4 = thisApply.findViewById(R.id.SATRISK4)
        transfer.TUTAR = thisApply.findViewById(R.id.TUTAR)
        transfer.STOK_NF = thisApply.findViewById(R.id.STOK_NF)
        transfer.CARIHR_REC_NO = thisApply.findViewById(R.id.CARIHR_REC_NO)

        transfer.REC_NO = thisApply.findViewById(R.id.REC_NO)
        transfer.STOK_UYGULANAN_ISKONTO = thisApply.findViewById(R.id.STOK_UYGULANAN_ISKONTO)

        // Row totals and the general total are rebound too, so calculations in HizliDepoTransfer
        // write into this layout's fields after the click.
        transfer.SATIR_ARA_TUTAR = thisApply.findViewById(R.id.SATIR_ARA_TUTAR)
        transfer.SATIR_KDV_TUTAR = thisApply.findViewById(R.id.SATIR_KDV_TUTAR)
        transfer.SATIR_TOPLAM = thisApply.findViewById(R.id.SATIR_TOPLAM)
        transfer.GENEL_TOPLAM = thisApply.findViewById(R.id.GENEL_TOPLAM)
        transfer.BELGE_TIPI = thisApply.findViewById(R.id.BELGE_TIPI)
        transfer.GCKOD = thisApply.findViewById(R.id.GCKOD)
        transfer.TUTAR_L = thisApply.findViewById(R.id.TUTAR_L)
        //endregion
    }
}
