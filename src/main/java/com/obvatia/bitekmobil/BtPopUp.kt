/*
 * Value type holding one mutable text item for a BtPopUpAdapter row.
 */
package com.obvatia.bitekmobil

data class BtPopUp( var item: String)
