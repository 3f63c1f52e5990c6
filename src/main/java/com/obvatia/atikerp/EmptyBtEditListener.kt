/*
 * Provides an edit listener whose exit handler does nothing.
 */
package com.obvatia.atikerp

import com.obvatia.bitekmobil.BtEditEventListener

class EmptyBtEditListener : BtEditEventListener {
    override fun BtExit() {
    }
}
