/*
 * Draws one clickable file row in a lazy list and loads the tapped file's symbol structure. Each
 * call reads items[index], shows an icon, the relative path and a language label, and highlights
 * the row whose fullPath matches selectedFile. A tap cancels the load held in loadJob and launches
 * a new coroutine. That coroutine fetches the indexed file, extracts its structure, and writes
 * either the entries or an error text into the caller-owned MutableState fields.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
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
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.model.IndexedFile
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Implements the composable (LazyItemScope, Int) function type, so the instance itself can be
 * passed where a lazy list expects item content by index.
 */
class CodeBrowserFileItem(
    private val items: List<FileListResult>,
    private val coroutineScope: CoroutineScope,
    private val repository: AppDataRepository,
    private val selectedFile: MutableState<IndexedFile?>,
    private val fileStructure: MutableState<List<FileStructureEntry>>,
    private val errorMessage: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * One instance draws many rows, and they all share this job, so a tap on any row cancels the
     * load from an earlier tap. It is a plain var, so changing it causes no recomposition.
     */
    private var loadJob: Job? = null

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A null selection matches no row. The highlight is the accent colour at 12% alpha.
        val isSelected = selectedFile.value?.fullPath == item.fullPath
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(
                        if (isSelected) AiTheme.colors.accent.copy(alpha = 0.12f)
                        else Color.Transparent,
                    ).seldaroPress(
                        onClick =
                            remember(coroutineScope, repository, item) {
                                {
                                    // Cancel the previous tap's load so its result is dropped
                                    // instead of replacing the newer file's structure.
                                    loadJob?.cancel()
                                    loadJob = coroutineScope.launch {
                                        selectedFile.value = repository.getIndexedFile(item.fullPath)
                                        errorMessage.value = null
                                        // ensureActive throws if this job was cancelled while
                                        // extraction ran, so a superseded load stops before it
                                        // touches fileStructure or errorMessage.
                                        repository
                                            .extractFileStructure(item.fullPath)
                                            .also { ensureActive() }
                                            .onSuccess {
                                                fileStructure.value = it
                                                // A successful but empty result still sets the empty
                                                // list and adds a message explaining why.
                                                if (it.isEmpty()) {
                                                    errorMessage.value = "No symbols found"
                                                }
                                            }.onFailure {
                                                // Clear the old entries so a failed file does not
                                                // show the previous file's symbols. A null exception
                                                // message falls back to a fixed text.
                                                fileStructure.value = emptyList()
                                                errorMessage.value =
                                                    it.message ?: "Cannot parse this file type"
                                            }
                                    }
                                }
                            },
                    ).heightIn(min = 44.dp)
                    .padding(horizontal = AiSpacing.md, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.Description,
                "File",
                tint = AiTheme.colors.textTertiary,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(AiSpacing.sm))
            // Weight 1 gives the path all leftover width, so a long path is cut short on one line
            // while the language label keeps its size.
            Column(Modifier.weight(1f)) {
                Text(
                    item.relativePath,
                    style = AiTheme.type.body,
                    color = AiTheme.colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                item.language ?: "",
                style = AiTheme.type.caption,
                color = AiPalette.language(item.language),
            )
        }
    }
}
