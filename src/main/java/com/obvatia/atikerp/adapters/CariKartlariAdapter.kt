/*
 * Shows a list of account records, one inflated row per record, with the name, its first letter,
 * the code, and three amounts. Each amount is rounded to two decimal places, formatted by
 * BtFloatToStrOnd and suffixed with "₺". The balance text is coloured by its sign. getCount,
 * getItem and getItemId all read the same list that was passed to the constructor.
 */
package com.obvatia.atikerp.adapters

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtFloatToStrOnd
import java.math.BigDecimal

class CariKartlariAdapter(activity: Activity, cariBilgiler: ArrayList<CarikartlariBilgi>) :
    BaseAdapter() {
    /**
     * This holds the caller's list itself rather than a copy.
     */
    private val cariBilgileri: List<CarikartlariBilgi> = cariBilgiler
    private val layoutInflater: LayoutInflater =
        activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // convertView is ignored, so every call inflates a new row instead of recycling one that
        // has scrolled off.
        val child =
            layoutInflater.inflate(R.layout.cari_kartlari_adapter, null)

        val tvCariAdi = child.findViewById(R.id.tvCariAdi) as TextView
        val tvCariKodu = child.findViewById(R.id.tvCariKodu) as TextView

        val tvCariBas = child.findViewById(R.id.tvBas) as TextView
        val tvAlacak = child.findViewById(R.id.tvAlacak) as TextView
        val tvBorc = child.findViewById(R.id.tvBorc) as TextView
        val tvBakiye = child.findViewById(R.id.tvBakiye) as TextView
        val iv = child.findViewById(R.id.iv) as ImageView

        val cariBilgi: CarikartlariBilgi = cariBilgileri[position]

        tvCariAdi.text = cariBilgi.ad

        // Takes the first character, or an empty string for an empty ad.
        val cariBas: String = cariBilgi.ad.take(1)

        tvCariBas.text = cariBas

        tvCariKodu.text = cariBilgi.kod

        // The BigDecimal is built from the value's text rather than its binary form, so 12.345
        // rounds half up to 12.35 and not down.
        var cariDT = BigDecimal(cariBilgi.alacak.toString())
        cariDT = cariDT.setScale(2,BigDecimal.ROUND_HALF_UP)
        tvAlacak.text = BtFloatToStrOnd(cariDT.toString(),2)+"₺"

        cariDT = BigDecimal(cariBilgi.borc.toString())
        cariDT = cariDT.setScale(2,BigDecimal.ROUND_HALF_UP)
        tvBorc.text = BtFloatToStrOnd(cariDT.toString(),2)+"₺"

        cariDT = BigDecimal(cariBilgi.bakiye.toString())
        cariDT = cariDT.setScale(2,BigDecimal.ROUND_HALF_UP)
        tvBakiye.text = BtFloatToStrOnd(cariDT.toString(),2)+"₺"

        // Every row here gets the same light background, whatever its position.
        iv.setImageResource(R.drawable.back_acik_renk)

        // The colour test uses the unrounded bakiye, so 0.001 is displayed as 0.00 but still gets
        // the positive colour.
        if(cariBilgi.bakiye<0)
        {
            tvBakiye.setTextColor(Color.parseColor("#3e7e3c"))
        }
        else if(cariBilgi.bakiye>0)
        {
            tvBakiye.setTextColor(Color.parseColor("#b5e10713"))
        }
        else{
            tvBakiye.setTextColor(Color.parseColor("#111111"))

        }


        return child
    }

    override fun getItem(p0: Int): Any= cariBilgileri[p0]

    /**
     * The id is only the row's position, so it changes when the list order changes.
     */
    override fun getItemId(position: Int): Long=position.toLong()

    override fun getCount(): Int= cariBilgileri.size
}
