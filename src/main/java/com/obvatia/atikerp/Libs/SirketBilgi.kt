/*
 * Holds a company name and year as editable strings, both empty by default.
 */
package com.obvatia.atikerp.Libs

data class SirketBilgi(
        var sirketAdi:String = "",
        var sirketYil:String = ""
)
