/*
 * Renders one row of a file list inside a lazy list, as an object that the list calls with an item
 * index. The row looks up the file at that index and highlights it when its full path equals
 * selectedFilePath. It shows the file name, an optional language chip and the symbol count.
 * Pressing the row passes the item, scope, repository and all three shared MutableState objects to
 * selectFile.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

import kotlinx.coroutines.CoroutineScope

/**
 * Implements the item-content function type directly, so one instance can stand where a
 * LazyItemScope.(Int) -> Unit lambda is expected; this class only reads the MutableState fields or
 * passes them on.
 */
private class SymbolBrowserFileItem(
    private val items: List<FileListResult>,
    private val scope: CoroutineScope,
    private val repository: AppDataRepository,
    private val selectedFilePath: MutableState<String?>,
    private val symbols: MutableState<List<SymbolResult>>,
    private val kindFilter: MutableState<String?>
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * The function type's receiver arrives as the first parameter, itemScope, which this body
     * never uses.
     */
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws IndexOutOfBoundsException, so the list's item count must
        // equal items.size.
        val item = items[index]
        val selected = item.fullPath == selectedFilePath.value
        // Padding is applied after background and the press modifier, so both the highlight and
        // the press area span the padded row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (selected) AiTheme.colors.accent.copy(alpha = 0.12f) else Color.Transparent)
                .seldaroPress { selectFile(item, selectedFilePath, scope, repository, symbols, kindFilter) }
                .padding(horizontal = AiSpacing.md, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Description,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = AiTheme.colors.accent
            )
            // Weight 1f gives this column the width left after the icon, so a long name is cut off
            // with an ellipsis rather than widening the row.
            Column(modifier = Modifier.weight(1f)) {
                // Shows the last path segment only, e.g. src/app/Main.kt gives Main.kt; a path
                // with no '/' is shown whole.
                Text(
                    text = item.relativePath.substringAfterLast('/'),
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.bodyStrong,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The chip is drawn only for a non-null language; its background is the
                    // language color at 14% alpha, and its text uses that color at full strength.
                    item.language?.let { language ->
                        val color = AiPalette.language(language)
                        Surface(
                            color = color.copy(alpha = 0.14f),
                            shape = RoundedCornerShape(AiRadius.xs)
                        ) {
                            Text(
                                text = language,
                                color = color,
                                modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
                                style = AiTheme.type.caption
                            )
                        }
                    }
                    Text(
                        text = "${item.symbolCount} symbols",
                        color = AiTheme.colors.textSecondary,
                        style = AiTheme.type.caption
                    )
                }
            }
        }
    }
}
