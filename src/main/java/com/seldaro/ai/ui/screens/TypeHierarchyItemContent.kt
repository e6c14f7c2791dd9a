/*
 * Draws one type-hierarchy row inside a lazy list item. The child's kind and name appear in code
 * style, followed by its relative path in smaller secondary text.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.model.TypeChildResult
import com.seldaro.ai.ui.theme.AiTheme

@Composable
private fun TypeHierarchyItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<TypeChildResult>,
) {
    // Index must lie within items, or an IndexOutOfBoundsException is thrown.
    val item = items[index]
    Row(
        Modifier.padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives this text the width left over after the path is measured, so a long
        // name wraps instead of pushing the path out.
        Text(
            "${item.childKind} ${item.childName}",
            Modifier.weight(1f),
            color = AiTheme.colors.textPrimary,
            style = AiTheme.type.code,
        )
        Text(item.relativePath, color = AiTheme.colors.textSecondary, style = AiTheme.type.codeSmall)
    }
}
