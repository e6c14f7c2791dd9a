package com.seldaro.ai.ui.screens

/** Default item lambda that yields null for every item. */
internal object NullItemKey : (Any) -> Any? {
    /**
     * p1 is ignored, so every item of any type maps to null.
     */
    override fun invoke(p1: Any): Any? = null
}
