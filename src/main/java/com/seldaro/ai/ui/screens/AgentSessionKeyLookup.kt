/*
 * Turns a list index into the key computed for the chat message at that index.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.model.AgentMessage

private class AgentSessionKeyLookup(
    private val key: (AgentMessage) -> Any,
    private val items: List<AgentMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
