/*
 * Callback that receives the movement item whose row was tapped.
 */
package com.obvatia.atikerp.adapters

interface CariKartlariHareketClickListener {

    fun ClickList(data: CariKartlariHareketInfo)
}
