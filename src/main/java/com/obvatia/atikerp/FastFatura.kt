/*
 * A portrait invoice-entry screen that switches among four sections through a row of header tabs.
 * Each tab handler passes a fixed index from 0 to 3 to UstTabDuzen, and only UstTabDuzen changes
 * which section shows. It restyles every caption, indicator and panel on each call, so the screen
 * depends only on the last index passed. The field handlers only show a toast with a literal
 * label.
 */
package com.obvatia.atikerp

import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obvatia.BitekTools.BtAltForm

/**
 * Extends BtAltForm, which supplies ToastMessage. The public handlers each take a single View,
 * which is the signature the android:onClick layout attribute requires.
 */
class FastFatura : BtAltForm() {

    var faturaBelgeTipi = 0
    var fatBelgeNo = ""
    var fatEvrakNo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before any tab handler. Before it, findViewById returns null and the casts
        // in UstTabDuzen would throw. No tab is selected here, so the starting section is whatever
        // activity_fast_fatura declares.
        setContentView(R.layout.activity_fast_fatura)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        title = "Fatura"

    }

    /**
     * Only shows a toast with the text of the tapped field, and nothing is looked up or entered.
     * The three field handlers below behave the same way.
     */
    fun BelgeNoClick(view: View) {
        ToastMessage("Belge No")
    }

    fun PlasiyerClick(view: View) {
        ToastMessage("Plasiyer")
    }

    fun CariClick(view: View) {
        ToastMessage("Cari")
    }

    fun DepoClick(view: View) {
        ToastMessage("Depo")
    }


    /**
     * The four tab handlers pass 0, 1, 2 and 3 in the order they appear here. These indices must
     * stay in step with the branches of UstTabDuzen.
     */
    fun KayitBilgileriClick(view: View) {
        UstTabDuzen(0)
    }

    fun KalemBilgileriClick(view: View) {
        UstTabDuzen(1)
    }


    fun KalemListesiClick(view: View) {
        UstTabDuzen(2)
    }

    fun GenelToplamClick(view: View) {
        UstTabDuzen(3)
    }


    /**
     * The matching caption turns bold and the others normal. The matching indicator becomes
     * VISIBLE and the other three INVISIBLE, so they keep their space. The matching panel becomes
     * VISIBLE and the others GONE, so only it takes space. Any index other than 0, 1 or 2,
     * including a negative one, falls to the last branch. For example, UstTabDuzen(7) behaves like
     * UstTabDuzen(3).
     */
    fun UstTabDuzen(id: Int) {


        // Every branch sets all twelve views, not only those that change. A fifth section would
        // need its three views added to every branch.
        if (id == 0) {
            (findViewById(R.id.tvKayitBilgileriText) as TextView).setTypeface(null, Typeface.BOLD)
            (findViewById(R.id.tvKalemBilgileriText) as TextView).setTypeface(null, Typeface.NORMAL)
            (findViewById(R.id.tvKalemListesiText) as TextView).setTypeface(null, Typeface.NORMAL)
            (findViewById(R.id.tvGenelToplamText) as TextView).setTypeface(null, Typeface.NORMAL)

            (findViewById(R.id.tvKayitBilgileri) as TextView).visibility = View.VISIBLE
            (findViewById(R.id.tvKalemBilgileri) as TextView).visibility = View.INVISIBLE
            (findViewById(R.id.tvKalemListesi) as TextView).visibility = View.INVISIBLE
            (findViewById(R.id.tvGenelToplam) as TextView).visibility = View.INVISIBLE

            (findViewById(R.id.pnlKayitBilgileri) as LinearLayout).visibility = View.VISIBLE
            (findViewById(R.id.pnlKalemBilgileri) as LinearLayout).visibility = View.GONE
            (findViewById(R.id.pnlKalemListesi) as LinearLayout).visibility = View.GONE
            (findViewById(R.id.pnlGenelToplam) as LinearLayout).visibility = View.GONE

        } else if (id == 1) {
            (findViewById(R.id.tvKayitBilgileriText) as TextView).setTypeface(null, Typeface.NORMAL)
            (findViewById(R.id.tvKalemBilgileriText) as TextView).setTypeface(null, Typeface.BOLD)
            (findViewById(R.id.tvKalemListesiText) as TextView).setTypeface(null, Typeface.NORMAL)
            (findViewById(R.id.tvGenelToplamText) as TextView).setTypeface(null, Typeface.NORMAL)

            (findViewById(R.id.tvKayitBilgileri) as TextView).visibility = View.INVISIBLE
            (findViewById(R.id.tvKalemBilgileri) as TextView).visibility = View.VISIBLE
            (findViewById(R.id.tvKalemListesi) as TextView).visibility = View.INVISIBLE
            (findViewById(R.id.tvGenelToplam) as TextView).visibility = View.INVISIBLE

            (findViewById(R.id.pnlKayitBilgileri) as LinearLayout).visibility = View.GONE
            (findViewById(R.id.pnlKalemBilgileri) as LinearLayout).visibility = View.VISIBLE
            (findViewById(R.id.pnlKalemListesi) as LinearLayout).visibility = View.GONE
            (findViewById(R.id.pnlGenelToplam) as LinearLayout).visibility = View.GONE
        } else if (id == 2) {
            (findViewById(R.id.tvKayitBilgileriText) as TextView).setTypeface(null, Typeface.NORMAL)
            (findViewById(R.id.tvKalemBilgileriText) as TextView).setTypeface(null, Typeface.NORMAL)
            (findViewById(R.id.tvKalemListesiText) as TextView).setTypeface(null, Typeface.BOLD)
            (findViewById(R.id.tvGenelToplamText) as TextView).setTypeface(null, Typeface.NORMAL)

            (findViewById(R.id.tvKayitBilgileri) as TextView).visibility = View.INVISIBLE
            (findViewById(R.id.tvKalemBilgileri) as TextView).visibility = View.INVISIBLE
            (findViewById(R.id.tvKalemListesi) as TextView).visibility = View.VISIBLE
            (findViewById(R.id.tvGenelToplam) as TextView).visibility = View.INVISIBLE

            (findViewById(R.id.pnlKayitBilgileri) as LinearLayout).visibility = View.GONE
            (findViewById(R.id.pnlKalemBilgileri) as LinearLayout).visibility = View.GONE
            (findViewById(R.id.pnlKalemListesi) as LinearLayout).visibility = View.VISIBLE
            (findViewById(R.id.pnlGenelToplam) as LinearLayout).visibility = View.GONE

        } else {
            (findViewById(R.id.tvKayitBilgileriText) as TextView).setTypeface(null, Typeface.NORMAL)
            (findViewById(R.id.tvKalemBilgileriText) as TextView).setTypeface(null, Typeface.NORMAL)
            (findViewById(R.id.tvKalemListesiText) as TextView).setTypeface(null, Typeface.NORMAL)
            (findViewById(R.id.tvGenelToplamText) as TextView).setTypeface(null, Typeface.BOLD)

            (findViewById(R.id.tvKayitBilgileri) as TextView).visibility = View.INVISIBLE
            (findViewById(R.id.tvKalemBilgileri) as TextView).visibility = View.INVISIBLE
            (findViewById(R.id.tvKalemListesi) as TextView).visibility = View.INVISIBLE
            (findViewById(R.id.tvGenelToplam) as TextView).visibility = View.VISIBLE

            (findViewById(R.id.pnlKayitBilgileri) as LinearLayout).visibility = View.GONE
            (findViewById(R.id.pnlKalemBilgileri) as LinearLayout).visibility = View.GONE
            (findViewById(R.id.pnlKalemListesi) as LinearLayout).visibility = View.GONE
            (findViewById(R.id.pnlGenelToplam) as LinearLayout).visibility = View.VISIBLE
        }


    }

}
