/*
 * Checks that savedModeOrNull maps the stored names black and system to their modes, and returns
 * null for an unknown name and for null.
 */
package com.seldaro.ui.theme

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ThemeModeStorageTest {
    @Test
    fun storedThemeNamesMapToModesAndUnknownOnesKeepTheCurrentMode() {
        assertEquals(SeldaroThemeMode.BLACK, SeldaroTheme.savedModeOrNull("black"))
        assertEquals(SeldaroThemeMode.SYSTEM, SeldaroTheme.savedModeOrNull("system"))
        assertNull(SeldaroTheme.savedModeOrNull("sepia"))
        assertNull(SeldaroTheme.savedModeOrNull(null))
    }
}
