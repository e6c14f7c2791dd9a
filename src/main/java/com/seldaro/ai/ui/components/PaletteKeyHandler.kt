/*
 * Maps palette key presses to actions: Down, Tab and Up move the selection, Enter runs the
 * selected command, and Escape dismisses. Moves start from the safeIndex captured at construction
 * and are written into the shared selection state.
 */
package com.seldaro.ai.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.seldaro.ai.commands.PaletteCommand

class PaletteKeyHandler(
    private val safeIndex: Int,
    private val onDismiss: () -> Unit,
    private val results: State<List<PaletteCommand>>,
    private val selectedIndex: MutableIntState,
    private val onExecuted: (PaletteCommand) -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events return false, so each press acts once.
        if (event.type != KeyEventType.KeyDown) return false
        val key = event.key
        val currentResults = commandPaletteResults(results)
        // Selection wraps around at both ends of the list.
        return when (key) {
            Key.DirectionDown, Key.Tab -> { if (currentResults.isNotEmpty()) setCommandPaletteSelectedIndex(selectedIndex, (safeIndex + 1) % currentResults.size); true }
            // Adding the size first keeps the result non-negative: with 5 results and safeIndex 0,
            // (0 - 1 + 5) % 5 gives 4.
            Key.DirectionUp -> { if (currentResults.isNotEmpty()) setCommandPaletteSelectedIndex(selectedIndex, (safeIndex - 1 + currentResults.size) % currentResults.size); true }
            // If safeIndex is past the end, getOrNull yields null and nothing runs, but the key is
            // still consumed.
            Key.Enter -> { currentResults.getOrNull(safeIndex)?.let { executeCommandPalette(onExecuted, it) }; true }
            Key.Escape -> { onDismiss(); true }
            else -> false
        }
    }
}
