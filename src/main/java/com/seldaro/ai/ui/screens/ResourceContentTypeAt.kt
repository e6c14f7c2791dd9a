/*
 * Turns a per-resource content-type function into one taking an index into the given list.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.mcp.McpResource

private class ResourceContentTypeAt(
    private val contentType: (McpResource) -> Any?,
    private val items: List<McpResource>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
