/*
 * Feeds a list of BanKrediKartKalem rows to an Android list view. The inflater is taken from the
 * activity once in init. Each getView call inflates a fresh row layout and copies that row's
 * strings into its labels. It then colours the amount by the gc field and the row background by
 * position. getItem and getCount read the list passed to the constructor.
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

class BanKrediKartKalemAdapter(
    activity: Activity,
    private val raporVeriler: ArrayList<BanKrediKartKalem>
) : BaseAdapter() {
    private val layoutInflater: LayoutInflater
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View = layoutInflater.inflate(R.layout.ban_kredi_kart_adapter, null)

        val ivSatir = view.findViewById<ImageView>(R.id.ivBanKrediKartSatir)


        val lblBankaHesapIsim = view.findViewById<TextView>(R.id.lblBankaHesapIsim)
        val lblIslem = view.findViewById<TextView>(R.id.lblIslem)
        val lblCekilenTutar = view.findViewById<TextView>(R.id.lblCekilenTutar)
        val lblCariIsim = view.findViewById<TextView>(R.id.lblCariIsim)
        val lblFirmaKartiKartTuru = view.findViewById<TextView>(R.id.lblFirmaKartiKartTuru)
        val lblTaksit = view.findViewById<TextView>(R.id.lblTaksit)

        val no = raporVeriler[position]
        lblBankaHesapIsim.text = no.bankaHesapIsim
        lblCariIsim.text = no.cariAdi
        lblIslem.text = no.islem
        lblCekilenTutar!!.text = BtFloatToStrOnd(no.cekilenTutar)

        // Shows the company card field when it is non-empty, otherwise the card type; an empty
        // firmaKK falls back to kartTuru.
        lblFirmaKartiKartTuru.text = if(no.firmaKK!!.length > 0) no.firmaKK else no.kartTuru
        lblTaksit.text = "Taksit: " + no.taksit

        // Only an exact "C" makes the amount red; any other gc value, including empty, makes it
        // green.
        if (no.gc == "C")
            lblCekilenTutar!!.setTextColor(Color.RED)
        else
            lblCekilenTutar!!.setTextColor(Color.GREEN)

        // Rows 0, 2, 4 get the light background and rows 1, 3 the dark one.
        ivSatir.setImageResource(if (position % 2 == 0) R.drawable.rapor_satir_acik_renk else R.drawable.rapor_satir_koyu_renk)

        return view
    }

    override fun getItem(i: Int): Any {
        return raporVeriler[i]
    }

    override fun getCount(): Int {
        return raporVeriler.size
    }

    override fun getItemId(i: Int): Long {
        // The id is the position itself, so it follows the row's place in the list, not its data.
        return i.toLong()
    }

    init {
        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }
}
