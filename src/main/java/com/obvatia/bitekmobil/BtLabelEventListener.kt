/*
 * One click callback with an empty default body.
 */
package com.obvatia.bitekmobil

interface BtLabelEventListener {

    fun BtClick(){}
}
