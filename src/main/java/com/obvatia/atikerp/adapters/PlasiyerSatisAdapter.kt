/*
 * Lists PlasiyerSatisBilgileri entries in the plasiyer_satis_adapter layout, showing customer
 * name, code, document type, amount and quantity. getView turns stokTutar and stokMiktar into
 * two-decimal text passed through BtFloatToStrOnd. When a value's string form is empty, it falls
 * back to fixed zero text. It also stripes rows by position.
 */
package com.obvatia.atikerp.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtFloatToStrOnd
import java.math.BigDecimal

class PlasiyerSatisAdapter (activity: Activity, satisBilgileri: ArrayList<PlasiyerSatisBilgileri>) :
    BaseAdapter() {

    private val layoutInflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val satisBilgiler :List<PlasiyerSatisBilgileri> = satisBilgileri


    override fun getView(i: Int, p1: View?, p2: ViewGroup?): View {

        val adapterLayout = layoutInflater.inflate(R.layout.plasiyer_satis_adapter, null)

        val tvCariAdi = adapterLayout.findViewById<TextView>(R.id.tvCariAdi)
        val tvCariKodu = adapterLayout.findViewById<TextView>(R.id.tvCariKodu)
        val tvKalemSayisi = adapterLayout.findViewById<TextView>(R.id.tvKalemSayisi)
        // The tvStokTutar variable points at the layout's tvGenelToplam view.
        val tvStokTutar = adapterLayout.findViewById<TextView>(R.id.tvGenelToplam)
        val tvBelgeTipi = adapterLayout.findViewById<TextView>(R.id.tvBelgeTipi)
        val iv = adapterLayout.findViewById<ImageView>(R.id.iv)

        val satisBilgi = satisBilgiler[i]

        tvCariAdi.text = satisBilgi.cariAdi
        tvCariKodu.text = satisBilgi.cariKodu
        tvBelgeTipi.text = satisBilgi.belgeTipAdı

        // The empty check runs before BigDecimal parsing, which would throw NumberFormatException
        // on an empty string; any other non-numeric text still throws.
        if (satisBilgi.stokTutar.toString() == ""){
            tvStokTutar.text = "0,00₺"
        } else {
            // Half-up rounding to two places turns 7.125 into "7.13" and 7 into "7.00", and the ₺
            // sign is then appended after a space.
            val df = BigDecimal(satisBilgi.stokTutar.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toString()

                tvStokTutar.text = "${df.BtFloatToStrOnd()} ₺"
        }


        // Quantity gets the same empty-string guard, but its fallback has no currency sign.
        if (satisBilgi.stokMiktar.toString() == ""){
            tvKalemSayisi.text = "0,00"
        } else {

            val df = BigDecimal(satisBilgi.stokMiktar.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toString()

                tvKalemSayisi.text = "${df.BtFloatToStrOnd()}"
        }




        // Even positions get back_acik_renk and odd ones get back_koyu_renk, matching
        // OfflineBelgeAdapter.
        if (i % 2 == 0){
            iv.setImageResource(R.drawable.back_acik_renk)
        } else {
            iv.setImageResource(R.drawable.back_koyu_renk)
        }


        return adapterLayout
    }

    override fun getItem(p0: Int): Any {
        return satisBilgiler[p0]
    }

    override fun getItemId(p0: Int): Long {
        return p0.toLong()
    }

    override fun getCount(): Int {
        return satisBilgiler.size
    }

}
