/*
 * Panel open/close callbacks, both empty by default.
 */
package com.obvatia.bitekmobil

interface BtPanelEventListener {
    fun BtAfterOpenCloseClicked(){}

    fun BtOpenChange(){}
}
