package com.seldaro.ai.ui.screens

// Default per-item lambda for items(): always yields null.
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets null.
     */
    override fun invoke(it: Any?): Any? = null
}
