/*
 * Renders one entry of the chunk browser's file list and, on tap, makes that file the selection.
 * The file is read from items by index. The row shares three MutableState holders with its caller:
 * a tap sets selectedFilePath to the file's full path, empties chunks and clears kindFilter, so
 * chunks and filter from the previous file are not kept. The highlight compares fullPath with
 * selectedFilePath, while the label uses only the last segment of relativePath.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

import kotlinx.coroutines.CoroutineScope

// List row for one indexed file; highlighted while it is the selected file.
class ChunkBrowserFileItem(
    private val items: List<FileListResult>,
    private val scope: CoroutineScope,
    private val repository: AppDataRepository,
    private val selectedFilePath: MutableState<String?>,
    private val chunks: MutableState<List<CodeChunk>>,
    private val kindFilter: MutableState<String?>,
) {

    /**
     * selectedFilePath.value is read during composition, so each row recomposes when the selection
     * changes and its highlight stays current.
     */
    val invoke: @Composable LazyItemScope.(Int) -> Unit
        get() = {
        val file = items[it]
        val active = file.fullPath == selectedFilePath.value
        val onClick: () -> Unit = remember(file, scope, repository) {
            { selectedFilePath.value = file.fullPath; chunks.value = emptyList(); kindFilter.value = null }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (active) AiTheme.colors.accent.copy(alpha = 0.12f) else Color.Transparent)
                .seldaroPress(onClick = onClick)
                .padding(horizontal = AiSpacing.md, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
            imageVector = Icons.Default.Description,
            contentDescription = null,
            tint = AiTheme.colors.accent,
            modifier = Modifier.size(14.dp)
        )
            Column(
            modifier = Modifier.weight(1.0f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = file.relativePath.substringAfterLast('/'),
                color = AiTheme.colors.textPrimary,
                style = AiTheme.type.bodyStrong,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                val language = file.language
                // Files without a language get no badge; the badge text uses the palette color and
                // its background uses that color at 14% alpha.
                if (language != null) {
                    val languageColor = AiPalette.language(language)
                    Surface(
                        shape = RoundedCornerShape(AiRadius.xs),
                        color = languageColor.copy(alpha = 0.14f)
                    ) {
                        Text(
                            text = language,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                            color = languageColor,
                            style = AiTheme.type.caption
                        )
                    }
                }
                Text(
                    text = "${file.symbolCount} chunks",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.caption
                )
            }
        }
        }
        }
}
