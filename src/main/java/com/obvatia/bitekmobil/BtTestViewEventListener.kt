/*
 * Focus and click hooks with empty defaults; override only what's needed.
 */
package com.obvatia.bitekmobil

interface BtTestViewEventListener {
    fun BtBeforeFocus(hasFocus: Boolean) {}

    fun BtAfterFocus(hasFocus: Boolean) {}

    fun BtBeforeClick() {}

    fun BtAfterClick() {}
}
