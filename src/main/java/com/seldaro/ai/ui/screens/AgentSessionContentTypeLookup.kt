/*
 * Turns a list index into the content type computed for the chat message at that index.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.model.AgentMessage

private class AgentSessionContentTypeLookup(
    private val contentType: (AgentMessage) -> Any?,
    private val items: List<AgentMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
