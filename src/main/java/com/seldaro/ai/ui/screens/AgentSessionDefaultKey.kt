package com.seldaro.ai.ui.screens

/** Default content type for chat message items: none. */
private object AgentSessionDefaultKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so all messages share one content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
