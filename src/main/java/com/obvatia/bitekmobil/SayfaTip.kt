/*
 * Page kinds, numbered 0 to 4 in fieldType, in declaration order.
 */
package com.obvatia.bitekmobil

enum class SayfaTip(val fieldType: Int) {
    Gosterge(0),
    OzelRapor(1),
    KontrolRaporu(2),
    OzelEkran(3),
    DynamicForm(4)
}
