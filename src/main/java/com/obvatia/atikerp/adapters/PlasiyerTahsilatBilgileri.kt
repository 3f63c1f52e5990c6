/*
 * Plain data holder with six mutable string fields, each defaulted, so an instance can be built
 * with no arguments and filled in later.
 */
package com.obvatia.atikerp.adapters

data class PlasiyerTahsilatBilgileri (

    var cariAdi :String ="",
    var cariKodu :String = "",
    var belgeTipAdi :String = "",
    var belgeTip :String = "",
    var belgeTutar :String = "",
    var belgeNo :String = ""

)
