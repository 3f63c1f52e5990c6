/*
 * Six constants, each carrying an integer fieldType from 1 to 6 in declaration order.
 */
package com.obvatia.bitekmobil

enum class TypeOfData(val fieldType: Int) {
    tdAll(1),
    tdItemIndex(2),
    tdPlusItemIndex(3),
    tdExItemData(4),
    tdToChar(5),
    tdAfterChar(6)
}
