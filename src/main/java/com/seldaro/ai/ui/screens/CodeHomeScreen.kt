package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.llama.LlamaEngine
import com.seldaro.ai.mcp.McpSessionRegistry
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.FileEntry
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.platform.ServerHealthRegistry
import com.seldaro.ai.platform.ServerState
import com.seldaro.ai.platform.externalFileDropTarget
import com.seldaro.ai.engine.ModelDownloadController
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.theme.AiGradients
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.ai.workspace.WorkspaceState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.koin.mp.KoinPlatformTools

/**
 * Code home. Open a project by dropping a folder or files (where
 * [PlatformCapabilities.hasExternalFileDrop] allows it) or with **Open folder…**,
 * start a chat, or connect an MCP coding agent.
 *
 * Opening a project goes through [WorkspaceState], so the agent session works on
 * the same project that was opened here.
 */
@Composable
fun CodeHomeScreen(
    fileSystem: FileSystem,
    onNavigate: (SidebarItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val appVm = koinViewModel<AppViewModel>()
    val capabilities: PlatformCapabilities = koinInject()
    val workspace: WorkspaceState = koinInject()

    val projects by appVm.directories.collectAsState()
    val scope = rememberCoroutineScope()

    // First-run honesty: is there anything to chat with? Local model installed /
    // an Ollama endpoint configured, or a provider API key stored.
    val storage = remember {
        runCatching { KoinPlatformTools.defaultContext().get().get<CredentialStorage>() }.getOrNull()
    }
    val controller = remember {
        runCatching { KoinPlatformTools.defaultContext().get().get<ModelDownloadController>() }.getOrNull()
    }
    val installed = controller?.installed?.collectAsState()?.value ?: emptySet()
    val signals = remember(installed) {
        StoredModelSignals(
            storage != null && storage.hasAnyProviderKey(),
            storage != null && storage.hasConfiguredOllama(),
        )
    }
    val hasLocalRuntime = installed.isNotEmpty() || signals.hasOllamaUrl

    /**
     * Folder-open path: indexes the picked folder, opens it as the project in
     * [WorkspaceState], then routes into the agent session.
     */
    fun openFolderPicker() {
        scope.launch {
            val path = fileSystem.pickDirectory() ?: return@launch
            appVm.addDirectory(path)
            workspace.openProject(path)
            onNavigate(SidebarItem.AGENT_SESSION)
        }
    }

    // Desktop-native drop. The drop target delivers only paths, so each dropped
    // entry is checked to tell a folder from a file before planning the drop.
    val onDrop: (List<String>) -> Unit = { paths ->
        scope.launch {
            val entries = paths.map { DroppedEntry(path = it, isDirectory = isDirectoryPath(fileSystem, it)) }
            val plan = planDrop(entries, projects.map { it.path })
            plan.directoriesToIndex.forEach { appVm.addDirectory(it) }
            plan.projectToOpen?.let { workspace.openProject(it) }
            plan.fileToReveal?.let { workspace.requestRevealFile(it) }
            onNavigate(SidebarItem.AGENT_SESSION)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(AiSpacing.xl),
    ) {
        PageHeader(
            title = "Code",
            subtitle = codeHomeSubtitle(
                hasLocalRuntime = hasLocalRuntime,
                hasProviderKey = signals.hasProviderKey,
            ),
            actions = { LocalModelBadge() },
        )

        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            // First-run honesty: no local runtime is a choice, not a dead end.
            FirstRunLocalModelBanner(
                onOpenModelLibrary = { onNavigate(SidebarItem.MODELS) },
            )
            DropZone(
                canPick = capabilities.canPickLocalDirectory,
                canDrop = capabilities.hasExternalFileDrop,
                onClick = ::openFolderPicker,
                onDrop = onDrop,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                if (capabilities.canPickLocalDirectory) {
                    SecondaryButton(
                        "Open folder…",
                        ::openFolderPicker,
                        icon = Icons.Default.FolderOpen,
                    )
                }
                PrimaryButton(
                    "New chat",
                    { onNavigate(SidebarItem.AGENT) },
                    icon = Icons.AutoMirrored.Filled.Chat,
                )
            }
            McpFirstConnectCard(
                capabilities = capabilities,
                onOpenSetupGuide = { onNavigate(SidebarItem.ONBOARDING) },
            )
        }

        Spacer(Modifier.height(AiSpacing.xl))
        SectionLabel("Recent projects") {
            if (projects.isNotEmpty()) {
                GhostButton("All projects", { onNavigate(SidebarItem.OVERVIEW) })
            }
        }
        Spacer(Modifier.height(AiSpacing.sm))
        if (projects.isEmpty()) {
            EmptyProjectsHint()
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                projects.forEach { dir ->
                    ProjectRow(
                        name = dir.name,
                        path = dir.path,
                        fileCount = dir.fileCount,
                        indexed = dir.lastIndexed != null,
                        // Reopen an indexed project in the agent session.
                        onClick = {
                            workspace.openProject(dir.path)
                            onNavigate(SidebarItem.AGENT_SESSION)
                        },
                    )
                }
            }
        }
    }
}

