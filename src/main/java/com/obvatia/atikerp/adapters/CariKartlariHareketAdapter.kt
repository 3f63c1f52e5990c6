/*
 * Shows an account's movement rows in a RecyclerView. onCreateViewHolder inflates a row and the
 * holder looks up its views once. onBindViewHolder has bindItems fill in the texts, colours and
 * background, then makes a tap on the row pass that row's item to the supplied listener.
 */
package com.obvatia.atikerp.adapters

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obvatia.atikerp.R

class CariKartlariHareketAdapter(
    val favoriteList: ArrayList<CariKartlariHareketInfo>,
    private val cellClickListener: CariKartlariHareketClickListener
) : RecyclerView.Adapter<CariKartlariHareketAdapter.CariKartHareketItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CariKartHareketItemViewHolder {
        // The row is inflated with the parent to get its layout params, but it is not attached,
        // because RecyclerView adds it itself.
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.cari_hareket_adapter, parent, false)
        return CariKartHareketItemViewHolder(view)
    }


    override fun getItemCount(): Int {
        return favoriteList.size
    }

    /**
     * The inherited implementation returns RecyclerView.NO_ID, since stable ids are not used.
     */
    override fun getItemId(position: Int): Long = super.getItemId(position)
    override fun onBindViewHolder(holder: CariKartHareketItemViewHolder, position: Int) {
        holder.bindItems(favoriteList[position])

        val data = favoriteList[position]

        // The listener is set again on every bind, so a recycled row reports the item it currently
        // shows.
        holder.itemView.setOnClickListener { v ->
            cellClickListener.ClickList(data)
        }
    }

    class CariKartHareketItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvEvrakNo: TextView = view.findViewById<TextView>(R.id.tvEvrakNo)
        val tvTarih: TextView = view.findViewById<TextView>(R.id.tvTarih)
        val tvBaBaslik: TextView = view.findViewById<TextView>(R.id.tvBaBaslik)
        val tvBelgeTutar: TextView = view.findViewById<TextView>(R.id.tvBelgeTutar)
        val tvKayitAciklama: TextView = view.findViewById<TextView>(R.id.tvKayitAciklama)
        val tvIslemAdi : TextView =view.findViewById<TextView>(R.id.tvIslemAdi)
        val tvHrBakiye: TextView = view.findViewById<TextView>(R.id.tvHrBakiye)
        val iv: ImageView = view.findViewById<ImageView>(R.id.iv)
        /**
         * The default colours are captured before any bind changes them, so a recycled row that
         * had been turned red can be set back.
         */
        private val defaultHrBakiyeColors = tvHrBakiye.textColors
        private val defaultBaBaslikColors = tvBaBaslik.textColors

        fun bindItems(item: CariKartlariHareketInfo) //recyclerView elemanlarını dolduruyoruz.
        {

            tvEvrakNo.text = item.evrakNo
            tvTarih.text = item.tarih
            tvBaBaslik.text = item.baBaslik
            tvBelgeTutar.text = item.belgeTutar
            tvKayitAciklama.text = item.kayitAciklama
            tvHrBakiye.text = item.hrBakiye
            tvIslemAdi.text=item.islemAdi


            // A balance text with no minus sign, such as "250,00", turns red, while "-40,00" keeps
            // the default colour.
            if(!(item.hrBakiye.contains("-")))
            {
                tvHrBakiye.setTextColor(Color.parseColor("#b5e10713"))
            } else {
                tvHrBakiye.setTextColor(defaultHrBakiyeColors)
            }

            // Only an exact match with "(Borç)" turns the heading red.
            if(item.baBaslik=="(Borç)")
            {
                tvBaBaslik.setTextColor(Color.parseColor("#b5e10713"))
            } else {
                tvBaBaslik.setTextColor(defaultBaBaslikColors)
            }
            // bindItems has no position parameter, so this reads the ViewHolder's own inherited
            // position property.
            if ((position % 2) == 0) //Çift sıradaki eleman için açık, tek sıradaki için koyu arkaplan
            {
                iv.setImageResource(R.drawable.back_acik_renk)
            } else {
                iv.setImageResource(R.drawable.back_koyu_renk)
            }
        }
    }
}
