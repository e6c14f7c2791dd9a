/*
 * Renders one contributor row of a lazy list as a full-width clickable card that can expand and
 * collapse. The row looks up its contributor by index, builds a key from email and name, and
 * compares it with a shared mutable state holding the expanded key. That state is passed to the
 * click handler, and the expansion flag to the card body.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.indexer.GitContributor
import com.seldaro.ai.ui.components.PanelCard

private class ContributorsTabItemContent(
    private val items: List<GitContributor>,
    private val expandedAuthorKeyDelegate: androidx.compose.runtime.MutableState<String>,
    private val commits: List<Any>,
    private val window: HistoryWindow,
    private val recentActivity: Map<String, Any>
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val contributor = items[index]
        val key = "${contributor.email}:${contributor.name}"
        val isExpanded = expandedAuthorKeyDelegate.value == key
        PanelCard(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(0.dp),
            onClick = remember(isExpanded, key) { ContributorToggleClick(isExpanded, key, expandedAuthorKeyDelegate) },
            content = ContributorCardContent(isExpanded, contributor, commits, window, recentActivity)
        )
    }
}
