/*
 * Supplies rows for a list of DATBelgeKalemBilgileri line items, each showing stock code, stock
 * name and quantity. getCount and getItem read directly from the list passed to the constructor,
 * which is kept by reference. getItemId is the row position.
 */
package com.obvatia.atikerp.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtFloatToStrOnd

import java.math.BigDecimal
import java.util.ArrayList

class DepoTransferOnayKalemAdapter(activity: Activity, datBelgeKalemBilgileri: ArrayList<DATBelgeKalemBilgileri>) : BaseAdapter() {

    private val layoutInflater: LayoutInflater
    private val datBelgeKalemBilgiler: MutableList<DATBelgeKalemBilgileri>

    init {
        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.datBelgeKalemBilgiler = datBelgeKalemBilgileri
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Each call inflates a new row from activity_depo_transfer_onay_kalem and fills it from
        // the item at that position.
        val vi = layoutInflater.inflate(R.layout.activity_depo_transfer_onay_kalem, null)
        val tvStokKodu = vi.findViewById<TextView>(R.id.tvStokKodu)
        val tvStokAdi = vi.findViewById<TextView>(R.id.tvStokAdi)
        val tvMiktar = vi.findViewById<TextView>(R.id.tvMiktar)
        val tempKalemBilgileri = datBelgeKalemBilgiler[position]

        tvStokKodu.text = tempKalemBilgileri.stokKodu
        tvStokAdi.text = tempKalemBilgileri.stokAdi
        // The quantity is rounded half-up to two decimal places, so 7.5 gives "7.50", and that
        // string is passed to BtFloatToStrOnd for display.
        val tempMiktar = BigDecimal(tempKalemBilgileri.miktar).setScale(2, BigDecimal.ROUND_HALF_UP).toString()
        tvMiktar.text = BtFloatToStrOnd(tempMiktar)

        return vi
    }

    override fun getItem(index: Int): Any {
        return datBelgeKalemBilgiler[index]
    }

    override fun getItemId(index: Int): Long {
        return index.toLong()
    }

    override fun getCount(): Int {
        return datBelgeKalemBilgiler.size
    }
}
