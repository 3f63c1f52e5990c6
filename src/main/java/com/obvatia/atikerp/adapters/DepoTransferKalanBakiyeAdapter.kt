/*
 * Draws the rows of a depot transfer remaining-balance list from DepoKalanBakiyeBilgileri items.
 * Each item becomes either a total row, which shows only its price, or an item row with name,
 * quantity, unit and a selection checkbox. Quantities and prices are rounded to two decimals with
 * BigDecimal before BtFloatToStrOnd formats them.
 */
package com.obvatia.atikerp.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtFloatToStrOnd

import java.math.BigDecimal
import java.math.RoundingMode

class DepoTransferKalanBakiyeAdapter(
    activity: Activity,
    stokBilgileri: ArrayList<DepoKalanBakiyeBilgileri>
) : BaseAdapter() {
    private val layoutInflater: LayoutInflater =
        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * The caller's list is held by reference, so changes made to it show after the list redraws.
     */
    private val stokBilgiler: List<DepoKalanBakiyeBilgileri> = stokBilgileri
    override fun getCount(): Int {
        return stokBilgiler.size
    }

    override fun getItem(position: Int): Any {
        return stokBilgiler[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * A fresh row is inflated on every call; convertView is ignored.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val satir =
            layoutInflater.inflate(R.layout.depo_transfer_kalan_bakiye_adapter, null)
        var bilgi: DepoKalanBakiyeBilgileri = stokBilgiler[position]
        val tvStokAdi = satir.findViewById<TextView>(R.id.tvStokAdi)
        val tvMiktar = satir.findViewById<TextView>(R.id.tvMiktar)
        val tvBirim = satir.findViewById<TextView>(R.id.tvBirim)
        val tvToplamFiyat = satir.findViewById<TextView>(R.id.tvToplamFiyat)
        val llKalemBilgi = satir.findViewById<LinearLayout>(R.id.llKalemBilgi)
        val checkKalemSec = satir.findViewById<CheckBox>(R.id.checkKalemSec)

        // A total row shows only the total price
        if (bilgi.stokToplamFiyatMi) {
            // For example, a stokSatisFiyat of 7.5 becomes "7.50" before formatting.
            tvToplamFiyat.text = BtFloatToStrOnd(BigDecimal(bilgi.stokSatisFiyat).setScale(2, RoundingMode.HALF_UP).toString())
            tvToplamFiyat.visibility = View.VISIBLE
            // Hiding the item block leaves the name, quantity and checkbox of a total row blank.
            llKalemBilgi.visibility = View.GONE
        } else {
            tvStokAdi.text = bilgi.stokAdi
            // stokMiktar must parse as a decimal number or BigDecimal throws
            // NumberFormatException; for example, "3.456" rounds half up to "3.46".
            var StokMiktar: String = BigDecimal(bilgi.stokMiktar).setScale(2, RoundingMode.HALF_UP).toString()
            tvMiktar.text = BtFloatToStrOnd(StokMiktar)
            tvBirim.text = bilgi.stokBirim
            // The checkbox only shows stokSecim; nothing here writes a change back to the item.
            checkKalemSec.isChecked = bilgi.stokSecim
        }



        return satir
    }
}
