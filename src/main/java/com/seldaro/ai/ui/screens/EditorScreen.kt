/*
 * Composes the code editor screen: a file tree built from the repository's directories, a tabbed
 * editor with an optional find/replace bar and outline panel, and a status bar along the bottom.
 * Open tabs, the active tab, the saving flag and errors come from EditorViewModel flows. The
 * screen keeps the local UI state itself: tree filters, find options, per-tab undo/redo stacks and
 * the TextFieldValue being edited. Every edit from the pane, undo, redo or replace updates
 * fieldValue and forwards the new text to updateContent, and saving writes fieldValue.text through
 * saveFile. Key shortcuts on the outer column drive save, the find toggle, undo and redo.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import org.koin.compose.viewmodel.koinViewModel

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.EditorTab
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.screens.editor.CodeEditorPane
import com.seldaro.ai.ui.screens.editor.EditorStatusBar
import com.seldaro.ai.ui.screens.editor.EditorTabBar
import com.seldaro.ai.ui.screens.editor.EditorToolbar
import com.seldaro.ai.ui.screens.editor.FileTreePane
import com.seldaro.ai.ui.screens.editor.FindReplaceBar
import com.seldaro.ai.ui.screens.editor.OutlinePanel
import com.seldaro.ai.ui.screens.editor.TreeNode
import com.seldaro.ai.ui.screens.editor.TreeSearchOptions
import com.seldaro.ai.ui.screens.editor.buildEditorTree
import com.seldaro.ai.ui.screens.editor.findMatchRanges
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.EditorViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/** Keeps the expanded folder ids across configuration changes. */
private val expandedDirsSaver: Saver<Set<String>, Any> = listSaver(save = { it.toList() }, restore = { it.toSet() })

