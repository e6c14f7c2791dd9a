/*
 * Turns a per-template key function into one taking an index into the template list.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.mcp.McpResourceTemplate

private class TemplateKeyAt(
    private val key: (McpResourceTemplate) -> Any,
    private val items: List<McpResourceTemplate>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
