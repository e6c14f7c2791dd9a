package com.seldaro.ai.ui.screens

/**
 * Ignores its argument and always returns null, for every item.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
