/*
 * Shows StokBilgiler rows and colors each one by comparing the document quantity with the added
 * quantity. getView inflates a fresh row and fills four text views from the item. It then parses
 * both quantities after turning commas into dots and picks a color code: red when the added amount
 * is nonzero and below the document amount, green with bold text when the two are equal, plain
 * otherwise. getItem, getItemId and getCount all read the list given to the constructor.
 */
package com.obvatia.atikerp.adapters

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView

import com.obvatia.atikerp.R

class SiparistoIrsaliyeStokAdapter (activity: Activity, stokVeriler :ArrayList<StokBilgiler>): BaseAdapter(){

    private var layoutInflater: LayoutInflater
    private val stokBilgileri: List<StokBilgiler>

    init {

        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        stokBilgileri = stokVeriler
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        var bilgiler: StokBilgiler = stokBilgileri[position]

        // Each call inflates a new row and never reuses convertView, so colors and bold set for
        // one position cannot carry over to another.
        val v = layoutInflater.inflate(R.layout.siparis_to_irsaliye_stok, null)
        val tv1 = v.findViewById<TextView>(R.id.tv1)
        val tv2 = v.findViewById<TextView>(R.id.tv2)
        val tv3 = v.findViewById<TextView>(R.id.tv3)
        val tv4 = v.findViewById<TextView>(R.id.tv4)
        val llBack = v.findViewById<LinearLayout>(R.id.llBack)
        val ll2 = v.findViewById<LinearLayout>(R.id.ll2)

        tv1.text = bilgiler.stokKodu
        tv2.text = bilgiler.stokAdi
        tv3.text = bilgiler.stokBelgeMiktar
        tv4.text = bilgiler.stokEklenenMiktar


        var colorType: Int = 0
        // Swapping the comma for a dot lets "2,5" parse as 2.5; text that is not a number makes
        // toFloat throw NumberFormatException.
        var eklenenMiktar =
            (bilgiler.stokEklenenMiktar).replace(",", ".").toFloat()
        // A zero added amount keeps color 0 even when the document amount is larger. An added
        // amount above the document amount, for example 6 against 5, matches neither inner branch
        // and also stays 0.
        if (eklenenMiktar != 0.0f) {

            //Sipariş Miktarı Daha Yüksek
            if ((bilgiler.stokBelgeMiktar).replace(",", ".").toFloat() >
                (bilgiler.stokEklenenMiktar).replace(",", ".").toFloat()
            ) {
                // For example, document "5,0" and added "3" compare as 5.0 > 3.0, so the row turns
                // red.
                colorType = 1

                //Belge Miktarı İle Girilen Miktar Eşit
            } else if ((bilgiler.stokBelgeMiktar).replace(",", ".").toFloat() ==
                (bilgiler.stokEklenenMiktar).replace(",", ".").toFloat()
            ) {
                // Equality is an exact float comparison, so "2,50" and "2.5" count as equal.
                colorType = 2
            }
        }

        //1-Kırmızı
        //2-Yeşil
        //0-Siyah
        llBack.setBackgroundColor(Color.parseColor("#777777"))
        // In the plain case only the fourth text is recolored; the other texts keep their layout
        // colors.
        if (colorType == 0) {
            tv4.setTextColor(Color.parseColor("#111111"))
        } else if (colorType == 1) {
            ll2.setBackgroundColor(Color.parseColor("#e30000"))

            tv1.setTextColor(Color.parseColor("#FFFFFF"))
            tv2.setTextColor(Color.parseColor("#FFFFFF"))
            tv3.setTextColor(Color.parseColor("#FFFFFF"))
            tv4.setTextColor(Color.parseColor("#FFFFFF"))
        } else if (colorType == 2) {
            // Bold is applied only when the quantities match.
            tv4.setTypeface(null, Typeface.BOLD);
            ll2.setBackgroundColor(Color.parseColor("#3e7e3c"))

            tv1.setTextColor(Color.parseColor("#FFFFFF"))
            tv2.setTextColor(Color.parseColor("#FFFFFF"))
            tv3.setTextColor(Color.parseColor("#FFFFFF"))
            tv4.setTextColor(Color.parseColor("#FFFFFF"))
        }

        return v

    }


    override fun getItem(position: Int): Any {
        return stokBilgileri[position]

    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return stokBilgileri.size

    }
}
