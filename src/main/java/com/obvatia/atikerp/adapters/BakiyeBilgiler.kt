/*
 * Pairs baslik and tutar as two mutable strings, both empty by default.
 */
package com.obvatia.atikerp.adapters

data class BakiyeBilgiler(var baslik:String="",var tutar:String="")
