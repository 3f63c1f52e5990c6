/*
 * Turns BarkodluUretimHareketKayitlari records into list rows using one of two layouts. getView
 * upper-cases each title in the default locale. Titles containing TOPLAM or FİRE get the summary
 * layout with only title and quantity. All other titles get the detail layout with title, stock
 * name and quantity, where the title and quantity decide what is visible and the header colour.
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
import com.obvatia.bitekmobil.BtFloatToStrOnd

import java.math.BigDecimal
import java.util.Locale

class BarkodluUretimRaporAdapter(activity: Activity, hareketBilgileri: ArrayList<BarkodluUretimHareketKayitlari>) : BaseAdapter() {

    private val layoutInflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val hareketKayitlari : MutableList<BarkodluUretimHareketKayitlari>

    /**
     * Holds the caller's list itself, not a copy, so any later changes the caller makes to it show
     * up in getCount and getView.
     */
    init {
        hareketKayitlari = hareketBilgileri
    }

    override fun getCount(): Int {
        return hareketKayitlari.count()
    }
    override fun getItem(position: Int): BarkodluUretimHareketKayitlari {
        return hareketKayitlari[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * A fresh row is inflated on each call, so the visibility and colour changes below start from
     * the layout defaults and never carry over between rows.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val hareketBilgileri = hareketKayitlari[position]

        println("Burakara da girdim")

        if (hareketBilgileri.baslik.uppercase(Locale.getDefault()).contains("TOPLAM") || hareketBilgileri.baslik.uppercase(Locale.getDefault()).contains("FİRE"))
        {
            val listImi = layoutInflater.inflate(R.layout.toplam_miktar_adapter, null)
            val baslik = listImi.findViewById<TextView>(R.id.tvBaslikMiktarAdapter)
            val miktar = listImi.findViewById<TextView>(R.id.tvMiktarUretımRaporX)

            if (hareketBilgileri.baslik.uppercase(Locale.getDefault()).contains("FİRE"))
            {
                baslik.setText((hareketBilgileri.baslik))
            }
            else {
                baslik.setText(hareketBilgileri.baslik)
            }
            // Rounds half-up to three decimals before BtFloatToStrOnd formats it; for example, 2.5
            // becomes "2.500".
            var floatToStrr = BigDecimal(hareketBilgileri.miktar).setScale(3, BigDecimal.ROUND_HALF_UP).toString()
            miktar.setText(BtFloatToStrOnd(floatToStrr,3))

            return listImi

        }
        else
        {
            val listImi = layoutInflater.inflate(R.layout.activity_barkodlu_uretim_rapor_adapter,null)

            val baslik = listImi.findViewById<TextView>(R.id.tvBaslikBarkodluUretimRapor)
            val stokAdi = listImi.findViewById<TextView>(R.id.tvStokAdiBarkodluUretimRapor)
            val stokMiktari = listImi.findViewById<TextView>(R.id.tvStokMiktarBarkodluUretimRapor)

            baslik.setText(hareketBilgileri.baslik)
            stokAdi.setText(hareketBilgileri.stokAdi)
            stokMiktari.setText(BtFloatToStrOnd(BigDecimal(hareketBilgileri.miktar).setScale(3, BigDecimal.ROUND_HALF_UP).toString(), 3))

            // The literal title "empty" hides the header, so the row shows only the stock name and
            // quantity.
            if (hareketBilgileri.baslik == "empty")
            {
                baslik.visibility = View.GONE
            }
            else
            {
                baslik.visibility = View.VISIBLE
            }

            // With a real title, a quantity of exactly -1 removes both stock name and quantity
            // (GONE). Any quantity above -1 blanks only the stock name (INVISIBLE keeps its
            // space). A quantity below -1 leaves both shown.
            if (hareketBilgileri.baslik != "empty"){
                if(hareketBilgileri.miktar.toDouble() == -1.0) {
                    stokAdi.visibility = View.GONE
                    stokMiktari.visibility = View.GONE
                }
            }
            if (hareketBilgileri.baslik != "empty")
                {
                    if (hareketBilgileri.miktar.toDouble() > -1.0) {
                    stokAdi.visibility = View.INVISIBLE
                }
            }

            val hareket = hareketKayitlari[position]
                // A title containing ÇIKIL gets a red header and one containing GİRİŞ gets green;
                // a title with both ends up green because that check runs last.
                if(hareket.baslik.uppercase(Locale.getDefault()).contains("ÇIKIL"))
                {
                    baslik.setBackgroundColor(Color.parseColor("#E30000"))
            }
            if (hareket.baslik.uppercase(Locale.getDefault()).contains("GİRİŞ"))
                {
                    baslik.setBackgroundColor(Color.parseColor("#3e7e3c"))
            }
            return listImi
        }
    }
}
