/*
 * A predicate that is true when a string is longer than maxBoyut, whose current value is read on
 * each call.
 */
package com.obvatia.atikerp.ozelRapor

import kotlin.jvm.internal.Ref

internal class BaslikUzunlukKontrol(private val maxBoyut: Ref.IntRef) : Function1<String, Boolean> {
    override fun invoke(it: String): Boolean {
        return it.length > maxBoyut.element
    }
}
