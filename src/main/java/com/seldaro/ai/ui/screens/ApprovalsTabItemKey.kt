package com.seldaro.ai.ui.screens

// Default content type for approval list items: none.
object ApprovalsTabItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, whatever is passed in.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
