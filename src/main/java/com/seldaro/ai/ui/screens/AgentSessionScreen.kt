package com.seldaro.ai.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.ProposedEditsRail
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
    val vm: AgentSessionViewModel = koinViewModel()
    val agent: AgentViewModel = koinViewModel()
    val providers: AIProviderRegistry = koinInject()
    val workspace: WorkspaceState = koinInject()
    val scope = rememberCoroutineScope()
    val edits by vm.edits.collectAsState()
    val openPath by vm.openFilePath.collectAsState()
    val openContent by vm.openFileContent.collectAsState()
    val inlineBusy by vm.inlineBusy.collectAsState()
    val error by vm.error.collectAsState()
    val selectedModel by agent.selectedModel.collectAsState()
    val projectPath by workspace.activeProjectPath.collectAsState()

    var treeRoots by remember { mutableStateOf<List<TreeNode>>(emptyList()) }
    var expandedDirs by remember { mutableStateOf<Set<String>>(emptySet()) }
    var treeSearch by remember { mutableStateOf("") }
    var searchOptions by remember { mutableStateOf(TreeSearchOptions()) }
    var instruction by remember { mutableStateOf<String?>(null) }
    var showTerminal by remember { mutableStateOf(false) }

    fun loadTree() {
        scope.launch {
            runCatching {
                treeRoots = repository.fetchAllDirectories().map { dir ->
                    buildEditorTree(repository.listFiles(directoryId = dir.id, limit = 5_000), dir.path, dir.name)
                }
                expandedDirs = expandedDirs + treeRoots.map { it.id }
            }
        }
    }
    LaunchedEffect(Unit) { loadTree() }

    val pendingForOpen: PendingEdit? = edits.firstOrNull { it.filePath == openPath && it.status == PendingEdit.Status.Pending }

    Row(Modifier.fillMaxSize()) {
        FileTreePane(
            treeRoots = treeRoots,
            expandedDirs = expandedDirs,
            treeSearch = treeSearch,
            searchOptions = searchOptions,
            activeTabPath = openPath,
            onExpandToggle = { id -> expandedDirs = if (id in expandedDirs) expandedDirs - id else expandedDirs + id },
            onOpenFile = vm::openFile,
            onSearchChange = { treeSearch = it },
            onToggleCaseSensitive = { searchOptions = searchOptions.copy(caseSensitive = !searchOptions.caseSensitive) },
            onToggleRegex = { searchOptions = searchOptions.copy(regex = !searchOptions.regex) },
            onToggleInPaths = { searchOptions = searchOptions.copy(inPaths = !searchOptions.inPaths) },
            onRefresh = ::loadTree,
            modifier = Modifier.width(220.dp).fillMaxHeight(),
            pathsWithPending = edits.filter { it.status == PendingEdit.Status.Pending }.map { it.filePath }.toSet(),
        )
        VerticalDivider(color = AiTheme.colors.border)

        Column(Modifier.weight(1f).fillMaxHeight()) {
            error?.let { ErrorBanner(message = it, onDismiss = vm::clearError) }
            Row(Modifier.fillMaxWidth().padding(AiSpacing.sm), horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                Text(openPath ?: "No file open", style = AiTheme.type.code, color = AiTheme.colors.textSecondary, modifier = Modifier.weight(1f))
                if (openPath != null && instruction == null) SecondaryButton(text = "Edit with AI", onClick = { instruction = "" })
                GhostButton(text = if (showTerminal) "Hide terminal" else "Terminal", onClick = { showTerminal = !showTerminal })
            }
            instruction?.let { text ->
                Column(Modifier.padding(horizontal = AiSpacing.sm), verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                    OutlinedTextField(
                        text,
                        { instruction = it },
                        placeholder = { Text("e.g. add KDoc to every public function") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                        PrimaryButton(
                            text = "Generate diff",
                            loading = inlineBusy,
                            enabled = !inlineBusy && text.isNotBlank(),
                            onClick = {
                                providers.currentProvider.value?.let { vm.requestInlineEdit(it, selectedModel, text) }
                                instruction = null
                            },
                        )
                        GhostButton(text = "Cancel", onClick = { instruction = null })
                    }
                }
            }
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            Column(Modifier.weight(1f).fillMaxWidth()) {
                when {
                    pendingForOpen != null -> InlineDiffOverlay(
                        originalContent = pendingForOpen.originalContent,
                        newContent = pendingForOpen.newContent,
                        onApplyHunk = { vm.applyHunk(pendingForOpen.id, it) },
                        onRejectEdit = { vm.reject(pendingForOpen.id) },
                        modifier = Modifier.fillMaxSize(),
                    )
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
            ProposedEditsRail(
                edits = edits,
                activeFilePath = openPath,
                onApply = { vm.apply(it) },
                onReject = { vm.reject(it) },
                onApplyAll = { vm.applyAll() },
                onRejectAll = { vm.rejectAll() },
                onOpenFile = vm::openFile,
                modifier = Modifier.fillMaxWidth(),
            )
            if (showTerminal) {
                WorkspaceTerminalPanel(workdir = projectPath, modifier = Modifier.fillMaxWidth().height(220.dp))
            }
        }
        VerticalDivider(color = AiTheme.colors.border)

        Column(Modifier.width(420.dp).fillMaxHeight()) {
            AgentChatScreen(onNavigate = onNavigate)
        }
    }
}
