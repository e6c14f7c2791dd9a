package com.seldaro.ai.ui.screens

// Default content type: every item maps to null.
internal object DependenciesAltItemDefault : (Any?) -> Nothing? {
    /**
     * Nothing? as the return type means this can only ever return null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
