/*
 * Groups a code string with two Double values, Rec_Pay and Rec_Payda, which both default to 0.0.
 */
package com.obvatia.atikerp.Libs

data class TStokOlcu_Blok
(
    var Rec_Olcu_Kodu: String = "",
    var Rec_Payda: Double = 0.0,
    var Rec_Pay: Double = 0.0
)
