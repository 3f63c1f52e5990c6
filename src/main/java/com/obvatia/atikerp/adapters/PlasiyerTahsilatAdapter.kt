/*
 * Feeds a list view with collection rows from the list given to the constructor. getCount and
 * getItem index that list directly, and getView fills one row per position with customer name,
 * code, document type name and formatted amount.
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
import java.util.ArrayList

class PlasiyerTahsilatAdapter(activity: Activity, tahsilatBilgileri: ArrayList<PlasiyerTahsilatBilgileri>) : BaseAdapter() {

	private val layoutInflater: LayoutInflater =
			activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

	private val tahsliatBilgiler: List<PlasiyerTahsilatBilgileri> = tahsilatBilgileri

	/**
	 * Inflates a new row on every call without reusing convertView.
	 */
	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
			layoutInflater.inflate(R.layout.plasiyer_tahsilat_adapter, null).apply {
				val tvCariAdi = findViewById<TextView>(R.id.tvCariAdi)
				val tvCariKodu = findViewById<TextView>(R.id.tvCariKodu)
				val tvGenelToplam = findViewById<TextView>(R.id.tvGenelToplam)
				val tvBelgeTipi = findViewById<TextView>(R.id.tvBelgeTipi)
				val iv = findViewById<ImageView>(R.id.iv)

				var bilgileri = tahsliatBilgiler[position]
				tvCariAdi.text = bilgileri.cariAdi
				tvBelgeTipi.setText(bilgileri.belgeTip)
				tvBelgeTipi.text = bilgileri.belgeTipAdi
				tvCariKodu.text = bilgileri.cariKodu
				// An empty amount shows "0,00" with no currency sign; otherwise it is parsed as a
				// BigDecimal and rounded half up to two places, e.g. "12.345" becomes "12.35",
				// before BtFloatToStrOnd and the lira suffix; non-numeric text throws
				// NumberFormatException.
				if (bilgileri.belgeTutar == "") tvGenelToplam.text = "0,00"
				else tvGenelToplam.text = BtFloatToStrOnd(BigDecimal(bilgileri.belgeTutar).setScale(2, RoundingMode.HALF_UP).toString()) +" ₺"

				// Even positions get back_acik_renk and odd ones back_koyu_renk, so adjacent rows
				// alternate.
				if (position % 2 == 0) iv.setImageResource(R.drawable.back_acik_renk)
				else iv.setImageResource(R.drawable.back_koyu_renk)
			}

	override fun getItem(position: Int): PlasiyerTahsilatBilgileri = tahsliatBilgiler[position]

	override fun getItemId(position: Int): Long = position.toLong()

	override fun getCount(): Int = tahsliatBilgiler.size
}
