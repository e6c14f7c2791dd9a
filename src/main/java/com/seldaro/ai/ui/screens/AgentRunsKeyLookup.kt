/*
 * Turns a list index into the key computed for the run record at that index.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.db.AgentRunRecord

private class AgentRunsKeyLookup(
    private val key: (AgentRunRecord) -> Any,
    private val items: List<AgentRunRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
