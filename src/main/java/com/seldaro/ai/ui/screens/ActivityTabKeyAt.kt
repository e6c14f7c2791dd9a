/*
 * Adapts a per-record key function into an index lookup over a fixed list.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.commerce.AgentActionRecord

class ActivityTabKeyAt(private val key: (AgentActionRecord) -> Any?, private val items: List<AgentActionRecord>) : (Int) -> Any? {
    override fun invoke(i: Int) = key(items[i])
}
