/*
 * A single editable text entry shown as one adapter row.
 */
package com.obvatia.BitekTools

data class BtComboBoxData (var item:String)
