/*
 * One callback that receives the new checked state; its default does nothing.
 */
package com.obvatia.bitekmobil

interface BtCheckEventListener {

    fun BtCheckChange(isChecked: Boolean){}

}
