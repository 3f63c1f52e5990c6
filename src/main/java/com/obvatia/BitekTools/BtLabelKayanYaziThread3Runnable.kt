package com.obvatia.BitekTools

import com.obvatia.bitekmobil.toStr

class BtLabelKayanYaziThread3Runnable(val outer: BtLabelKayanYaziThread3) : Runnable {
    override fun run() {

        // This runs on the UI thread and joins the rotated characters into the label text.
        outer.label.text = outer.label.textArr.toStr()

    }

}
