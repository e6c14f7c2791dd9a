/*
 * Renders the template at the given index as a ResourceTemplateCard inside a lazy list item.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.seldaro.ai.mcp.McpResourceTemplate

@Composable
private fun LazyItemScope.ResourceTemplateItem(
    items: List<McpResourceTemplate>,
    index: Int,
) {
    ResourceTemplateCard(template = items[index])
}
