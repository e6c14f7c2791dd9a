/*
 * Renders the resource at an index as a card, marking it selected or loading when its URI equals
 * the given selected or loading URI.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.seldaro.ai.mcp.McpResource

@Composable
private fun LazyItemScope.ResourceListItem(
    items: List<McpResource>,
    index: Int,
    selectedUri: String?,
    isLoadingUri: String?,
    onResourceClick: (McpResource) -> Unit,
) {
    val resource = items[index]
    ResourceCard(
        resource = resource,
        isSelected = selectedUri == resource.uri,
        isLoading = isLoadingUri == resource.uri,
        onClick = remember(onResourceClick, resource) { { onResourceClick(resource) } },
    )
}
