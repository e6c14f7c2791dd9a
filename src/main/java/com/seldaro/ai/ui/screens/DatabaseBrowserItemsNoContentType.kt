/*
 * Reads the row at index, which throws if out of range, then returns null.
 */
package com.seldaro.ai.ui.screens

private class DatabaseBrowserItemsNoContentType(
    private val items: List<Map<String, String?>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
