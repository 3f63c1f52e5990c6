/*
 * Predicate that is true only for field names found in the newFields list.
 */
package com.obvatia.atikerp.Libs

class YeniAlanSecici(private val newFields: ArrayList<String>) : (String) -> Boolean {
    override fun invoke(alan: String) = newFields.contains(alan)
}
