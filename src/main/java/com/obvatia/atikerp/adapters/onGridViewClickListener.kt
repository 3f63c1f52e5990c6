/*
 * Declares one callback that hands an integer tag to whatever class implements it.
 */
package com.obvatia.atikerp.adapters

interface onGridViewClickListener {
    fun GridViewClick(btnTag : Int)
}
