/*
 * Data holder of three Int fields, all defaulting to zero.
 */
package com.obvatia.atikerp.Libs

data class TBelgeNumarator(
    var Rec_NUMARA_BOY : Int = 0,
    var Rec_NUMARATOR_BELGE_TIPI : Int = 0,
    var Rec_NUMARATOR_SUBE_KODU : Int = 0,

)
