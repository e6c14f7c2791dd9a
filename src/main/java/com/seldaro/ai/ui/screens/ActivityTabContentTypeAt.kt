/*
 * Adapts a per-record content-type function into an index lookup over a fixed list.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.commerce.AgentActionRecord

class ActivityTabContentTypeAt(private val contentType: (AgentActionRecord) -> Any?, private val items: List<AgentActionRecord>) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
