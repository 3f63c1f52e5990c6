/*
 * Mutable holder for one record's header values, all kept as strings that default to empty, so
 * totals and record numbers stay unparsed.
 */
package com.obvatia.atikerp.adapters

data class DATBelgeBilgileri(
        var tarih: String = ""  ,
        var alanSube: String =  "" ,
        var alanDepo: String =  "" ,
        var verenSube: String =  "" ,
        var verenDepo: String =  "" ,
        var toplamKalem: String =  "" ,
        var toplamMiktar: String =  "" ,
        var belgeNo: String =  "" ,
        var belgeSBREcNo: String =  "" ,
        var alanSubeRecNo: String =  ""
)
