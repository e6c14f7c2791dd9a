package com.seldaro.ai.ui.screens

/**
 * Default per-item lambda of the code browser list; always yields null.
 */
object CodeBrowserItemsNullKey : (kotlin.Any?) -> Nothing? {
    /**
     * Ignores the item, so every item gets the same null result.
     */
    override fun invoke(item: kotlin.Any?): Nothing? = null
}
