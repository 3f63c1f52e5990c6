/*
 * Implements both combo box callbacks, each left empty.
 */
package com.obvatia.atikerp

import com.obvatia.bitekmobil.BtComboBoxEventListener

class KalemGirisComboBoxListener:BtComboBoxEventListener {
    override fun BtAfterChange() {
    }

    override fun BtEnter() {
    }
}
