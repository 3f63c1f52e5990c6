/*
 * Shows StokVeriler rows with code, name, document quantity and status, and highlights rows whose
 * status matches one value. getView inflates a new activity_stok_eslestirme row for each position.
 * It rounds the quantity string to two decimals with BigDecimal, passes the plain text through
 * BtFloatToStrOnd, then paints every cell green with white text when the status matches. The list
 * reference handed to the constructor backs getItem, getItemId and getCount.
 */
package com.obvatia.atikerp.adapters

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.obvatia.atikerp.R
import com.obvatia.atikerp.crm.onNotAdapterListener
import com.obvatia.bitekmobil.BtFloatToStrOnd

import java.math.BigDecimal

class SoruEslestirmeAdapter (activity: Activity, stokVeriler :ArrayList<StokVeriler>): BaseAdapter(){

    private var layoutInflater: LayoutInflater
    private val stokBilgileri: List<StokVeriler>
    private var mListener: onNotAdapterListener? = null


    init {

        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        stokBilgileri = stokVeriler
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        var veriler: StokVeriler = stokBilgileri[position]

        // A fresh row is inflated on every call, so green cells from one position never leak into
        // another.
        val v = layoutInflater.inflate(R.layout.activity_stok_eslestirme, null)
        val tv1 = v.findViewById<TextView>(R.id.tv1)
        val tv2 = v.findViewById<TextView>(R.id.tv2)
        val tv5 = v.findViewById<TextView>(R.id.tv5)
        val tv3 = v.findViewById<TextView>(R.id.tv3)
        // Rounds half up to two places: "3.456" becomes 3.46 and "2.5" becomes 2.50. A string
        // BigDecimal cannot parse, including one with a decimal comma, throws
        // NumberFormatException.
        val bd =
            BigDecimal(veriler.stokBelgeMiktar).setScale(2, BigDecimal.ROUND_HALF_UP)

        tv1.text = veriler.stokKodu
        tv2.text = veriler.stokAdi
        // toPlainString keeps the value out of exponent notation before it goes to
        // BtFloatToStrOnd.
        tv5.text = bd.toPlainString().BtFloatToStrOnd()
        tv3.text = veriler.stokDurum






        // Only an exact match on YÜKLENDİ triggers the highlight; any other status keeps the
        // layout's colors.
        if (veriler.stokDurum.equals("YÜKLENDİ")) {

            tv1.setBackgroundColor(Color.parseColor("#3e7e3c"))
            tv2.setBackgroundColor(Color.parseColor("#3e7e3c"))
            tv5.setBackgroundColor(Color.parseColor("#3e7e3c"))
            tv3.setBackgroundColor(Color.parseColor("#3e7e3c"))

            tv1.setTextColor(Color.parseColor("#FFFFFF"))
            tv2.setTextColor(Color.parseColor("#FFFFFF"))
            tv5.setTextColor(Color.parseColor("#FFFFFF"))
            tv3.setTextColor(Color.parseColor("#FFFFFF"))
        }



        return v

    }



    override fun getItem(position: Int): Any {
        return stokBilgileri[position]

    }

    /**
     * The position serves as the id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return stokBilgileri.size

    }
}
