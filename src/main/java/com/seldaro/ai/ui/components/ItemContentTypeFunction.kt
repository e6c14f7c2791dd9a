package com.seldaro.ai.ui.components

import com.seldaro.ai.commands.PaletteCommand

class ItemContentTypeFunction(
    private val items: List<PaletteCommand>,
) : (Int) -> Any? {
    // All rows share the same content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range position before null is returned.
        items[index]
        return null
    }
}
