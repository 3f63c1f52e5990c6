/*
 * Feeds an Android list with one row per DATBelgeBilgileri record: a transfer's date, its
 * receiving and giving branch and depot, and two totals. The list view calls getCount, then
 * getView for each visible position. getItem and getItemId index the same list the constructor
 * received. That list is held by reference, so the caller's later changes appear on the next
 * redraw.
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

class DepoTransferOnayAdapter(activity: Activity, datBelgeBilgileri: ArrayList<DATBelgeBilgileri>) : BaseAdapter() {

    private val layoutInflater: LayoutInflater
    /**
     * This is the caller's own list object, so positions here match positions in that list.
     */
    private val datBelgeBilgiler: MutableList<DATBelgeBilgileri>

    init {
        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.datBelgeBilgiler = datBelgeBilgileri
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val vi = layoutInflater.inflate(R.layout.activity_depo_transfer_onay_adapter, null)
        val tvTarih = vi.findViewById<TextView>(R.id.tvTarih)
        val tvAlanSube = vi.findViewById<TextView>(R.id.tvAlanSube)
        val tvAlanDepo = vi.findViewById<TextView>(R.id.tvAlanDepo)
        val tvVerenSube = vi.findViewById<TextView>(R.id.tvStokAdı)
        val tvVerenDepo = vi.findViewById<TextView>(R.id.tvVerenDepo)
        val tvToplamKalem = vi.findViewById<TextView>(R.id.tvToplamKalem)
        val tvToplamMiktar = vi.findViewById<TextView>(R.id.tvToplamMiktar)
        val tempDatBelgeBilgileri = datBelgeBilgiler[position]

        // Takes the first ten characters, expected as yyyy-MM-dd, and reorders the split parts
        // into dd.MM.yyyy. A shorter string, or one without two dashes, throws here.
        val tempTarih = tempDatBelgeBilgileri.tarih.substring(0, 10)
        val tempAll = tempTarih.split('-')
        tvTarih.setText(tempAll[2] + "." + tempAll[1] + "." + tempAll[0])

        tvAlanSube.text = tempDatBelgeBilgileri.alanSube
        tvAlanDepo.text = tempDatBelgeBilgileri.alanDepo
        tvVerenSube.text = tempDatBelgeBilgileri.verenSube
        tvVerenDepo.text = tempDatBelgeBilgileri.verenDepo
        // Each total is rounded half-up to two decimals before BtFloatToStrOnd, so 2.125 becomes
        // "2.13" and 7.5 becomes "7.50".
        val tempToplamFiyat = BigDecimal(tempDatBelgeBilgileri.toplamKalem).setScale(2, BigDecimal.ROUND_HALF_UP).toString()
        tvToplamKalem.text = BtFloatToStrOnd(tempToplamFiyat)
        val tempTotalKdv = BigDecimal(tempDatBelgeBilgileri.toplamMiktar).setScale(2, BigDecimal.ROUND_HALF_UP).toString()
        tvToplamMiktar.text = BtFloatToStrOnd(tempTotalKdv)

        return vi
    }

    override fun getItem(index: Int): Any {
        return datBelgeBilgiler[index]
    }

    override fun getItemId(index: Int): Long {
        // The id is just the position, so it does not follow an item if the list is reordered.
        return index.toLong()
    }

    override fun getCount(): Int {
        return datBelgeBilgiler.size
    }
}
