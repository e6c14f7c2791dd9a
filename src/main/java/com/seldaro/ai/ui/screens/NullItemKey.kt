package com.seldaro.ai.ui.screens

/**
 * Maps every item, null included, to null; the Nothing? return type permits no other result.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
