/*
 * Shows one row per fasonStokBilgileri entry, with stock code, name, a unit quantity, and the
 * quantity to send followed by its unit code. The list passed to the constructor replaces the
 * field's initial empty ArrayList. getCount, getItem and getView read that list by reference, and
 * getItemId is the position.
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

class FasonStokDetayAdapter(activity: Activity, stokBilgileri: ArrayList<fasonStokBilgileri>) : BaseAdapter() {

    private val layoutInflater: LayoutInflater
    private var stokBilgiler: MutableList<fasonStokBilgileri> = ArrayList()

    init {
        // Initilize Layoutinflater
        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.stokBilgiler = stokBilgileri
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // Each call inflates a new row from fason_stokdetay_adapter and fills it from the entry at
        // position.
        val vi = layoutInflater.inflate(R.layout.fason_stokdetay_adapter, null)
        val tvStokKodu = vi.findViewById<TextView>(R.id.tvStokKodu)
        val tvStokAdi = vi.findViewById<TextView>(R.id.tvStokAdi)
        val tvBirimMiktar= vi.findViewById<TextView>(R.id.tvBirimMiktar)
        val tvGonderilecekMiktar = vi.findViewById<TextView>(R.id.tvGonderilecekMiktar)
        val tempOrdInfo = stokBilgiler[position]
        tvStokKodu.text = tempOrdInfo.stokKodu
        tvStokAdi.text = tempOrdInfo.stokAdi
        val tempBirimMiktar = BigDecimal(tempOrdInfo.birimMiktar).setScale(2, BigDecimal.ROUND_HALF_UP).toString()
        tvBirimMiktar.text = BtFloatToStrOnd(tempBirimMiktar)
        // Both quantities are rounded half-up to two decimals before BtFloatToStrOnd, so 2.125
        // shows as the formatted "2.13". The quantity to send then gets a space and
        // olcu_Birimi_Kodu appended.
        val tempGonderilecekMiktar = BigDecimal(tempOrdInfo.gonderilecekMiktar).setScale(2, BigDecimal.ROUND_HALF_UP).toString()
        tvGonderilecekMiktar.text = BtFloatToStrOnd(tempGonderilecekMiktar) + " " +  tempOrdInfo.olcu_Birimi_Kodu




        return vi
    }

    override fun getItem(index: Int): Any {

        return stokBilgiler[index]
    }

    override fun getItemId(index: Int): Long {

        return index.toLong()
    }

    override fun getCount(): Int {

        return stokBilgiler.size
    }

}
