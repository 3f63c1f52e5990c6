/*
 * Display kinds, numbered 0 to 3 in fieldType, in declaration order.
 */
package com.obvatia.bitekmobil

enum class DisplayType(val fieldType: Int) {
    None(0),
    Phone(1),
    Email(2),
    GPS(3)
}
