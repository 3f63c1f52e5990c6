/*
 * Supplies bank transaction rows to a list view. The constructor keeps the given list as it is,
 * and getCount and getItem read that list by position. getView fills each row with the account
 * name, counterparty name, document type and amount. Item ids are simply the row positions.
 */
package com.obvatia.atikerp.adapters

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtFloatToStrOnd

class BankaIslemHRKalemAdapter(activity: Activity, raporVeriler: ArrayList<BankaIslemHRKalem>) : BaseAdapter(){

    private val layoutInflater: LayoutInflater
    private val raporVeriler: List<BankaIslemHRKalem> = raporVeriler
    init {
        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // Inflates a new row view on every call without reusing convertView, so each call returns
        // its own separate view.
        val view: View = layoutInflater.inflate(R.layout.banka_islem_hr_adapter, null)
        val ivSatir = view.findViewById<ImageView>(R.id.ivBankaIslemHRSatir)

        val lblBankaHesapIsim = view.findViewById<TextView>(R.id.lblBankaHesapIsim)
        val lblBelgeTipi = view.findViewById<TextView>(R.id.lblBelgeTipi)
        val lblGCTutar = view.findViewById<TextView>(R.id.lblGCTutar)
        val lblCMBKIsim = view.findViewById<TextView>(R.id.lblCMBKIsim)

        val kalem = raporVeriler[position]

        lblBankaHesapIsim.text = kalem.bankaHesapIsim
        lblCMBKIsim.text = kalem.cmbkIsim
        lblBelgeTipi.text = "İşlem: ${kalem.belgeTipi}"
        lblGCTutar.text = BtFloatToStrOnd(kalem.gcTutar)
        // Only an exact "C" in gc makes the amount red; any other value, including an empty
        // string, shows it in green.
        lblGCTutar.setTextColor(if (kalem.gc == "C") Color.RED else Color.GREEN)

        // Even positions get the light background and odd positions the dark one, so rows 0, 2 and
        // 4 are light and rows 1 and 3 are dark.
        if (position % 2 == 0) {
            ivSatir.setImageResource(R.drawable.rapor_satir_acik_renk)
        } else{
            ivSatir.setImageResource(R.drawable.rapor_satir_koyu_renk)
        }
        return view
    }

    override fun getItem(position: Int): Any {
        return raporVeriler[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return raporVeriler.size
    }
}
