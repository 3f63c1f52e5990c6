/*
 * Shows a list of CariHareket records as rows, inflating a new row layout for each getView call.
 * Each row gets the document number, the date and due date, the operation, the description, a
 * balance split into whole and decimal parts, and a second balance. getItem, getItemId and
 * getCount all read the same list passed to the constructor, so the row count always matches that
 * list.
 */
package com.obvatia.atikerp.crm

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
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.appContext

class CRMCariHareketAdapter(activity: Activity, raporVeriler: ArrayList<CariHRData>) : BaseAdapter() {
    private var layoutInflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var raporVeriler: List<CariHRData> = raporVeriler
    /**
     * The recycled view argument is never used. A new row is inflated every time, so no state
     * carries over from an earlier row.
     */
    override fun getView(index: Int, view: View?, parent: ViewGroup?): View? {
        val gorunum: View =
            layoutInflater.inflate(R.layout.crm_cari_hareket_adapter, null)
        val ivCRMCH: ImageView = gorunum.findViewById(R.id.ivCRMCH)
        val tvCHEvrakNo: TextView = gorunum.findViewById(R.id.tvCHEvrakNo)
        val tvCHTarih: TextView = gorunum.findViewById(R.id.tvCHTarihVTarih)
        val tvCHIslem: TextView = gorunum.findViewById(R.id.tvCHIslem)
        val tvCHAciklama: TextView = gorunum.findViewById(R.id.tvCHAciklama)
        val tvCHBakiyeTam: TextView = gorunum.findViewById(R.id.tvCHBakiyeTam)
        val tvCHBakiyeOnd: TextView = gorunum.findViewById(R.id.tvCHBakiyeOnd)
        val tvCHBakiye: TextView = gorunum.findViewById(R.id.tvCHBakiye)


        val CariHareket = raporVeriler.get(index)
        tvCHEvrakNo.text = CariHareket.evrakNo
        // Both label strings come from appContext, so it must be set before any row is drawn, or
        // the !! throws.
        tvCHTarih.text = appContext!!.getString(R.string.Tarih)+"      : " + CariHareket.tarih + "\n" + appContext!!.getString(R.string.Vade_Tarihi)+": " + CariHareket.vTarih
        tvCHIslem.text = CariHareket.islem
        tvCHAciklama.text = CariHareket.aciklama
        // BtDelimitter is applied to the bakiye string at ','. Element 0 becomes the whole part
        // with a trailing comma and element 1 the decimal part with the lira sign, so "-12,50"
        // shows as "-12," and "50 ₺".
        tvCHBakiyeTam.text = BtDelimitter(CariHareket.bakiye, ',')[0].toString() + ","
        tvCHBakiyeOnd.text = BtDelimitter(CariHareket.bakiye, ',')[1].toString() + " ₺"
        tvCHBakiye.text = appContext!!.getString(R.string.Bakiye)+":    " + BtFloatToStrOnd(CariHareket.bakiye2)
        // The colour depends only on the first character of the whole part. A leading '-' colours
        // both parts green and anything else colours them red. The text always ends with ",", so
        // index 0 exists.
        if (tvCHBakiyeTam.text.toString()[0] == '-') {
            tvCHBakiyeTam.setTextColor(Color.rgb(69, 173, 69))
            tvCHBakiyeOnd.setTextColor(Color.rgb(69, 173, 69))
        } else {
            tvCHBakiyeTam.setTextColor(Color.rgb(214, 36, 36))
            tvCHBakiyeOnd.setTextColor(Color.rgb(214, 36, 36))
        }
        // Backgrounds alternate by position: row 0 is light, row 1 is dark, row 2 is light again.
        if (index % 2 == 0) {
            ivCRMCH.setImageResource(R.drawable.rapor_satir_acik_renk)
        } else {
            ivCRMCH.setImageResource(R.drawable.rapor_satir_koyu_renk)
        }
        return gorunum
    }

    override fun getItem(index: Int): Any? {
        return this.raporVeriler[index]
    }

    /**
     * The id is just the position, so it is not stable if the list is reordered.
     */
    override fun getItemId(index: Int): Long {
        return index.toLong()
    }

    override fun getCount(): Int {
        return this.raporVeriler.size
    }
}
