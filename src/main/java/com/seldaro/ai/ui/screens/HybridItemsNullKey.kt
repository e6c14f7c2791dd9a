/*
 * A shared function that ignores its argument and always returns null.
 */
package com.seldaro.ai.ui.screens

object HybridItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
