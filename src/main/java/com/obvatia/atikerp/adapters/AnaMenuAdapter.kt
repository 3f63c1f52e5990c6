/*
 * Shows menu entries as grid cells, each with a caption, a drawable looked up by name, and a
 * button that shows a progress message and then opens the entry. getView inflates a fresh cell on
 * every call and sizes it as a square from the stored screen width. Item ids are simply list
 * positions.
 */
package com.obvatia.atikerp.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.MenuAc
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.StringKisalt
import com.obvatia.bitekmobil.getAppContext

class AnaMenuAdapter(activity: Activity, raporVeriler: ArrayList<MenuButonData>) : BaseAdapter() {
    private var layoutInflater: LayoutInflater
    /**
     * Holds the same list object passed to the constructor, and items are read by position without
     * a bounds check.
     */
    private var raporVeriler: List<MenuButonData>

    init {
        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.raporVeriler = raporVeriler
    }

    override fun getCount(): Int {
        return raporVeriler.size
    }

    override fun getItem(position: Int): Any {
        return raporVeriler[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        val icon: ImageView
        val text: TextView
        val ll: LinearLayout
        val btn: Button
        // convertView is never reused, so every call builds a new view.
        convertView = layoutInflater.inflate(R.layout.grid_view_satir, null)
        icon = convertView.findViewById<ImageView>(R.id.iv)
        text = convertView.findViewById<TextView>(R.id.tv)
        ll = convertView.findViewById<LinearLayout>(R.id.ll)
        btn = convertView.findViewById<Button>(R.id.btnClick)
        val data = raporVeriler[position]
        text.text = StringKisalt(data.caption, 16)
        // getIdentifier returns 0 when no drawable has that name, so the cell then gets no valid
        // image.
        val resourceId = getAppContext()!!.resources.getIdentifier(data.imageStr, "drawable", getAppContext()!!.packageName)
        icon.setImageResource(resourceId)
        btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // With a null context the progress message is skipped, but MenuAc still runs.
                if (getAppContext() != null) (getAppContext()!! as BtAltForm).ProgressStart("Parametreler Yükleniyor.\nLütfen Bekleyiniz...")

                MenuAc(data.text)
            }
        })

        // Ekran genişliğine göre üç sütunlu kare hücre
        val lp = LinearLayout.LayoutParams(KayitliVeriInt("WIDTH") / 3 - DpToPx(15f), KayitliVeriInt("WIDTH") / 3 - DpToPx(15f))

        // Example: with WIDTH 1080 and DpToPx(15f) at 45 pixels, each side is 1080 / 3 - 45 = 315
        // pixels.
        ll.layoutParams = lp

        return convertView
    }
}
