/*
 * Shows the empty-result state after a grid load: a zero count and the no-records label. For admin
 * users it also adds a long-press menu that displays the grid's SQL text, and it stops the
 * progress indicator when grdProgress is set.
 */
package com.obvatia.BitekTools

import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.view.Window
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.appContext

class BtGridShowEmptyRunnable(private val outer: BtGridOpenTask) : Runnable {

    override fun run() {
        val label = outer.outer.lblKayitAdet
        label?.text = "0 " + appContext!!.getString(R.string.Kayit)

        val btLabel = outer.outer.findViewById<BtLabel>(R.id.lblKayitBulunamadi)
        btLabel.visibility = View.VISIBLE

        val KullaniciAdi = KayitliVeriString("Admin", outer.outer.context!!)
        // The long-press listener is attached only when the saved Admin setting equals "E";
        // otherwise the label keeps whatever listener it already had.
        if (KullaniciAdi == "E") {
            btLabel.setOnLongClickListener {
                // The menu has a single entry, so index 0 is the only choice the when block
                // handles.
                val aryDiyalogSecenekler: Array<CharSequence?> =
                    arrayOf(appContext!!.getString(R.string.SQL_Kaynagini_Goster))

                val builder = AlertDialog.Builder(outer.outer.context)
                builder.setItems(aryDiyalogSecenekler) { dialog, which ->
                    when (which) {
                        0 -> {
                            val s = appContext!!.getString(R.string.Bilgi)
                            val str = outer.outer.btSQL!!.text
                            val context = outer.outer.context
                            BtMes(s, str, context = context!!)
                        }
                    }
                }
                val alert = builder.create()
                // requestWindowFeature is called before show so that the dialog is created without
                // a title bar.
                alert.requestWindowFeature(Window.FEATURE_NO_TITLE)
                val wmlp = alert.window!!.attributes
                wmlp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                alert.show()
                // Returning true marks the long click as consumed.
                true
            }
        }

        //Bilgi amaçlı gönderdiğimiz ProgressBar'ı durduruyoruz
        if (outer.outer.grdProgress == true) {
            val context = outer.outer.context
            if (context is BtAltForm) {
                context.ProgressStop()
            } else {
                outer.outer.pbBtGrid?.visibility = View.INVISIBLE
            }
        }
    }
}
