/*
 * Grid callbacks with empty defaults; BtAfterDblClick may throw InterruptedException.
 */
package com.obvatia.bitekmobil

interface BtGridEventListener {
    fun BtBeforeDblClick(){}
    @Throws(InterruptedException::class)
    fun BtAfterDblClick(){}
    fun BtAfterOrderTitles(){}
    fun BtDrawScript(){}
    fun BtMenuItemClick(menu: String) {}
}
