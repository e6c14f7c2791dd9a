/*
 * Same index-to-key adapter over approval requests; an out-of-range index throws.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.commerce.AgentActionRequest

class ApprovalsTabKeyAt(private val key: (AgentActionRequest) -> Any?, private val items: List<AgentActionRequest>) : (Int) -> Any? {
    override fun invoke(i: Int) = key(items[i])
}
