/*
 * Text alignment choices (center, left, right), each with an integer code.
 */
package com.obvatia.bitekmobil

enum class Alignment(val fieldType: Int){
    taCenter(0),
    taLeftJustify(1),
    taRightJustify(2)
}
