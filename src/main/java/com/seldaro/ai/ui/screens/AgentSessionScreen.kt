/*
 * Lays out an agent workspace with three panes: a file tree built from the repository's
 * directories, an editor for the open file and its pending edit, and a side panel that switches
 * between chat and a web preview. The open file, proposed edits, inline-edit requests and errors
 * live in AgentSessionViewModel and are collected here as state. Tree roots, expansion, search and
 * the UI toggles are local remembered state, bundled into a WorkspaceTreeState for the tree pane.
 * Each pane is a composable lambda taking a Modifier, so BoxWithConstraints can show one pane at a
 * time behind a bottom navigation bar, or place all three side by side, depending on compact
 * detection and window width.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.ui.components.EmptyState
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.InlineDiffOverlay
import com.seldaro.ai.ui.components.ProposedEditsRail
import com.seldaro.ai.ui.components.rememberIsCompact
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.navigation.AiRoute
import com.seldaro.ai.ui.screens.editor.FileTreePane
import com.seldaro.ai.ui.screens.editor.TreeNode
import com.seldaro.ai.ui.screens.editor.TreeSearchOptions
import com.seldaro.ai.ui.screens.editor.buildEditorTree
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AgentSessionViewModel
import com.seldaro.ai.viewmodel.AgentViewModel
import com.seldaro.ai.workspace.WorkspaceState
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * The agent session: the project's files, the open file with the agent's proposed edits shown
 * inline for review (or an inline "describe a change" edit), the proposed-edits rail, an optional
 * terminal, and the agent chat beside them.
 */
