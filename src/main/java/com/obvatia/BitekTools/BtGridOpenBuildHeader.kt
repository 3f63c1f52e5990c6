/*
 * Calls the grid's BaslikLabelOlustur through the open task's outer reference.
 */
package com.obvatia.BitekTools

class BtGridOpenBuildHeader(private val outer: BtGridOpenTask) : Runnable {
    override fun run() {
        outer.outer.BaslikLabelOlustur()
    }
}
