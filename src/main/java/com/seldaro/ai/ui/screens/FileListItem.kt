/*
 * Draws one code-browser file row and, on tap, loads the file and its structure from the
 * repository in the caller's scope. Results and errors leave only through the three callbacks, so
 * the row itself keeps no state.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.model.IndexedFile
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One file row of the code browser; a click loads the file and its structure. */
@Composable
fun FileListItem(
    file: FileListResult,
    scope: CoroutineScope,
    repository: AppDataRepository,
    onFileSelected: (IndexedFile?) -> Unit,
    onFileStructureLoaded: (List<FileStructureEntry>) -> Unit,
    onError: (String?) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .seldaroPress(onClick = {
                scope.launch {
                    try {
                        // The file is fetched before its structure. If the structure load then
                        // fails, onFileSelected has already run, and the error callback still
                        // fires.
                        onFileSelected(repository.fetchFileByPath(file.fullPath))
                        onFileStructureLoaded(repository.getFileStructure(file.fullPath))
                        // The error is cleared only after both loads succeed.
                        onError(null)
                    } catch (e: CancellationException) {
                        // Cancellation of the caller's scope is rethrown rather than reported. It
                        // must be caught before Exception because CancellationException is a
                        // subclass of it.
                        throw e
                    } catch (t: Exception) {
                        Logger.e("CodeBrowserScreen", "Failed to load file ${file.fullPath}", t)
                        // The message reaches the screen through onError, while the logged
                        // throwable keeps the stack trace.
                        onError("Failed to load file: ${t.message}")
                    }
                }
            })
            .heightIn(min = 44.dp)
            .padding(horizontal = AiSpacing.md, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Description, "File", tint = AiTheme.colors.textTertiary, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(AiSpacing.sm))
        // The weighted column takes the width left after the icon and the language label, so a
        // long path is cut off rather than squeezing the label.
        Column(Modifier.weight(1f)) {
            Text(
                file.relativePath,
                style = AiTheme.type.body,
                color = AiTheme.colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A null language shows as empty text, and the palette picks the label's colour from the
        // same value.
        Text(file.language ?: "", style = AiTheme.type.caption, color = AiPalette.language(file.language))
    }
}
