/*
 * Binds a mutable list of DepoStokBilgi entries to a RecyclerView. onCreateViewHolder inflates
 * depo_yukleme_adapter rows. onBindViewHolder hands the entry at each position to the holder,
 * which writes the stock name and quantity and picks a striped background.
 */
package com.obvatia.atikerp.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.obvatia.atikerp.R

import java.util.ArrayList

class DepoYuklemeStokozetAdapter (val prList : MutableList<DepoStokBilgi>): RecyclerView.Adapter<DepoYuklemeStokozetAdapter.DepoStokItemViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DepoStokItemViewHolder {
        // Inflating against parent with attachToRoot false applies the parent's layout params
        // without adding the view, because RecyclerView attaches it itself.
        val view2 = LayoutInflater.from (parent.context).inflate (R.layout.depo_yukleme_adapter, parent, false)
        return DepoStokItemViewHolder (view2)
    }

    override fun getItemCount ( ) = prList.size

    override fun onBindViewHolder(holder: DepoStokItemViewHolder, position: Int) {
        val pr = prList[position]
        holder.bindItems2 (pr)
    }


    class DepoStokItemViewHolder(view2: View ) :  RecyclerView.ViewHolder(view2) {
        val tvStok = itemView.findViewById<TextView>(R.id.tvStokAdi)
        val tvMiktar = itemView.findViewById<TextView>(R.id.tvMiktar)
        val iv = itemView.findViewById<ImageView>(R.id.ivBack)

        // Alternates the row background between light and dark
        fun bindItems2(item: DepoStokBilgi) {
            tvStok.text = item.stok
            tvMiktar.text = item.miktar
            // Uses the holder's position at bind time: even positions get back_acik_renk and odd
            // ones get back_koyu_renk.
            if (position % 2 == 0) {
                iv.setImageResource(R.drawable.back_acik_renk)

            } else {
                iv.setImageResource(R.drawable.back_koyu_renk)

            }



        }


    }




}
