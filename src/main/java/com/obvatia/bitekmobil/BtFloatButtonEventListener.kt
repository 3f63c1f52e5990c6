/*
 * Single item-click callback that receives the item's index and text; it is empty by default.
 */
package com.obvatia.bitekmobil

interface BtFloatButtonEventListener {
    fun onItemClick(itemIndex: Int, itemText: String){}
}
