/*
 * Feeds a list view from a list of FaturaKalem records and builds one row view per position.
 * getView inflates a fresh layout on each call and fills its labels from the record at that
 * position. It rounds quantity, unit price and total half-up, and lists each nonzero discount by
 * its type. It also switches the row background between even and odd positions. The quantity scale
 * comes from ASFatPrm.Rec_MIKTAR_ONDALIK, a shared setting read on every call.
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
import com.obvatia.atikerp.Libs.ASFatPrm
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.GetString
import java.math.BigDecimal

class FaturaKalemAdapter(activity: Activity, raporVeriler: ArrayList<FaturaKalem>) :
    BaseAdapter() {
    private val layoutInflater: LayoutInflater =
        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Holds the caller's list itself, not a copy, so count and rows follow that list's current
     * contents.
     */
    private val raporVeriler: List<FaturaKalem> = raporVeriler

    override fun getCount(): Int {
        return raporVeriler.size
    }

    override fun getItem(position: Int): Any? {
        return raporVeriler[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {

        // A new row is inflated on every call and convertView is ignored, so no row views are
        // reused.
        val view = layoutInflater.inflate(R.layout.fatura_adapter, null)
        val ivFatSipSatir = view!!.findViewById<ImageView>(R.id.ivFatSipSatir)
        val lblOlcuBr = view.findViewById<TextView>(R.id.lblOlcuBr)
        val lblStokAdi = view.findViewById<TextView>(R.id.lblStokAdi)
        val lblGCMIK = view.findViewById<TextView>(R.id.lblGCMIK)
        val lblStokBf = view.findViewById<TextView>(R.id.lblStokBf)
        val lblTutar = view.findViewById<TextView>(R.id.lblTutar)
        val lblIsk = view.findViewById<TextView>(R.id.lblIsk)
        val lblGcAdet = view.findViewById<TextView>(R.id.lblGcAdet)
        val record = raporVeriler[position]

        // An empty gcAdet hides the label, but INVISIBLE still keeps its space in the layout.
        if (record.gcAdet != "") {
            lblGcAdet.text = "Giriş Adeti: " + record.gcAdet
        } else {
            lblGcAdet.visibility = View.INVISIBLE
        }
        lblOlcuBr.text = record.olcuBr
        lblStokAdi.text = GetString(record.stokAdi, 0, 24)

        // BigDecimal throws NumberFormatException on empty or non-numeric text, so gcmik must
        // always be numeric.
        var amount = BigDecimal(record.gcmik)
        var decimalPlaces = ASFatPrm.Rec_MIKTAR_ONDALIK

        // A setting of 0 or less falls back to 2 places; with setting 3, 1.2345 becomes 1.235
        // half-up, and with the fallback it becomes 1.23.
        decimalPlaces = if (ASFatPrm.Rec_MIKTAR_ONDALIK > 0) {
            ASFatPrm.Rec_MIKTAR_ONDALIK
        } else {
            2
        }
        println("ondalikKisim $decimalPlaces")
        amount = amount.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP)

        // Only a scale above 2 is passed to BtFloatToStrOnd; otherwise the call without a place
        // count is used.
        if (decimalPlaces > 2)
            lblGCMIK.text = BtFloatToStrOnd(amount.toPlainString(), decimalPlaces)
        else {
            lblGCMIK.text = BtFloatToStrOnd(amount.toPlainString())
        }


        var amountBF = BigDecimal(record.stokbf)
        // Unit price and total always round to 2 places whatever the quantity setting, so 10.005
        // becomes 10.01.
        decimalPlaces = 2
        amountBF = amountBF.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP)
        lblStokBf.text = "Br.Fiyat: " + BtFloatToStrOnd(amountBF.toPlainString())


        var amountTutar = BigDecimal(record.tutar)
        decimalPlaces = 2
        amountTutar = amountTutar.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP)
        lblTutar.text = "" + BtFloatToStrOnd(amountTutar.toPlainString())
        println("Tutar - >" + BtFloatToStrOnd(amountTutar.toPlainString()))


        var iskontoText = ""
        // A discount shows only when its value parses to a nonzero number, and blank or
        // non-numeric text counts as zero. Type T prints the raw value, Y adds a percent sign, and
        // any other type adds nothing; isk1 "5" with type Y gives "İsk1(%5) ".
        if (record.isk1.toDoubleOrNull() ?: 0.0 != 0.0) {
            if (record.iskTip1 == "T")
                iskontoText += "İsk1(" + record.isk1 + ") "
            else if (record.iskTip1 == "Y")
                iskontoText += "İsk1(%" + record.isk1 + ") "
        }


        // The second to fourth slots follow the same rule and are appended in slot order, each
        // entry ending in a space.
        if (record.isk2.toDoubleOrNull() ?: 0.0 != 0.0) {
            if (record.iskTip2 == "T")
                iskontoText += "İsk2(" + record.isk2 + ") "
            else if (record.iskTip2 == "Y")
                iskontoText += "İsk2(%" + record.isk2 + ") "
        }

        if (record.isk3.toDoubleOrNull() ?: 0.0 != 0.0) {
            if (record.iskTip3 == "T")
                iskontoText += "İsk3(" + record.isk3 + ") "
            else if (record.iskTip3 == "Y")
                iskontoText += "İsk3(%" + record.isk3 + ") "
        }
        if (record.isk4.toDoubleOrNull() ?: 0.0 != 0.0) {
            if (record.iskTip4 == "T")
                iskontoText += "İsk4(" + record.isk4 + ") "
            else if (record.iskTip4 == "Y")
                iskontoText += "İsk4(%" + record.isk4 + ") "
        }

        // Stays empty when no slot qualifies.
        lblIsk.text = iskontoText


        // Even positions (0, 2, …) get back_acik_renk and odd ones get back_koyu_renk.
        if (position % 2 == 0) {
            ivFatSipSatir.setImageResource(R.drawable.back_acik_renk)
        } else {
            ivFatSipSatir.setImageResource(R.drawable.back_koyu_renk)
        }

        return view
    }
}
