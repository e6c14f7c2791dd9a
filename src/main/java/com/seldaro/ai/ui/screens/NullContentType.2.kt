package com.seldaro.ai.ui.screens

/**
 * Ignores its argument and always returns null, for any item including null.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
