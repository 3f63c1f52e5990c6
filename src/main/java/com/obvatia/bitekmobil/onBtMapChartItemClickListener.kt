/*
 * Called with the clicked map chart item; the default body does nothing.
 */
package com.obvatia.bitekmobil

interface onBtMapChartItemClickListener {
    fun BtMapChartItemClick(item: String?) {}
}
