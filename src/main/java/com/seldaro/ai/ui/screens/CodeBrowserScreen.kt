/*
 * Compose screen that browses indexed source directories in two panes: the left lists directory
 * chips, language filter chips with counts and a paged file list, and the right shows the selected
 * file's header, symbol outline and line-numbered highlighted content. Directories load once.
 * Files and language counts reload whenever the selected directory or language filter changes, and
 * each reload resets paging. FileListItem reports back through callbacks that set the selected
 * file, its structure and any error, so both panes read the same remembered state. Repository
 * failures are logged and shown in the error banner rather than thrown.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.model.IndexedFile
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.util.detectLanguage
import com.seldaro.ai.util.rememberHighlightedAnnotatedString
import com.seldaro.ui.component.premium.seldaroPress

private const val TAG = "CodeBrowserScreen"
/**
 * Sets both the starting number of rendered files and the step of the load-more footer; with 250
 * files the list shows 100, then 200, then 250.
 */
private const val PAGE_SIZE = 100

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CodeBrowserScreen(repository: AppDataRepository, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    var directories by remember {
        mutableStateOf(emptyList<IndexedDirectory>())
    }
    var selectedDirId by remember {
        mutableStateOf<Long?>(null)
    }
    var files by remember {
        mutableStateOf(emptyList<FileListResult>())
    }
    var selectedFile by remember {
        mutableStateOf<IndexedFile?>(null)
    }
    var fileStructure by remember {
        mutableStateOf(emptyList<FileStructureEntry>())
    }
    var filterLanguage by remember {
        mutableStateOf<String?>(null)
    }
    var languageCounts by remember {
        mutableStateOf(emptyMap<String, Long>())
    }
    var errorMessage by remember {
        mutableStateOf<String?>(null)
    }

    // ✅ Pagination state
    var visibleCount by remember {
        // Number of entries of files the list renders; it only grows through the footer and drops
        // back to PAGE_SIZE on every reload.
        mutableStateOf(PAGE_SIZE)
    }
    // Keyed on Unit, so this runs once per entry into composition; on failure directories stays
    // empty and only the message is set.
    LaunchedEffect(Unit) {
        try {
            directories = repository.fetchAllDirectories()
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to load directories", e)
            errorMessage = "Failed to load directories: ${e.message}"
        }
    }
    // When the callback reports a directory other than the current one, it selects that directory
    // and clears the open file and the language filter, which triggers the reload effect below.
    ActiveProjectScope(directories, true) { id ->
        if (id != selectedDirId) {
            selectedDirId = id
            selectedFile = null
            filterLanguage = null
        }
    }
    // Restarts on any change of directory or filter; with no directory selected it returns without
    // loading. Counts are fetched after files, so if listFiles throws, neither list changes and
    // the old values stay on screen, while errorMessage is cleared only after both succeed.
    LaunchedEffect(selectedDirId, filterLanguage) {
        val dirId = selectedDirId ?: return@LaunchedEffect
        try {
            files = repository.listFiles(dirId, language = filterLanguage, limit = 500L)
            languageCounts = repository.languageCountsForDirectory(dirId)
            // ✅ Reset pagination when filters change
            visibleCount = PAGE_SIZE
            errorMessage = null
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to load files for directory $dirId", e)
            errorMessage = "Failed to load files: ${e.message}"
        }
    }
    Row(modifier = modifier.fillMaxSize()) {
        // The file pane takes 30% of the row but is clamped between 200 and 360 dp.
        Column(modifier = Modifier.fillMaxHeight().widthIn(min = 200.dp, max = 360.dp).weight(0.3f).background(AiTheme.colors.panel)) {
            // Directory chips appear only when there is more than one directory to choose between.
            if (directories.size > 1) {
                Row(modifier = Modifier.padding(AiSpacing.sm), horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                    // The if guards only the filter reset, so clicking any chip, even the current
                    // one, still sets the directory and clears the open file, but the filter
                    // survives a click on the current directory.
                    directories.forEach { dir ->
                        FilterChip(selected = selectedDirId == dir.id, onClick = { if (selectedDirId != dir.id) filterLanguage = null; selectedDirId = dir.id; selectedFile = null }, label = { Text(text = dir.name, style = AiTheme.type.caption) })
                    }
                }
            }
            if (languageCounts.isNotEmpty()) {
                Row(modifier = Modifier.padding(horizontal = AiSpacing.sm).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                    // All is selected exactly when no language filter is set.
                    FilterChip(selected = filterLanguage == null, onClick = { filterLanguage = null }, label = { Text(text = "All", style = AiTheme.type.caption) })
                    // Chips are ordered by file count, largest first; clicking the active language
                    // chip toggles back to All.
                    languageCounts.entries.sortedByDescending { it.value }.forEach { (lang, count) ->
                        FilterChip(selected = filterLanguage == lang, onClick = { filterLanguage = if (filterLanguage == lang) null else lang }, label = { Text(text = "$lang ($count)", style = AiTheme.type.caption) })
                    }
                }
            }
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            LazyColumn(modifier = Modifier.weight(1f)) {
                // Only the first visibleCount files are emitted; take returns the whole list when
                // visibleCount exceeds its size.
                val displayedFiles = files.take(visibleCount)
                items(displayedFiles) { file ->
                    FileListItem(file = file, scope = scope, repository = repository, onFileSelected = { selectedFile = it }, onFileStructureLoaded = { fileStructure = it }, onError = { errorMessage = it })
                }
                // ✅ Pagination footer — load more button
                if (visibleCount < files.size) {
                    // The footer shows only while some files remain hidden. Example: 250 files
                    // with visibleCount 200 gives "Load 50 more (50 remaining)", and a click sets
                    // visibleCount to min(300, 250) = 250, which removes the footer.
                    item {
                        Row(modifier = Modifier.fillMaxWidth().seldaroPress(onClick = {
                            visibleCount = minOf(visibleCount + PAGE_SIZE, files.size)
                        }).heightIn(min = 44.dp).padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                            Icon(imageVector = Icons.Default.ExpandMore, contentDescription = "Load more files", modifier = Modifier.size(18.dp), tint = AiTheme.colors.accent)
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(text = "Load ${minOf(PAGE_SIZE, files.size - visibleCount)} more (${files.size - visibleCount} remaining)", color = AiTheme.colors.accent, style = AiTheme.type.bodyStrong)
                        }
                    }
                }
            }
        }
        VerticalDivider(color = AiTheme.colors.border)
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            // The banner sits above both the empty state and the file view, so a load error stays
            // visible whichever is shown.
            errorMessage?.let { msg -> ErrorBanner(message = msg) }
            // Copied to a local so the smart cast to non-null holds inside this branch.
            val sel = selectedFile
            if (sel == null) {
                EmptyStateView(title = "No file selected", description = "Select a file from the list to browse its contents", icon = Icons.AutoMirrored.Filled.ArrowBack)
            } else {
                Row(modifier = Modifier.fillMaxWidth().background(AiTheme.colors.panelAlt).padding(AiSpacing.md), verticalAlignment = Alignment.CenterVertically) {
                    Text(text = sel.relativePath, style = AiTheme.type.code, color = AiTheme.colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    // The chip background uses the language colour at 14% alpha, and its text uses
                    // the full colour.
                    val langColor = AiPalette.language(sel.language)
                    Box(modifier = Modifier.clip(RoundedCornerShape(AiRadius.xs)).background(langColor.copy(alpha = 0.14f)).padding(horizontal = AiSpacing.xs + 2.dp, vertical = 2.dp)) {
                        Text(text = sel.language ?: "unknown", style = AiTheme.type.overline, color = langColor)
                    }
                    Spacer(modifier = Modifier.width(AiSpacing.sm))
                    // A missing size is shown as 0 B.
                    Text(text = formatFileSize((sel.sizeBytes ?: 0).toLong()), style = AiTheme.type.numeric, color = AiTheme.colors.textSecondary)
                }
                // The outline and its divider appear only when the last structure callback
                // delivered at least one symbol; its list is capped at 400 dp so the code view
                // keeps the remaining height.
                if (fileStructure.isNotEmpty()) {
                    Row(modifier = Modifier.fillMaxWidth().background(AiTheme.colors.panel).padding(horizontal = AiSpacing.md, vertical = AiSpacing.xs)) {
                        SectionLabel(text = "Symbol Outline (${fileStructure.size})")
                    }
                    LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp, max = 400.dp).background(AiTheme.colors.panel)) {
                        items(fileStructure) { symbol -> SymbolOutlineItem(symbol = symbol) }
                    }
                    HorizontalDivider(color = AiTheme.colors.borderSubtle)
                }
                val content = sel.content
                if (content != null) {
                    // A stored language wins, and only a null one falls back to detection from the
                    // full path.
                    val lang = sel.language ?: detectLanguage(sel.fullPath)
                    val highlighted = rememberHighlightedAnnotatedString(content, lang)
                    // Character ranges of each line, without the line breaks
                    val lines = remember(content) {
                        val result = mutableListOf<IntRange>()
                        var start = 0
                        for (i in content.indices) {
                            if (content[i] == '\n') {
                                result.add(start until i)
                                start = i + 1
                            }
                        }
                        // The text after the last newline, or all of it when there is none,
                        // becomes the final line.
                        result.add(start until content.length)
                        result
                    }
                    LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().padding(AiSpacing.xs)) {
                        items(lines.size) { index ->
                            val range = lines[index]
                            // An empty range has first greater than last, so it maps to an empty
                            // subsequence; otherwise the exclusive end is last + 1, turning range
                            // 3..4 into subSequence(3, 5) with its highlight spans kept.
                            val lineAnnotated = if (range.first <= range.last) highlighted.subSequence(range.first, range.last + 1) else highlighted.subSequence(0, 0)
                            Row(modifier = Modifier.fillMaxWidth()) {
                                Text(text = (index + 1).toString().padStart(4) + " ", style = AiTheme.type.code, color = AiTheme.colors.textTertiary)
                                Text(text = lineAnnotated, style = AiTheme.type.code)
                            }
                        }
                    }
                } else {
                    Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Text(text = "No content available", style = AiTheme.type.body, color = AiTheme.colors.textSecondary)
                    }
                }
            }
        }
    }
}

/**
 * Each unit step divides by 1024, and a value moves to the next unit only when it reaches 1024.
 * Example: 1023 gives "1023 B", and 1536 gives kb 1.5 and "1.5 KB".
 */
private fun formatFileSize(bytes: Long): String {
    if (bytes < 1024L) {
        return "$bytes B"
    }
    val kb = bytes / 1024.0
    if (kb < 1024.0) {
        return "${formatOneDecimal(kb)} KB"
    }
    val mb = kb / 1024.0
    if (mb < 1024.0) {
        return "${formatOneDecimal(mb)} MB"
    }
    val gb = mb / 1024.0
    return "${formatOneDecimal(gb)} GB"
}

/**
 * The multiply and toLong truncate toward zero instead of rounding, so 1.99 becomes 19 and prints
 * "1.9"; the digit after the point is the remainder modulo 10.
 */
private fun formatOneDecimal(value: Double): String {
    val scaled = (value * 10.0).toLong()
    return "${scaled / 10L}.${scaled % 10L}"
}
