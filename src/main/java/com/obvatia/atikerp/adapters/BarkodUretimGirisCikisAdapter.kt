/*
 * Supplies barcode stock rows to a list view. The constructor keeps the given list, and getCount
 * and getItem read it by position. getView shows each row's stock code, name, quantity and gcAdet
 * count. Both numbers are rounded to three decimals before formatting, and the rows alternate
 * between two backgrounds.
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
import java.math.RoundingMode

class BarkodUretimGirisCikisAdapter(activity: Activity, barkodluVerilerStokVeriler : ArrayList<BarkodluVerilerStokVeriler>) : BaseAdapter(){


    private val layoutInflater: LayoutInflater
    private val stokBilgileri: List<BarkodluVerilerStokVeriler>

    init {
        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        stokBilgileri = barkodluVerilerStokVeriler
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val veriler = stokBilgileri[position]


        // Inflates a new view for every position and never reuses convertView.
        val view : View = layoutInflater.inflate(R.layout.activity_barkod_uretim_giris_cikis_adapter, null)



        val tvStokBarkodStok = view.findViewById<TextView>(R.id.tvStokBarkodStok)
        val tvStokBarkodStokAdi = view.findViewById<TextView>(R.id.tvStokBarkodStokAdi)
        val tvStokBarkodStokMiktar = view.findViewById<TextView>(R.id.tvStokBarkodStokMiktar)
        val tvBirlesenKalemSayisi = view.findViewById<TextView>(R.id.tvBirlesenKalemSayisi)
        val iv = view.findViewById<ImageView>(R.id.iv)


        // Rounds half up to three places, so 2.3456 becomes 2.346 and 1.0005 becomes 1.001.
        // toPlainString then gives plain digits with no exponent notation.
        val scaleStokMiktar = BigDecimal(veriler.miktar)
        val newScaleStokMiktar = scaleStokMiktar.setScale(3, RoundingMode.HALF_UP)

        // Rounds gcAdet the same way to three places, but it is formatted with 2 as the second
        // argument, unlike the quantity's 3.
        val scaleGcAdet = BigDecimal(veriler.gcAdet)
        val newScaleGcAdet = scaleGcAdet.setScale(3, RoundingMode.HALF_UP)


        tvStokBarkodStok.text = veriler.stokKodu
        tvStokBarkodStokAdi.text = veriler.stokAdi
        tvStokBarkodStokMiktar.text = BtFloatToStrOnd(newScaleStokMiktar.toPlainString(),3)
        tvBirlesenKalemSayisi.text = BtFloatToStrOnd(newScaleGcAdet.toPlainString(),2)

        // Even positions use the light background and odd positions use the dark one.
        if (position % 2 == 0) {
            iv.setImageResource(R.drawable.back_acik_renk)
        } else{
            iv.setImageResource(R.drawable.back_koyu_renk)
        }
        return view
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