@Composable
fun AgentSessionScreen(
    repository: AppDataRepository,
    fs: FileSystem,
    onNavigate: (AiRoute) -> Unit,
) {
    // Both view models come from Koin. The agent view model is used here only for its selected
    // model, which is sent with inline-edit requests.
    val vm: AgentSessionViewModel = koinViewModel()
    val agent: AgentViewModel = koinViewModel()
    // The current provider from this registry is read when an inline edit is requested. The
    // workspace supplies the terminal's working directory.
    val providers: AIProviderRegistry = koinInject()
    val workspace: WorkspaceState = koinInject()
    val scope = rememberCoroutineScope()
    // Every collected flow below recomposes the screen when it emits, which re-derives
    // pendingForOpen, the pending-path set and the badge count.
    val edits by vm.edits.collectAsState()
    val openPath by vm.openFilePath.collectAsState()
    val openContent by vm.openFileContent.collectAsState()
    val inlineBusy by vm.inlineBusy.collectAsState()
    val error by vm.error.collectAsState()
    val selectedModel by agent.selectedModel.collectAsState()
    val projectPath by workspace.activeProjectPath.collectAsState()

    // Tree state is local to this composition, so it is rebuilt from the repository by loadTree
    // rather than kept in the view model.
    var treeRoots by remember { mutableStateOf<List<TreeNode>>(emptyList()) }
    var expandedDirs by remember { mutableStateOf<Set<String>>(emptySet()) }
    var treeSearch by remember { mutableStateOf("") }
    var searchOptions by remember { mutableStateOf(TreeSearchOptions()) }
    // Null hides the inline instruction field. Any non-null value, including an empty string,
    // shows it with that text.
    var instruction by remember { mutableStateOf<String?>(null) }
    var showTerminal by remember { mutableStateOf(false) }
    var treeError by remember { mutableStateOf<String?>(null) }

    // Builds one tree root per directory, each from at most 5,000 files listed for that directory.
    // treeRoots is assigned only after every directory has loaded. If any call throws, the
    // previous roots stay and treeError gets the message, or the exception's class name when there
    // is none.
    fun loadTree() {
        scope.launch {
            runCatching {
                treeRoots = repository.fetchAllDirectories().map { dir ->
                    buildEditorTree(repository.listFiles(directoryId = dir.id, limit = 5_000), dir.path, dir.name)
                }
                // Adds every root id to the existing expansion set, so a refresh re-expands
                // top-level directories the user had collapsed. It keeps deeper expansions as they
                // were.
                expandedDirs = expandedDirs + treeRoots.map { it.id }
                treeError = null
            }.onFailure { treeError = "Could not load the project files: ${it.message ?: it::class.simpleName}" }
        }
    }
    // Unit key: the tree loads once when the screen enters composition. Later loads come only from
    // the refresh callback.
    LaunchedEffect(Unit) { loadTree() }

    // Picks the first edit for the open file that is still Pending. Once that edit is applied or
    // rejected, the editor falls back to plain file content, or to the next pending edit for the
    // same file.
    val pendingForOpen: PendingEdit? = edits.firstOrNull { it.filePath == openPath && it.status == PendingEdit.Status.Pending }
    // The pane choice matters only in the Compact layout. Split and Wide show every pane at once.
    var pane by remember { mutableStateOf(SessionPane.EDITOR) }
    var sidePanel by remember { mutableStateOf(WorkspaceSidePanel.Chat) }
    // Opening a file from the tree or the rail also switches the compact view to the editor, so
    // the chosen file becomes visible.
    val openFile: (String) -> Unit = { vm.openFile(it); pane = SessionPane.EDITOR }
    // Rebuilt on each recomposition from the current values. Its toggles replace searchOptions
    // with a copy that flips one flag.
    val tree = WorkspaceTreeState(
        roots = treeRoots,
        expandedDirs = expandedDirs,
        search = treeSearch,
        searchOptions = searchOptions,
        onExpandToggle = { id -> expandedDirs = if (id in expandedDirs) expandedDirs - id else expandedDirs + id },
        onSearchChange = { treeSearch = it },
        onToggleCaseSensitive = { searchOptions = searchOptions.copy(caseSensitive = !searchOptions.caseSensitive) },
        onToggleRegex = { searchOptions = searchOptions.copy(regex = !searchOptions.regex) },
        onToggleInPaths = { searchOptions = searchOptions.copy(inPaths = !searchOptions.inPaths) },
        onRefresh = ::loadTree,
    )
    // Passes the paths that have pending edits, so the tree can mark those files.
    val treePane: @Composable (Modifier) -> Unit = { modifier ->
        WorkspaceTreePane(tree, openPath, openFile, edits.filter { it.status == PendingEdit.Status.Pending }.map { it.filePath }.toSet(), modifier)
    }

    val editorPane: @Composable (Modifier) -> Unit = { modifier ->
        Column(modifier) {
            // The view-model error and the tree error are separate banners, and each is dismissed
            // on its own.
            error?.let { ErrorBanner(message = it, onDismiss = vm::clearError) }
            treeError?.let { ErrorBanner(message = it, onDismiss = { treeError = null }) }
            Row(Modifier.fillMaxWidth().padding(AiSpacing.sm), horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                Text(openPath ?: "No file open", style = AiTheme.type.code, color = AiTheme.colors.textSecondary, modifier = Modifier.weight(1f))
                // Offered only while a file is open and no instruction is being typed. Setting the
                // instruction to an empty string opens the field.
                if (openPath != null && instruction == null) SecondaryButton(text = "Edit with AI", onClick = { instruction = "" })
                GhostButton(text = if (showTerminal) "Hide terminal" else "Terminal", onClick = { showTerminal = !showTerminal })
            }
            instruction?.let { text ->
                Column(Modifier.padding(horizontal = AiSpacing.sm), verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                    OutlinedTextField(
                        text,
                        { instruction = it },
                        placeholder = AgentSessionScreenLambdas.instructionPlaceholder,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                        // Requires non-blank text and no inline edit in progress. If no provider
                        // is currently set, nothing is requested, but the field still closes.
                        Button(
                            onClick = {
                                providers.currentProvider.value?.let { vm.requestInlineEdit(it, selectedModel, text) }
                                instruction = null
                            },
                            enabled = !inlineBusy && text.isNotBlank(),
                            content = AgentSessionScreenLambdas.generateDiffButtonContent,
                        )
                        TextButton(onClick = { instruction = null }, content = AgentSessionScreenLambdas.cancelInstructionButtonContent)
                    }
                }
            }
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            Column(Modifier.weight(1f).fillMaxWidth()) {
                when {
                    // A pending edit takes priority over plain content. Hunks can be applied one
                    // at a time, while reject discards the whole edit by id.
                    pendingForOpen != null -> InlineDiffOverlay(
                        originalContent = pendingForOpen.originalContent,
                        newContent = pendingForOpen.newContent,
                        onApplyHunk = { vm.applyHunk(pendingForOpen.id, it) },
                        onRejectEdit = { vm.reject(pendingForOpen.id) },
                        modifier = Modifier.fillMaxSize(),
                    )
                    // Plain file content scrolls both vertically and horizontally, so long lines
                    // are not wrapped.
                    openContent != null -> Text(
                        openContent.orEmpty(),
                        style = AiTheme.type.code,
                        color = AiTheme.colors.textPrimary,
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                            .horizontalScroll(rememberScrollState()).padding(AiSpacing.sm),
                    )
                    else -> EmptyState(title = "No file open", description = "Pick a file in the tree, or let the agent propose edits.")
                }
            }
            // The rail receives every edit, whatever its status, and the open path, so it can show
            // all proposals and highlight the active file.
            ProposedEditsRail(
                edits = edits,
                activeFilePath = openPath,
                onApply = { vm.apply(it) },
                onReject = { vm.reject(it) },
                onApplyAll = { vm.applyAll() },
                onRejectAll = { vm.rejectAll() },
                onOpenFile = openFile,
                modifier = Modifier.fillMaxWidth(),
            )
            // The terminal gets a fixed height of 220dp and runs in the active project path, which
            // is re-read whenever that path changes.
            if (showTerminal) {
                WorkspaceTerminalPanel(workdir = projectPath, modifier = Modifier.fillMaxWidth().height(220.dp))
            }
        }
    }

    // The side panel switches between the agent chat and the web preview.
    val sidePane: @Composable (Modifier) -> Unit = { modifier ->
        Column(modifier) {
            // The selected tab index is the enum ordinal. This works because the tabs are emitted
            // in the same order as the entries.
            PrimaryTabRow(selectedTabIndex = sidePanel.ordinal) {
                WorkspaceSidePanel.entries.forEach { panel ->
                    Tab(selected = sidePanel == panel, onClick = { sidePanel = panel }, text = { Text(panel.label) })
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (sidePanel) {
                    // The agent chat is its own screen, embedded here with the same navigation
                    // callback.
                    WorkspaceSidePanel.Chat -> AgentChatScreen(onNavigate = onNavigate)
                    WorkspaceSidePanel.Preview -> WebPreviewScreen(Modifier.fillMaxSize())
                }
            }
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val layout = when {
            // Compact detection is checked before width, so a compact result wins regardless of
            // maxWidth. Otherwise a width under 840dp gives Split, and 840dp or more gives Wide.
            rememberIsCompact() -> WorkspaceLayout.Compact
            maxWidth < WideWorkspaceBreakpoint -> WorkspaceLayout.Split
            else -> WorkspaceLayout.Wide
        }
        when (layout) {
            // One pane at a time, with a switch between the tree, the editor and the chat.
            WorkspaceLayout.Compact -> Column(Modifier.fillMaxSize()) {
                // The weight lets the chosen pane fill the space above the navigation bar while
                // the bar keeps its own height.
                val paneModifier = Modifier.weight(1f).fillMaxWidth()
                when (pane) {
                    SessionPane.TREE -> treePane(paneModifier)
                    SessionPane.EDITOR -> editorPane(paneModifier)
                    SessionPane.CHAT -> sidePane(paneModifier)
                }
                // Counts pending edits across all files. The editor tab shows this count as a
                // badge only when it is above zero.
                val pendingCount = edits.count { it.status == PendingEdit.Status.Pending }
                NavigationBar {
                    NavigationBarItem(pane == SessionPane.TREE, { pane = SessionPane.TREE }, icon = AgentSessionScreenLambdas.filesTabIcon, label = AgentSessionScreenLambdas.filesTabLabel)
                    NavigationBarItem(
                        pane == SessionPane.EDITOR,
                        { pane = SessionPane.EDITOR },
                        icon = { BadgedBox(badge = { if (pendingCount > 0) Badge { Text("$pendingCount") } }, content = AgentSessionScreenLambdas.editorTabIcon) },
                        label = AgentSessionScreenLambdas.editorTabLabel,
                    )
                    NavigationBarItem(pane == SessionPane.CHAT, { pane = SessionPane.CHAT }, icon = AgentSessionScreenLambdas.chatTabIcon, label = AgentSessionScreenLambdas.chatTabLabel)
                }
            }
            // Split shares the width between the editor and the side panel; Wide gives the side panel a fixed width.
            WorkspaceLayout.Split, WorkspaceLayout.Wide -> Row(Modifier.fillMaxSize()) {
                // The tree is 220dp wide in Wide and 180dp in Split.
                treePane(Modifier.width(if (layout == WorkspaceLayout.Wide) 220.dp else 180.dp).fillMaxHeight())
                VerticalDivider(color = AiTheme.colors.border)
                editorPane(Modifier.weight(1f).fillMaxHeight())
                VerticalDivider(color = AiTheme.colors.border)
                // In Wide the side panel is fixed at 420dp and the editor takes the rest. In Split
                // the editor and side panel each take weight 1, so they share the remaining width
                // equally.
                sidePane(if (layout == WorkspaceLayout.Wide) Modifier.width(420.dp).fillMaxHeight() else Modifier.weight(1f).fillMaxHeight())
            }
        }
    }
}

/** At this width and wider (an expanded window) the side panel keeps a fixed width beside the tree and the editor. */
private val WideWorkspaceBreakpoint = 840.dp

/**
 * Spreads the WorkspaceTreeState bundle into FileTreePane's individual parameters. The open file's
 * path is passed as the active tab path.
 */
@Composable
private fun WorkspaceTreePane(
    tree: WorkspaceTreeState,
    activePath: String?,
    onOpenFile: (String) -> Unit,
    pathsWithPending: Set<String>,
    modifier: Modifier,
) = FileTreePane(
    treeRoots = tree.roots,
    expandedDirs = tree.expandedDirs,
    treeSearch = tree.search,
    searchOptions = tree.searchOptions,
    activeTabPath = activePath,
    onExpandToggle = tree.onExpandToggle,
    onOpenFile = onOpenFile,
    onSearchChange = tree.onSearchChange,
    onToggleCaseSensitive = tree.onToggleCaseSensitive,
    onToggleRegex = tree.onToggleRegex,
    onToggleInPaths = tree.onToggleInPaths,
    onRefresh = tree.onRefresh,
    modifier = modifier,
    pathsWithPending = pathsWithPending,
)

/**
 * Any exhaustive when over this enum must be updated when a layout is added.
 */
private enum class WorkspaceLayout { Compact, Split, Wide }

/**
 * Private to this file; names the tree, editor and chat panes.
 */
private enum class SessionPane {
    /**
     * Shown from the Files tab of the compact navigation bar.
     */
    TREE,
    EDITOR,
    CHAT,
}

/**
 * label holds the display text, which matches each constant's name here.
 */
private enum class WorkspaceSidePanel(
    val label: String,
) {
    /**
     * Chat is first, so it has ordinal 0, which is also the tab index of the default side panel.
     */
    Chat("Chat"),
    Preview("Preview"),
}

/**
 * Aggregate of the file-tree state and its callbacks.
 */
private class WorkspaceTreeState(
    val roots: List<TreeNode>,
    val expandedDirs: Set<String>,
    val search: String,
    val searchOptions: TreeSearchOptions,
    val onExpandToggle: (String) -> Unit,
    val onSearchChange: (String) -> Unit,
    val onToggleCaseSensitive: () -> Unit,
    val onToggleRegex: () -> Unit,
    val onToggleInPaths: () -> Unit,
    val onRefresh: () -> Unit,
)
