/*
 * Supplies a list of StokHRData rows to an Android list view and builds a row view for each
 * position from the stok_hareket_adapter layout. getCount, getItem and getItemId read the list by
 * position. getView copies each field into its TextView. The GCMIK quantity is split at its comma
 * into a whole-number view and a fraction view. Both views turn red when the quantity starts with
 * a minus sign and green otherwise. Row backgrounds alternate between a light and a dark drawable
 * by position.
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
import com.obvatia.bitekmobil.BtDelimitter

class StokHareketAdapter(activity: Activity, raporVeriler:ArrayList<StokHRData>): BaseAdapter() {
    private var layoutInflater: LayoutInflater
    private var raporVeriler:List<StokHRData> =raporVeriler
    init {
        this.layoutInflater = activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }
    override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
        val view=layoutInflater.inflate(R.layout.stok_hareket_adapter,null)
        val ivSatirHR=view.findViewById<ImageView>(R.id.ivSatir2StokHareket)
        val tvEvrakNo=view.findViewById<TextView>(R.id.tvSHEvrakNo)
        val tvTarih=view.findViewById<TextView>(R.id.tvSHTarih2)
        val tvBrmFiyat=view.findViewById<TextView>(R.id.tvSHBirimFiyat2)
        val tvTutar=view.findViewById<TextView>(R.id.tvSHTutar2)
        val tvGCMIKTam=view.findViewById<TextView>(R.id.tvSHGCMIKTam)
        val tvGCMIKOnd=view.findViewById<TextView>(R.id.tvSHGCMIKOnd)
        val tvBelgeTipi=view.findViewById<TextView>(R.id.tvBelgeTipi)
        val tvNetFiyat=view.findViewById<TextView>(R.id.tvSHNetFiyat2)
        val tvCariAdi=view.findViewById<TextView>(R.id.tvSHCariAdi2)

        val raporVeri=this.raporVeriler.get(pos)

        tvEvrakNo.text = raporVeri.evrakNo
        tvTarih.text = raporVeri.tarih
        tvBrmFiyat.text = raporVeri.birimFiyat
        tvNetFiyat.text = raporVeri.netFiyat
        tvTutar.text = raporVeri.tutar
        // Element 0 of the BtDelimitter result goes to the whole-number view with a comma
        // appended, and element 1 goes to the fraction view.
        tvGCMIKTam.text = BtDelimitter(raporVeri.GCMIK, ',')[0]+","
        tvGCMIKOnd.text = BtDelimitter(raporVeri.GCMIK, ',')[1]
        tvBelgeTipi.text = raporVeri.belgeTipi
        tvCariAdi.text = raporVeri.cariAdi

        // The appended comma means this text is never empty, so get(0) always has a character. For
        // example "-3," turns red, and an empty first part gives "," and turns green.
        if(tvGCMIKTam.text.toString().get(0)=='-'){//Eğer ilk karakter - ise kırmızı renk verilecek.
            tvGCMIKTam.setTextColor(Color.rgb(214,36, 36))
            tvGCMIKOnd.setTextColor(Color.rgb(214,36, 36))
        }else{
            tvGCMIKTam.setTextColor(Color.rgb(69,173, 69))
            tvGCMIKOnd.setTextColor(Color.rgb(69,173, 69))
        }

        // Even positions get the light drawable and odd positions the dark one, which gives
        // striped rows.
        if (pos%2==0){
            ivSatirHR.setImageResource(R.drawable.rapor_satir_acik_renk)
        }else{
            ivSatirHR.setImageResource(R.drawable.rapor_satir_koyu_renk)
        }

        return view
    }
    override fun getItem(p0: Int): Any = this.raporVeriler[p0]

    /**
     * The position itself serves as the item id.
     */
    override fun getItemId(p0: Int): Long  = p0.toLong()

    override fun getCount(): Int  = this.raporVeriler.size

}
