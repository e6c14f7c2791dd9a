/*
 * A function that ignores its argument and always returns null.
 */
package com.seldaro.ai.ui.screens

object SymbolItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
