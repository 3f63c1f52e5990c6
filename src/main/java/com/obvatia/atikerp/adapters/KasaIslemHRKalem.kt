/*
 * Holds the fields of one row shown by KasaIslemHRKalemAdapter; every field defaults to an empty
 * String.
 */
package com.obvatia.atikerp.adapters

data class KasaIslemHRKalem(var kasaKodu: String = "",
                            var kasaTanimi: String = "",
                            var belgeTipi: String = "",
                            var gc: String = "",
                            var cmbkIsim: String = "",
                            var gcTutar: String = "",
                            var recNo: String = "",
                            var carikodu: String = "")
