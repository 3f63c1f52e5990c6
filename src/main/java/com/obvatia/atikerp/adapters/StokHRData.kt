/*
 * Holds one stock movement row for display, with every field a mutable string that defaults to
 * empty.
 */
package com.obvatia.atikerp.adapters

data class StokHRData(var evrakNo: String = "",
                      var tarih: String = "",
                      var birimFiyat: String = "",
                      var tutar: String = "",
                      var GCMIK: String = "",
                      var belgeTipi: String = "",
                      var netFiyat: String = "",
                      var cariAdi: String = ""
)
