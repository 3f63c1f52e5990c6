/*
 * On a click, closes the item dialog and then points each widget property of the MobDepoTransfer
 * screen at the matching view inside the dialog's content view. After this, code that reads
 * transfer.STOK_KODU, transfer.TUTAR and the other properties works on the dialog's widgets. The
 * listener only rebinds references and changes no field values.
 */
package com.obvatia.atikerp

import android.app.AlertDialog
import android.view.View

import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel

/**
 * kalemMi and index are kept as constructor properties, but onClick does not read them.
 */
internal class MobDepoKalemGirisBindListener(private  val contentView:View,private  val transfer:MobDepoTransfer,private  val kalemMi:Boolean,private  val index:Int,private  val dialog:AlertDialog):View.OnClickListener
{

    override fun onClick(p0: View?) {
        // The dialog is dismissed before any binding, so a failed cast later in the method still
        // leaves the dialog closed.
        this.dialog.dismiss();
        // Each id must exist in contentView with the widget type named in its cast, or the cast
        // throws. The properties are assigned in order, so a throw leaves the earlier ones bound
        // to the new views and the later ones unchanged.
        this.transfer.PnlKalem = (this.contentView.findViewById(R.id.PnlKalem) as BtPanel)
        this.transfer.EVRAK_NO = (this.contentView.findViewById(R.id.EVRAK_NO) as BtEdit)
        this.transfer.STOK_KODU = (this.contentView.findViewById(R.id.STOK_KODU) as BtEdit)
        this.transfer.STOK_ADI = (this.contentView.findViewById(R.id.STOK_ADI) as BtEdit)
        this.transfer.GCMIK = (this.contentView.findViewById(R.id.GCMIK) as BtEdit)
        this.transfer.KDV_ORANI = (this.contentView.findViewById(R.id.KDV_ORANI) as BtEdit)
        this.transfer.STOK_BF = (this.contentView.findViewById(R.id.STOK_BF) as BtEdit)
        this.transfer.ISK_TIP1 = (this.contentView.findViewById(R.id.ISK_TIP1) as BtComboBox)
        this.transfer.ISK_TIP2 = (this.contentView.findViewById(R.id.ISK_TIP2) as BtComboBox)
        this.transfer.ISK_TIP3 = (this.contentView.findViewById(R.id.ISK_TIP3) as BtComboBox)
        this.transfer.ISK_TIP4 = (this.contentView.findViewById(R.id.ISK_TIP4) as BtComboBox)
        this.transfer.SATRISK1 = (this.contentView.findViewById(R.id.SATRISK1) as BtEdit)
        this.transfer.SATRISK2 = (this.contentView.findViewById(R.id.SATRISK2) as BtEdit)
        this.transfer.SATRISK3 = (this.contentView.findViewById(R.id.SATRISK3) as BtEdit)
        this.transfer.SATRISK4 = (this.contentView.findViewById(R.id.SATRISK4) as BtEdit)
        this.transfer.TUTAR = (this.contentView.findViewById(R.id.TUTAR) as BtEdit)
        this.transfer.STOK_NF = (this.contentView.findViewById(R.id.STOK_NF) as BtEdit)
        this.transfer.CARIHR_REC_NO = (this.contentView.findViewById(R.id.CARIHR_REC_NO) as BtEdit)
        this.transfer.REC_NO = (this.contentView.findViewById(R.id.REC_NO) as BtEdit)
        this.transfer.STOK_UYGULANAN_ISKONTO = (this.contentView.findViewById(R.id.STOK_UYGULANAN_ISKONTO) as BtEdit)
        this.transfer.SATIR_ARA_TUTAR = (this.contentView.findViewById(R.id.SATIR_ARA_TUTAR) as BtEdit)
        this.transfer.SATIR_KDV_TUTAR = (this.contentView.findViewById(R.id.SATIR_KDV_TUTAR) as BtEdit)
        this.transfer.SATIR_TOPLAM = (this.contentView.findViewById(R.id.SATIR_TOPLAM) as BtEdit)
        this.transfer.GENEL_TOPLAM = (this.contentView.findViewById(R.id.GENEL_TOPLAM) as BtEdit)
        // BELGE_TIPI and GCKOD are bound as combo boxes, and TUTAR_L as a label, not as edits.
        this.transfer.BELGE_TIPI = (this.contentView.findViewById(R.id.BELGE_TIPI) as BtComboBox)
        this.transfer.GCKOD = (this.contentView.findViewById(R.id.GCKOD) as BtComboBox)
        this.transfer.TUTAR_L = (this.contentView.findViewById(R.id.TUTAR_L) as BtLabel)

    }
}
