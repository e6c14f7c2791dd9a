/*
 * Maps a list index to the non-null key computed from the item there.
 */
package com.seldaro.ai.ui.screens

private class FileImportKey(
    val key: (Any?) -> Any,
    val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