@Composable
fun EditorScreen(
    repository: AppDataRepository,
    fileSystem: FileSystem,
    modifier: Modifier = Modifier
) {
    // The view model comes from Koin, while the repository is passed in and used directly for the
    // tree and the outline.
    val editorViewModel: EditorViewModel = koinViewModel()
    val scope = rememberCoroutineScope()
    val openTabs by editorViewModel.openTabs.collectAsState()
    val activeTab by editorViewModel.activeTab.collectAsState()
    val isSaving by editorViewModel.isSaving.collectAsState()
    val error by editorViewModel.error.collectAsState()
    // The tick is paired with the path so that reloading the same path twice still changes a key
    // and re-runs the reload effect below.
    val externalReloadTick by editorViewModel.externalReloadTick.collectAsState()
    val externalReloadPath by editorViewModel.externalReloadPath.collectAsState()
    val pendingScrollLine by editorViewModel.pendingScrollLine.collectAsState()

    // treeRoots uses plain remember and is rebuilt by loadTree, while expanded folders, the tree
    // query and its toggles use rememberSaveable and survive configuration changes.
    var treeRoots by remember { mutableStateOf<List<TreeNode>>(emptyList()) }
    var expandedDirs by rememberSaveable(stateSaver = expandedDirsSaver) { mutableStateOf<Set<String>>(emptySet()) }
    var treeQuery by rememberSaveable { mutableStateOf("") }
    var treeCaseSensitive by rememberSaveable { mutableStateOf(false) }
    var treeInPaths by rememberSaveable { mutableStateOf(false) }
    var treeRegex by rememberSaveable { mutableStateOf(false) }
    var treeError by remember { mutableStateOf<String?>(null) }

    // The find, wrap and outline settings use plain remember, so they reset to these defaults when
    // the screen is recreated.
    var showFind by remember { mutableStateOf(false) }
    var wordWrap by remember { mutableStateOf(true) }
    var showOutline by remember { mutableStateOf(true) }
    var findText by remember { mutableStateOf("") }
    var replaceText by remember { mutableStateOf("") }
    var findCaseSensitive by remember { mutableStateOf(false) }
    var findWholeWord by remember { mutableStateOf(false) }
    var findRegex by remember { mutableStateOf(false) }
    // Index into matches for the current hit; typing a new query resets it to 0, and onReplace
    // checks it against matches.size because edits can shrink the list.
    var matchIndex by remember { mutableStateOf(0) }
    var scrollToLine by remember { mutableStateOf<Int?>(null) }
    var showSavedFlash by remember { mutableStateOf(false) }
    // Holds the previous isSaving value so the save effect can tell a true-to-false transition
    // apart from a screen that was simply never saving.
    var wasSaving by remember { mutableStateOf(false) }

    // Per-file in-memory undo/redo, keyed by the active tab id. Switching tabs gives
    // a fresh history; TextFieldValue carries the cursor/selection too.
    val tabIdKey = activeTab?.id
    // These are plain ArrayDeques, not Compose state, so changing them does not recompose by
    // itself; they are always changed together with fieldValue, which is state.
    val undoStack = remember(tabIdKey) { ArrayDeque<TextFieldValue>() }
    val redoStack = remember(tabIdKey) { ArrayDeque<TextFieldValue>() }
    val historyLimit = 100
    // Keyed on the tab id, so selecting another tab starts from its content with the cursor at 0;
    // later content changes for the same tab do not reset it, apart from the external reload
    // effect.
    var fieldValue by remember(tabIdKey) { mutableStateOf(TextFieldValue(activeTab?.content ?: "")) }

    // Skips a snapshot whose text equals the top entry, drops the oldest entry beyond 100, and
    // clears redo because a new edit starts a new branch of history.
    fun pushUndo(snapshot: TextFieldValue) {
        if (undoStack.lastOrNull()?.text == snapshot.text) return
        undoStack.addLast(snapshot)
        while (undoStack.size > historyLimit) undoStack.removeFirst()
        redoStack.clear()
    }

    // The current value moves to the redo stack, capped at 100, and the view model is told only
    // when the restored text differs from what the tab already holds.
    fun undo() {
        if (undoStack.isEmpty()) return
        val previous = undoStack.removeLast()
        redoStack.addLast(fieldValue)
        if (redoStack.size > historyLimit) redoStack.removeFirst()
        fieldValue = previous
        if (previous.text != activeTab?.content) editorViewModel.updateContent(previous.text)
    }

    // Mirrors undo; it pushes onto undoStack directly instead of calling pushUndo, so the rest of
    // the redo stack is kept.
    fun redo() {
        if (redoStack.isEmpty()) return
        val next = redoStack.removeLast()
        undoStack.addLast(fieldValue)
        if (undoStack.size > historyLimit) undoStack.removeFirst()
        fieldValue = next
        if (next.text != activeTab?.content) editorViewModel.updateContent(next.text)
    }

    // 1-based line number of a character offset in the current text.
    fun lineOfOffset(offset: Int): Int {
        val text = fieldValue.text
        val end = offset.coerceIn(0, text.length)
        var line = 1
        for (i in 0 until end) {
            if (text[i] == '\n') line++
        }
        return line
    }

    // Saves the text in the editor field rather than the tab's stored content, and does nothing
    // when no tab is active.
    fun saveActive() {
        val tab = activeTab ?: return
        scope.launch { editorViewModel.saveFile(tab.fullPath, fieldValue.text) }
    }

    // Rebuilt on every recomposition from the three saveable toggles and passed to the tree pane
    // for filtering.
    val options = TreeSearchOptions(
        caseSensitive = treeCaseSensitive,
        regex = treeRegex,
        inPaths = treeInPaths
    )

    // Builds one tree per directory from at most 5,000 files each. Only root ids that are not
    // already in expandedDirs are added, so roots appear expanded the first time but a root the
    // user collapsed stays collapsed on refresh. A failure is shown in treeError, except for
    // cancellation when the scope ends.
    fun loadTree() {
        scope.launch {
            // Build in-memory directory roots and auto-expand them
            runCatching {
                val dirs = repository.fetchAllDirectories()
                val roots = dirs.map { directory ->
                    buildEditorTree(
                        files = repository.listFiles(directoryId = directory.id, limit = 5_000),
                        dirPath = directory.path,
                        dirName = directory.name
                    )
                }
                val rootIds = roots.map { it.id }
                val toAdd = rootIds - expandedDirs
                if (toAdd.isNotEmpty()) expandedDirs = expandedDirs + toAdd
                treeRoots = roots
                treeError = null
            }.onFailure { e ->
                if (e !is CancellationException) treeError = "Could not load files: ${e.message ?: e}"
            }
        }
    }

    // Loads the tree once when the screen first enters composition; the refresh button calls
    // loadTree again.
    LaunchedEffect(Unit) { loadTree() }

    // A tick of 0 is the initial value and is skipped; otherwise the field is replaced with the
    // tab's content only when the reloaded path is the active tab.
    LaunchedEffect(externalReloadTick) {
        val path = externalReloadPath
        if (externalReloadTick > 0L && path != null) {
            if (path == activeTab?.fullPath) {
                fieldValue = TextFieldValue(activeTab?.content ?: "")
            }
        }
    }

    // Copies the request into local scrollToLine and consumes it at once, so the same line can be
    // requested again later.
    LaunchedEffect(pendingScrollLine) {
        pendingScrollLine?.let { line ->
            scrollToLine = line
            editorViewModel.consumePendingScroll()
        }
    }

    // Shows the saved flash for 1.5 s after a save finishes, e.g. isSaving true sets wasSaving
    // true, then false triggers the flash; wasSaving is updated after the delay.
    LaunchedEffect(isSaving) {
        if (wasSaving && !isSaving) {
            showSavedFlash = true
            delay(1500)
            showSavedFlash = false
        }
        wasSaving = isSaving
    }

    // Recomputed only when the text or a find option changes; each match is used as a range whose
    // last index is inclusive, as onReplace shows with range.last + 1.
    val matches = remember(findText, fieldValue.text, findCaseSensitive, findWholeWord, findRegex) {
        findMatchRanges(fieldValue.text, findText, findCaseSensitive, findWholeWord, findRegex)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Ctrl or Meta both count, so the same shortcuts work with either modifier key.
                val cmd = e.isCtrlPressed || e.isMetaPressed
                when {
                    cmd && e.key == Key.S -> { saveActive(); true }
                    cmd && e.key == Key.F -> { showFind = !showFind; true }
                    // This branch must come before plain Ctrl+Z, because when takes the first
                    // match and Ctrl+Shift+Z would otherwise undo.
                    cmd && e.isShiftPressed && e.key == Key.Z -> { redo(); true }
                    cmd && e.key == Key.Z -> { undo(); true }
                    cmd && e.key == Key.Y -> { redo(); true }
                    else -> false
                }
            }
    ) {
        // Main area: file tree + editor + outline.
        Row(Modifier.weight(1f)) {
            // Expanding toggles the folder id in the saved set; opening a file goes through the
            // view model, which updates activeTab.
            FileTreePane(
                treeRoots = treeRoots,
                expandedDirs = expandedDirs,
                treeSearch = treeQuery,
                searchOptions = options,
                activeTabPath = activeTab?.fullPath,
                onExpandToggle = {
                    expandedDirs = if (expandedDirs.contains(it)) expandedDirs - it else expandedDirs + it
                },
                onOpenFile = { path -> scope.launch { editorViewModel.openFile(path) } },
                onSearchChange = { treeQuery = it },
                onToggleCaseSensitive = { treeCaseSensitive = !treeCaseSensitive },
                onToggleInPaths = { treeInPaths = !treeInPaths },
                onToggleRegex = { treeRegex = !treeRegex },
                onRefresh = { loadTree() },
                modifier = Modifier.width(220.dp).fillMaxHeight()
            )

            VerticalDivider(color = AiTheme.colors.border)

            Column(Modifier.weight(1f).fillMaxHeight()) {
                // The two banners are independent: the view-model error is cleared through
                // clearError, the tree error only locally.
                error?.let { message ->
                    ErrorBanner(message = message, modifier = Modifier.padding(AiSpacing.sm), onDismiss = editorViewModel::clearError)
                }
                treeError?.let { message ->
                    ErrorBanner(message = message, modifier = Modifier.padding(AiSpacing.sm), onDismiss = { treeError = null })
                }

                // The tab bar and its divider appear only while at least one tab is open.
                if (openTabs.isNotEmpty()) {
                    EditorTabBar(
                        openTabs = openTabs,
                        activeTabId = activeTab?.id,
                        onSelect = editorViewModel::selectTab,
                        onClose = editorViewModel::closeTab
                    )
                    HorizontalDivider(color = AiTheme.colors.border)
                }

                EditorToolbar(
                    tab = activeTab,
                    isSaving = isSaving,
                    showFind = showFind,
                    wordWrap = wordWrap,
                    showOutline = showOutline,
                    onSave = ::saveActive,
                    onToggleFind = { showFind = !showFind },
                    onToggleWrap = { wordWrap = !wordWrap },
                    onToggleOutline = { showOutline = !showOutline }
                )
                HorizontalDivider(color = AiTheme.colors.border)

                AnimatedVisibility(visible = showFind, enter = expandVertically(), exit = shrinkVertically()) {
                    Column {
                        FindReplaceBar(
                            findQuery = findText,
                            replaceText = replaceText,
                            matchCase = findCaseSensitive,
                            wholeWord = findWholeWord,
                            useRegex = findRegex,
                            matchCount = matches.size,
                            currentMatch = matchIndex,
                            onFindChange = { findText = it; matchIndex = 0 },
                            onReplaceChange = { replaceText = it },
                            onToggleCase = { findCaseSensitive = !findCaseSensitive },
                            onToggleWord = { findWholeWord = !findWholeWord },
                            onToggleRegex = { findRegex = !findRegex },
                            onPrev = {
                                if (matches.isNotEmpty()) {
                                    // Adding matches.size before the modulo keeps the index
                                    // non-negative, e.g. index 0 of 3 matches gives (0 - 1 + 3) %
                                    // 3 = 2.
                                    matchIndex = (matchIndex - 1 + matches.size) % matches.size
                                    scrollToLine = lineOfOffset(matches[matchIndex].first)
                                }
                            },
                            onNext = {
                                if (matches.isNotEmpty()) {
                                    // Wraps forward, e.g. index 2 of 3 matches gives 0.
                                    matchIndex = (matchIndex + 1) % matches.size
                                    scrollToLine = lineOfOffset(matches[matchIndex].first)
                                }
                            },
                            onReplace = {
                                if (matches.isNotEmpty() && matchIndex < matches.size) {
                                    // replaceRange takes an exclusive end, hence last + 1; for a
                                    // match at 4..6 replaced by "bar" the cursor lands at 4 + 3 =
                                    // 7.
                                    val range = matches[matchIndex]
                                    val next = fieldValue.text.replaceRange(range.first, range.last + 1, replaceText)
                                    // The previous value goes onto the undo stack and the cursor
                                    // lands after the inserted text.
                                    pushUndo(fieldValue)
                                    fieldValue = TextFieldValue(next, TextRange(range.first + replaceText.length)); editorViewModel.updateContent(next)
                                }
                            },
                            onReplaceAll = {
                                val text = fieldValue.text
                                val next = if (findText.isEmpty()) text else runCatching {
                                    // The pattern applies the same options as the find bar:
                                    // literal text is escaped, and whole word wraps it in \b. An
                                    // empty query or an invalid regex leaves the text unchanged,
                                    // so nothing is pushed to undo.
                                    val pattern = buildString {
                                        if (findWholeWord) append("\\b")
                                        append(if (findRegex) findText else Regex.escape(findText))
                                        if (findWholeWord) append("\\b")
                                    }
                                    // In literal mode the replacement is escaped so $ and \ are
                                    // inserted as written; in regex mode group references such as
                                    // $1 are expanded. Afterwards the cursor keeps the old
                                    // selection start, clamped to the new length.
                                    Regex(pattern, if (findCaseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE))
                                        .replace(text, if (findRegex) replaceText else Regex.escapeReplacement(replaceText))
                                }.getOrDefault(text)
                                if (next != text) pushUndo(fieldValue)
                                fieldValue = TextFieldValue(next, TextRange(fieldValue.selection.start.coerceAtMost(next.length))); editorViewModel.updateContent(next)
                            },
                            onClose = { showFind = false }
                        )
                        HorizontalDivider(color = AiTheme.colors.border)
                    }
                }

                if (activeTab != null) {
                    // The delegated property cannot be smart-cast after the null check, so it is
                    // read once into tab.
                    val tab = activeTab!!
                    Row(Modifier.weight(1f)) {
                        // Undo history is pushed only when the text changes, so cursor or
                        // selection moves alone do not fill it; the view model is told only when
                        // the text differs from the tab's content.
                        CodeEditorPane(
                            activeTab = tab,
                            fieldValue = fieldValue,
                            onFieldValueChange = { newValue: TextFieldValue ->
                                if (newValue.text != fieldValue.text) pushUndo(fieldValue)
                                fieldValue = newValue
                                if (newValue.text != activeTab?.content) {
                                    editorViewModel.updateContent(newValue.text)
                                }
                            },
                            wordWrap = wordWrap,
                            matchRanges = matches,
                            currentMatchIdx = matchIndex,
                            scrollToLine = scrollToLine,
                            onScrollConsumed = { scrollToLine = null },
                            modifier = Modifier.weight(1f).fillMaxHeight()
                        )
                        // The outline reads symbols for the active path from the repository, and a
                        // jump reuses scrollToLine the same way find navigation does.
                        if (showOutline) {
                            VerticalDivider(color = AiTheme.colors.border)
                            OutlinePanel(
                                fullPath = tab.fullPath,
                                repository = repository,
                                onJumpToLine = { scrollToLine = it },
                                modifier = Modifier.width(200.dp).fillMaxHeight()
                            )
                        }
                    }
                } else {
                    // Fills the remaining height with an empty-state hint when no tab is active.
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        EmptyStateView(
                            title = "No file open",
                            description = "Select a file from the Explorer to start editing",
                            icon = Icons.Default.Code
                        ) {
                            Text("Ctrl+S to save, Ctrl+F to find")
                        }
                    }
                }
            }
        }

        HorizontalDivider(color = AiTheme.colors.border)
        // The size is the UTF-8 byte count of the tab's stored content, not of the field text, so
        // "é" counts as 2; with no active tab it is null and isDirty is false.
        EditorStatusBar(
            fieldValue = fieldValue,
            language = activeTab?.language,
            sizeBytes = activeTab?.content?.encodeToByteArray()?.size,
            isDirty = activeTab?.isDirty == true,
            isSaving = isSaving,
            showSavedFlash = showSavedFlash
        )
    }
}

/**
 * Delegates to the palette's per-language color, so screens can color a language name without
 * reading AiPalette directly.
 */
fun languageColor(language: String): Color = AiPalette.language(language)
