/*
 * Adapts a key function over index and command into an index-only lookup for lazy lists.
 */
package com.seldaro.ai.ui.components

import com.seldaro.ai.commands.PaletteCommand

class ItemKeyFunction(
    private val key: (Int, PaletteCommand) -> Any,
    private val items: List<PaletteCommand>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
