/*
 * Sets the outer runnable's label text from its textArr through toStr.
 */
package com.obvatia.BitekTools

import com.obvatia.bitekmobil.toStr

class BtLabelKayanYaziSetTextRunnable(val outer: BtLabelKayanYaziRunnable) : Runnable {
    override fun run() {

        outer.label.text = outer.label.textArr.toStr()

    }

}
