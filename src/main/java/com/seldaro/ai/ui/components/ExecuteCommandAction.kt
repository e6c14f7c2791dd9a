/*
 * Wraps one command and its handler as a no-argument callback that runs through the palette's
 * execute helper.
 */
package com.seldaro.ai.ui.components

import com.seldaro.ai.commands.PaletteCommand

class ExecuteCommandAction(
    private val cmd: PaletteCommand,
    private val onExecuted: (PaletteCommand) -> Unit,
) : () -> Unit {
    override fun invoke() {
        executeCommandPalette(onExecuted, cmd)
    }
}
