package com.obvatia.atikerp

import android.app.AlertDialog
import android.view.View
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel

class KalemIptalListener(contentView:View, fatura:YeniFatura, kalemMi:Boolean, index:Int, dialog:AlertDialog): View.OnClickListener{
    val contentView2 =contentView
    val fatura2 = fatura
    val kalemMi2 = kalemMi
    val index2 = index
    val dialog2 = dialog
    override fun onClick(view: View) {
        dialog2.dismiss()
        fatura2.PnlKalem = contentView2.findViewById<BtPanel>(R.id.PnlKalem)
        fatura2.EVRAK_NO = contentView2.findViewById<BtEdit>(R.id.EVRAK_NO)
        fatura2.STOK_KODU = contentView2.findViewById<BtEdit>(R.id.STOK_KODU)
        fatura2.STOK_ADI = contentView2.findViewById<BtEdit>(R.id.STOK_ADI)
        fatura2.GCMIK = contentView2.findViewById<BtEdit>(R.id.GCMIK)
        fatura2.KDV_ORANI = contentView2.findViewById<BtEdit>(R.id.KDV_ORANI)
        fatura2.STOK_BF = contentView2.findViewById<BtEdit>(R.id.STOK_BF)
        fatura2.ISK_TIP1 = contentView2.findViewById<BtComboBox>(R.id.ISK_TIP1)
        fatura2.ISK_TIP2 = contentView2.findViewById<BtComboBox>(R.id.ISK_TIP2)
        fatura2.ISK_TIP3 = contentView2.findViewById<BtComboBox>(R.id.ISK_TIP3)
        fatura2.ISK_TIP4 = contentView2.findViewById<BtComboBox>(R.id.ISK_TIP4)
        fatura2.SATRISK1 = contentView2.findViewById<BtEdit>(R.id.SATRISK1)
        fatura2.SATRISK2 = contentView2.findViewById<BtEdit>(R.id.SATRISK2)
        fatura2.SATRISK3 = contentView2.findViewById<BtEdit>(R.id.SATRISK3)
        fatura2.SATRISK4 = contentView2.findViewById<BtEdit>(R.id.SATRISK4)
        fatura2.TUTAR = contentView2.findViewById<BtEdit>(R.id.TUTAR)
        fatura2.STOK_NF = contentView2.findViewById<BtEdit>(R.id.STOK_NF)
        fatura2.CARIHR_REC_NO = contentView2.findViewById<BtEdit>(R.id.CARIHR_REC_NO)
        fatura2.REC_NO = contentView2.findViewById<BtEdit>(R.id.REC_NO)
        fatura2.STOK_UYGULANAN_ISKONTO = contentView2.findViewById<BtEdit>(R.id.STOK_UYGULANAN_ISKONTO)
        fatura2.SATIR_ARA_TUTAR = contentView2.findViewById<BtEdit>(R.id.SATIR_ARA_TUTAR)
        fatura2.SATIR_KDV_TUTAR = contentView2.findViewById<BtEdit>(R.id.SATIR_KDV_TUTAR)
        fatura2.SATIR_TOPLAM = contentView2.findViewById<BtEdit>(R.id.SATIR_TOPLAM)
        fatura2.GENEL_TOPLAM = contentView2.findViewById<BtEdit>(R.id.GENEL_TOPLAM)
        fatura2.BELGE_TIPI = contentView2.findViewById<BtComboBox>(R.id.BELGE_TIPI)
        fatura2.GCKOD = contentView2.findViewById<BtComboBox>(R.id.GCKOD)
        fatura2.TUTAR_L = contentView2.findViewById<BtLabel>(R.id.TUTAR_L)
    }
}
