/*
 * Turns a per-template content-type function into one taking an index into the given template
 * list.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.mcp.McpResourceTemplate

private class TemplateContentTypeAt(
    private val contentType: (McpResourceTemplate) -> Any?,
    private val items: List<McpResourceTemplate>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
