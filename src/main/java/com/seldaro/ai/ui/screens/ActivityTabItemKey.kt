package com.seldaro.ai.ui.screens

// Default content type for activity list items: none.
object ActivityTabItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, whatever is passed in.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
