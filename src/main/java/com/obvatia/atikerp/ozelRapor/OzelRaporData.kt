/*
 * Holds the detay and baslik texts of one report row for OzelRaporAdapter.
 */
package com.obvatia.atikerp.ozelRapor

data class OzelRaporData(var detay: String, var baslik: String)
