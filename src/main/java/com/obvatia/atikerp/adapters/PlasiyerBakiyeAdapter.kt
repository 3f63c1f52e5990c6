/*
 * Shows BakiyeBilgiler entries in the plasiyer_bakiye_adapter layout, with each row titled from
 * baslik. A sentinel tutar turns the row into a heading through tvAnaBaslik. Any other tutar is
 * rounded to two decimals and passed through BtFloatToStrOnd into tvTutar.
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

class PlasiyerBakiyeAdapter (activity: Activity, tutarBilgileri: ArrayList<BakiyeBilgiler>) :
    BaseAdapter() {

    private val layoutInflater:LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Holds the same list object the caller passed in, and every method reads it by position.
     */
    private val gunlukSatisBilgiler: List<BakiyeBilgiler> = tutarBilgileri


    override fun getView(i: Int, p1: View?, p2: ViewGroup?): View {
        val adapterLayout = layoutInflater.inflate(R.layout.plasiyer_bakiye_adapter, null)

        val tvBaslik = adapterLayout.findViewById<TextView>(R.id.tvBaslik)
        val tvTutar = adapterLayout.findViewById<TextView>(R.id.tvTutar)
        val tvAnaBaslik = adapterLayout.findViewById<TextView>(R.id.tvAnaBaslik)

        val hareketBilgi = gunlukSatisBilgiler[i]

        tvBaslik.setText(hareketBilgi.baslik.toString())


        // This tutar value marks a heading row instead of an amount
        if (hareketBilgi.tutar.toString() == "-10101.00000000"){
            // The match is on the toString text, so only that exact eight-decimal form counts;
            // tvTutar keeps its layout text on these rows.
            tvAnaBaslik.text =hareketBilgi.baslik.toString()
            tvAnaBaslik.visibility = View.VISIBLE

        } else {

            // INVISIBLE, unlike GONE, keeps the heading's space in the row.
            tvAnaBaslik.visibility = View.INVISIBLE

            // A non-numeric tutar makes BigDecimal throw NumberFormatException; half-up rounding
            // turns 12.345 into "12.35".
            val df = BigDecimal(hareketBilgi.tutar.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toString()

            tvTutar.text = df.BtFloatToStrOnd()
        }

        return adapterLayout
    }

    override fun getItem(p0: Int): Any {
        return gunlukSatisBilgiler[p0]
    }

    override fun getItemId(p0: Int): Long {
        return p0.toLong()
    }

    override fun getCount(): Int {
        return gunlukSatisBilgiler.size
    }

}
