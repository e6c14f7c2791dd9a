package com.seldaro.ai.ui.screens

/** Default content type for run list items: none. */
private object AgentRunsDefaultKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
