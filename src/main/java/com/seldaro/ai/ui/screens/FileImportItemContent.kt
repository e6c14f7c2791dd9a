/*
 * Draws one row of a lazy list for the import at a given index: an accent arrow icon, the imported
 * name, and the import's kind when present, then a subtle divider. The list is fixed at
 * construction and indexed on each call, so the index must lie within its bounds.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.East
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.model.FileImport
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

internal class FileImportItemContent(private val items: List<FileImport>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An out-of-range index throws IndexOutOfBoundsException, as with a plain List lookup.
        val fi = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = AiSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // contentDescription is null, so accessibility services treat the icon as decorative
            // and skip it.
            Icon(
                imageVector = Icons.Filled.East,
                contentDescription = null,
                tint = AiTheme.colors.accent,
                modifier = Modifier.size(14.dp),
            )
            // Puts the small spacing step between the 14dp icon and the name.
            Spacer(Modifier.width(AiSpacing.sm))
            // Weight 1f lets the name take the width left after the icon, spacer and optional kind
            // text, which pushes the kind to the row's end.
            Text(
                text = fi.importedName,
                style = AiTheme.type.code,
                color = AiTheme.colors.textPrimary,
                modifier = Modifier.weight(1f),
            )
            // A null kind emits nothing, so the name's weight then fills the row up to its end
            // with no placeholder.
            fi.kind?.let { kind ->
                Text(
                    text = kind,
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
            }
        }
        // Emitted after the Row, so every item ends with a divider, including the last.
        HorizontalDivider(color = AiTheme.colors.borderSubtle)
    }
}
