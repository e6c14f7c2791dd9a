/*
 * Renders one item of a lazy Team Knowledge list and marks it expanded when its id equals the
 * shared expandedId; every row reads and writes that single state.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.seldaro.ai.db.KgEntity

/** Lambda-class for the Team Knowledge LazyColumn item lambda. */
internal class TeamKnowledgeItemContent(
    private val items: List<KgEntity>,
    private val now: Long,
    private val expandedId: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        val expanded = expandedId.value == entry.id
        // The toggle handler is remembered per entry, so the same instance is reused while the
        // entry stays equal.
        KnowledgeEntityRow(
            entity = entry,
            now = now,
            expanded = expanded,
            onToggle = remember(entry) { ToggleExpandedEntity(entry, expandedId) },
        )
    }
}
