/*
 * Groups four mutable strings, each empty by default, compared and copied by value as a data
 * class.
 */
package com.obvatia.atikerp.Libs

data class TBelgeTablo(
    var rec_USTBILGI_TABLO: String = "",
    var rec_KALEMBILGI_TABLO: String = "",
    var rec_USTBILGI_VIEW: String = "",
    var rec_KALEMBILGI_VIEW: String = ""
)
