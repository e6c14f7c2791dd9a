/*
 * Turns a per-request content-type lambda into an index lookup that reads each position from the
 * given request list.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.commerce.AgentActionRequest

private class ApprovalsTabContentType(
    private val contentType: (AgentActionRequest) -> Any?,
    private val list: List<AgentActionRequest>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(list[index])
}