// ── Pure helpers ─────────────────────────────────────────────────────────────

/**
 * The Code-home subtitle, tiered so it never promises what the user can't yet do:
 *  - a local runtime but no provider key → the local-models framing;
 *  - neither → open a project and drop files; chatting needs a local model or an API key;
 *  - otherwise → the general framing.
 */
internal fun codeHomeSubtitle(hasLocalRuntime: Boolean, hasProviderKey: Boolean): String =
    when {
        hasLocalRuntime && !hasProviderKey ->
            "Open a project, drop in files for context, or start a chat — " +
                "all on local models."
        !hasLocalRuntime && !hasProviderKey ->
            "Open a project and drop in files for context. To chat, install a " +
                "local model or add an API key."
        else ->
            "Open a project, drop in files for context, or start a chat. " +
                "Your code is indexed locally."
    }

/**
 * The parent directory of [path]: everything before the last `/` or `\`, or
 * `null` when there is no separator. A parent that would be empty or a bare
 * drive (`C:`) keeps the separator so it stays a real root path.
 */
internal fun parentPathOf(path: String): String? {
    val trimmed = path.trim().trimEnd()
    val cut = maxOf(trimmed.lastIndexOf('/'), trimmed.lastIndexOf('\\'))
    if (cut < 0) return null
    val parent = trimmed.take(cut)
    return if (parent.isEmpty() || parent.endsWith(':')) trimmed.take(cut + 1) else parent
}

/**
 * Pure dispatch for a desktop drop. From the `(path, isDirectory)` [entries] and
 * the already-indexed [indexedRoots], it collects the folders to index (the dropped
 * folders, or the parents of dropped files when no folder was dropped) that no
 * indexed root already owns, the project root to open (the owning indexed root of
 * the first candidate, else the candidate itself), and the first dropped file.
 */
internal fun planDrop(
    entries: List<DroppedEntry>,
    indexedRoots: List<String>,
): DropPlan {
    val directories = entries.filter { it.isDirectory }.map { it.path.trim() }
    val files = entries.filter { !it.isDirectory }.map { it.path.trim() }
    // A folder intent is an explicit drop or, absent any, the parent of a dropped
    // file — so a single dropped folder yields exactly one index target.
    val candidates = (
        directories + if (directories.isEmpty()) files.mapNotNull(::parentPathOf) else emptyList()
        ).filter { it.isNotEmpty() }.distinct()
    val orphans = candidates.filter { WorkspaceState.ownerRoot(it, indexedRoots) { root -> root } == null }
    val firstRoot = candidates.firstOrNull()?.let { WorkspaceState.ownerRoot(it, indexedRoots) { root -> root } ?: it }
    return DropPlan(directoriesToIndex = orphans, projectToOpen = firstRoot, fileToReveal = files.firstOrNull())
}

/**
 * Best-effort: is [path] a directory? Lists its parent and looks for the entry
 * whose path equals [path], falling back to a name match. Defaults to `true` when
 * the path has no parent, the parent can't be listed, or no entry matches.
 */
private suspend fun isDirectoryPath(fileSystem: FileSystem, path: String): Boolean {
    val parent = parentPathOf(path) ?: return true
    val target = path.trim().trimEnd()
    val name = target.takeLastWhile { it != '/' && it != '\\' }
    val entry: List<FileEntry> = try {
        fileSystem.listDirectory(parent)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        emptyList()
    }
    return entry
        .firstOrNull { it.path == target }
        ?.isDirectory
        ?: entry.firstOrNull { it.name == name }?.isDirectory
        ?: true
}

/**
 * Nudge to connect a coding agent over MCP. Shown only when the platform has an
 * MCP server, that server is running, and no client session is connected.
 */
