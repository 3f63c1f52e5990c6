/*
 * Predicate that is true only for field names found in the oldFields list.
 */
package com.obvatia.atikerp.Libs

class EskiAlanSecici(private val oldFields: ArrayList<String>) : (String) -> Boolean {
    override fun invoke(alan: String) = oldFields.contains(alan)
}
