/*
 * Renders a list of KasaIslemHRKalem records as rows of kasa_islem_hr_adapter, one row per
 * element, in list order. getView reads the record at the position, fills four labels, colours the
 * amount by the gc flag and sets a background drawable by index parity. The constructor's list is
 * kept by reference, not copied, so the adapter reads whatever the caller later puts in it.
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

class KasaIslemHRKalemAdapter (activity: Activity, raporVeriler: ArrayList<KasaIslemHRKalem>) : BaseAdapter() {

    private var layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val raporVeriler: MutableList<KasaIslemHRKalem> = raporVeriler

    override fun getCount(): Int {
        return raporVeriler.size
    }

    override fun getItem(index: Int): Any {
        return raporVeriler[index]
    }

    override fun getItemId(index: Int): Long {
        return index.toLong()
    }

    override fun getView(index: Int, view: View?, viewGroup: ViewGroup?): View {

        val vi: View = layoutInflater.inflate(R.layout.kasa_islem_hr_adapter, null)
        val ivKasaIslemHRSatir = vi.findViewById<ImageView>(R.id.ivKasaIslemHRSatir)
        val lblKasaTanimi = vi.findViewById<TextView>(R.id.lblKasaTanimi)
        val lblBelgeTipi = vi.findViewById<TextView>(R.id.lblBelgeTipi)
        val lblGCTutar = vi.findViewById<TextView>(R.id.lblGCTutar)
        val lblCMBKIsim = vi.findViewById<TextView>(R.id.lblCMBKIsim)

        val veri = raporVeriler[index]

        lblKasaTanimi.setText(veri.kasaTanimi)
        lblCMBKIsim.setText(veri.cmbkIsim)

        // The document type is shown with a fixed "İşlem: " prefix, so an empty belgeTipi still
        // shows the prefix.
        lblBelgeTipi.setText("İşlem: " + veri.belgeTipi)

        // The amount text is whatever BtFloatToStrOnd returns for the raw gcTutar string, passed
        // through toString().
        lblGCTutar.setText(BtFloatToStrOnd(veri.gcTutar).toString())
        // Only an exact "C" turns the amount red; any other value, including an empty string or a
        // lowercase "c", gives green.
        if (veri.gc == "C") {
            lblGCTutar.setTextColor(Color.RED)
        }
        else {
            lblGCTutar.setTextColor(Color.GREEN)
        }

        // Even positions (0, 2, 4) get rapor_satir_acik_renk and odd positions get
        // rapor_satir_koyu_renk, so neighbouring rows alternate.
        if (index % 2 == 0) {
            ivKasaIslemHRSatir.setImageResource(R.drawable.rapor_satir_acik_renk)
        } else {
            ivKasaIslemHRSatir.setImageResource(R.drawable.rapor_satir_koyu_renk)
        }

        return vi
    }
}
