/*
 * Renders one lazy-list item as a filter chip that adds its tag to the selected set or removes it.
 */
package com.seldaro.ai.ui.screens.contextinspector

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.seldaro.ai.ui.theme.AiTheme

internal class TagItemContent(val items: List<String>, val selectedTags: Set<String>, val onTagsChange: (Set<String>) -> Unit) :
    @Composable LazyItemScope.(Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
                val t = items[index]
                val on = selectedTags.contains(t)
                // A click builds a new set from the captured selectedTags instead of changing it,
                // and hands that set to onTagsChange; the chip shows the change only once the
                // caller supplies an updated set.
                FilterChip(
                    selected = on,
                    onClick = { onTagsChange(if (selectedTags.contains(t)) selectedTags - t else selectedTags + t) },
                    label = { Text(t, style = AiTheme.type.caption) },
                )
            }
}