@Composable
private fun McpFirstConnectCard(
    capabilities: PlatformCapabilities,
    onOpenSetupGuide: () -> Unit,
) {
    if (!capabilities.hasMcpServer) return
    val healthRegistry = remember {
        runCatching { KoinPlatformTools.defaultContext().get().get<ServerHealthRegistry>() }.getOrNull()
    } ?: return
    val health by healthRegistry.snapshot.collectAsState()
    if (health.mcpServer != ServerState.Running) return
    val registry = remember {
        runCatching { KoinPlatformTools.defaultContext().get().get<McpSessionRegistry>() }.getOrNull()
    } ?: return
    val sessions by registry.sessions.collectAsState()
    // A connected client hides the nudge.
    if (sessions.isNotEmpty()) return

    val colors = AiTheme.colors
    PanelCard(
        title = "Connect your coding agent",
        modifier = Modifier.fillMaxWidth(),
        titleTrailing = { StatusPill("Server running", AiStatus.Success) },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            Text(
                "Claude Code, Cursor, Windsurf, Continue and Cline can search and read this " +
                    "index over MCP on localhost:19281. The setup guide writes the config for " +
                    "the client you pick — no hand-copying required.",
                color = colors.textSecondary,
                style = AiTheme.type.caption,
            )
            SecondaryButton(
                text = "Open setup guide",
                onClick = onOpenSetupGuide,
                icon = Icons.Default.Hub,
            )
        }
    }
}

@Composable
private fun LocalModelBadge() {
    val engine: LlamaEngine = koinInject()
    val (text, status) = if (!engine.isSupported) {
        "Local inference unavailable here" to AiStatus.Neutral
    } else {
        "100% private · local-first" to AiStatus.Success
    }
    StatusPill(text, status, icon = Icons.Default.Memory)
}

@Composable
private fun DropZone(
    canPick: Boolean,
    canDrop: Boolean,
    onClick: () -> Unit,
    onDrop: (List<String>) -> Unit,
) {
    val colors = AiTheme.colors
    val shape = RoundedCornerShape(AiRadius.md)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(132.dp)
            .clip(shape)
            .background(AiGradients.brandWash(alpha = 0.05f), shape)
            .border(AiRadius.hairline, colors.border, shape)
            .externalFileDropTarget(enabled = canDrop, onDrop = onDrop)
            .then(if (canPick) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(AiSpacing.lg),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            Icon(Icons.Default.FolderOpen, contentDescription = null, tint = colors.accent, modifier = Modifier.size(28.dp))
            Text(
                // Copy is tiered to what the platform supports: drop, pick, or neither.
                if (canDrop) "Drop a folder or files here"
                else if (canPick) "Tap to open a folder"
                else "Add a project from the Projects screen",
                color = colors.textPrimary,
                style = AiTheme.type.bodyStrong,
            )
            Text(
                if (canDrop) "folders open as the project · a file opens its project and the file"
                else if (canPick) "pick a folder to index · drag-and-drop is desktop-only"
                else "(no folder picker on this platform — enter a path under Projects)",
                color = colors.textSecondary,
                style = AiTheme.type.caption,
            )
        }
    }
}

@Composable
internal fun ProjectRow(
    name: String,
    path: String,
    fileCount: Int,
    indexed: Boolean,
    onClick: () -> Unit,
) {
    val colors = AiTheme.colors
    val shape = RoundedCornerShape(AiRadius.md)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.panel, shape)
            .border(AiRadius.hairline, colors.border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Code, contentDescription = null, tint = colors.textSecondary, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(AiSpacing.md))
        Column(modifier = Modifier.weight(1f)) {
            Text(name, color = colors.textPrimary, style = AiTheme.type.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(path, color = colors.textTertiary, style = AiTheme.type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(AiSpacing.sm))
        Text("$fileCount files", color = colors.textSecondary, style = AiTheme.type.caption)
        Spacer(Modifier.width(AiSpacing.sm))
        StatusPill(if (indexed) "indexed" else "queued", if (indexed) AiStatus.Success else AiStatus.Neutral)
    }
}

@Composable
private fun EmptyProjectsHint() {
    val colors = AiTheme.colors
    val shape = RoundedCornerShape(AiRadius.md)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.panelAlt, shape)
            .border(AiRadius.hairline, colors.borderSubtle, shape)
            .padding(AiSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Add, contentDescription = null, tint = colors.textTertiary, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(AiSpacing.md))
        Text(
            "No projects yet — drop a folder above or tap “Open folder…” to index your first codebase.",
            color = colors.textSecondary,
            style = AiTheme.type.body,
        )
    }
}
