/*
 * Wraps a row index as a no-argument callback that writes it into the shared selection state
 * through the palette helper.
 */
package com.seldaro.ai.ui.components

import androidx.compose.runtime.MutableIntState

class SelectIndexAction(
    private val index: Int,
    private val selectedIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        setCommandPaletteSelectedIndex(selectedIndex, index)
    }
}
