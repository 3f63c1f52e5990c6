/*
 * Turns a list of production records into list rows, each showing date, barcode, amount and
 * description. The activity supplies the layout inflater, and the list it passes is kept as the
 * data source. getCount, getItem and getView all index that same list by position.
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

class UretimKayitAdapter(activity: Activity, uretimBilgileri: ArrayList<UretimKayitBilgileri>) :
    BaseAdapter() {
    private val layoutInflater: LayoutInflater
    private val uretimKayitBilgi: List<UretimKayitBilgileri>
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Inflates a new row on every call and ignores convertView, so no row views are reused.
        val satirView: View = layoutInflater.inflate(R.layout.uretim_adapter, null)

        val tvTarih: TextView = satirView.findViewById(R.id.tvTarih)
        val tvBarkod: TextView = satirView.findViewById(R.id.tvBarkod)
        val tvMiktar: TextView = satirView.findViewById(R.id.tvMiktar)
        val tvAciklama: TextView = satirView.findViewById(R.id.tvAciklama)

        val bilgileri: UretimKayitBilgileri = uretimKayitBilgi[position]
        tvBarkod.text = bilgileri.barkod
        // Parses the amount text as a BigDecimal and rounds it half-up to two decimals, so
        // "12.345" becomes "12.35". Empty or non-numeric text throws NumberFormatException.
        tvMiktar.text = BtFloatToStrOnd(BigDecimal(bilgileri.miktar).setScale(2, 4).toString())
        tvAciklama.text = bilgileri.aciklama
        tvTarih.text = bilgileri.tarih
        return satirView
    }

    override fun getItem(position: Int): Any {
        return uretimKayitBilgi.get(position)
    }

    override fun getCount(): Int {
        return uretimKayitBilgi.size
    }

    override fun getItemId(position: Int): Long {
        // Uses the position itself as the id, so ids follow row order rather than the records.
        return position.toLong()
    }

    /**
     * Stores the caller's list by reference, so later changes to it show up once the adapter is
     * refreshed.
     */
    init {
        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        uretimKayitBilgi = uretimBilgileri
    }
}
