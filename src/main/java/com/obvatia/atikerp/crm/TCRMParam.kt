/*
 * Holds a single mutable string field, aa, defaulting to empty.
 */
package com.obvatia.atikerp.crm

data class TCRMParam (
    var aa : String = ""
)
