/*
 * Holds three mutable integer lengths, each starting at -1 until assigned.
 */
package com.obvatia.atikerp.Libs

data class TMuhKodBoy(
    var AnaHesapBoy: Int =-1,
    var GrupHesapBoy: Int =-1,
    var MuavinHesapBoy: Int =-1
)
