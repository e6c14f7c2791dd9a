/*
 * Checks buildMaskedPhone: all but the last four digits become X, a plus is added only when
 * missing, and an empty number gives an empty string.
 */
package com.seldaro.ui.screens.auth

import org.junit.Assert.assertEquals
import org.junit.Test

class MaskedPhoneTest {
    @Test
    fun masksAllButTheLastFourDigitsAndPrefixesThePlus() {
        assertEquals("+91 XXXXXX3210", buildMaskedPhone("91", "9876543210"))
        assertEquals("+1 1234", buildMaskedPhone("+1", "1234"))
        assertEquals("", buildMaskedPhone("+91", ""))
    }
}
