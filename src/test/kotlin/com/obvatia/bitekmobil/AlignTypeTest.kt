package com.obvatia.bitekmobil

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlignTypeTest {
    @Test fun codes() { assertEquals(6, AlignType.alTop.fieldType) }
}
