/*
 * Builds an index-based key from a function that receives both the index and the row at it.
 */
package com.seldaro.ai.ui.screens

private class DatabaseBrowserItemsKey(
    private val key: (Int, Map<String, String?>) -> Any,
    private val items: List<Map<String, String?>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
