/*
 * Renders the message at a list index as a message bubble, holding only the message list and
 * reading it on each call.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.ui.components.MessageBubble

private class AgentSessionItemContent(private val items: List<AgentMessage>) {
    @Composable
    fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        val msg = items[i]
        MessageBubble(msg)
    }
}
