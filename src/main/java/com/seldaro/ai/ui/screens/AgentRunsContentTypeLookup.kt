/*
 * Turns a list index into the content type computed for the run record at that index.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.db.AgentRunRecord

private class AgentRunsContentTypeLookup(
    private val contentType: (AgentRunRecord) -> Any?,
    private val items: List<AgentRunRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
