package com.seldaro.ai

import androidx.compose.runtime.MutableState

import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.GlobalShortcut
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.viewmodel.AgentViewModel
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.ai.workspace.WorkspaceState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Turns each global shortcut into navigation or view-model actions.
 */
internal class GlobalShortcutCollector(
    private val navigate: (SidebarItem) -> Unit,
    private val agentVm: AgentViewModel,
    private val capabilities: PlatformCapabilities,
    private val appVm: AppViewModel,
    private val shortcutScope: CoroutineScope,
    private val paletteVisible: MutableState<Boolean>,
    private val fileSystem: FileSystem,
    private val workspaceState: WorkspaceState,
) : FlowCollector<GlobalShortcut> {

    override suspend fun emit(shortcut: GlobalShortcut) {
        when (shortcut) {
            // This toggles, so the same shortcut both opens and closes the palette.
            GlobalShortcut.CommandPalette -> paletteVisible.value = !paletteVisible.value
            GlobalShortcut.GoToCode -> navigate(SidebarItem.CODE_HOME)
            GlobalShortcut.NewChat -> {
                // The conversation is reset before navigating, so the agent view opens on the new
                // one.
                agentVm.newConversation()
                navigate(SidebarItem.AGENT)
            }
            GlobalShortcut.OpenProject ->
                // Without a native directory picker, fall back to the overview's add-project flow.
                if (!capabilities.canPickLocalDirectory) {
                    navigate(SidebarItem.OVERVIEW)
                    appVm.requestAddProject()
                } else {
                    // Picking a directory suspends, so it runs in its own scope and emit returns
                    // without waiting.
                    shortcutScope.launch {
                        // A null result leaves the projects and navigation unchanged.
                        fileSystem.pickDirectory()?.let { path ->
                            appVm.addDirectory(path)
                            workspaceState.openProject(path)
                            navigate(SidebarItem.AGENT_SESSION)
                        }
                    }
                }
            // Quick open only ever shows the palette.
            GlobalShortcut.QuickOpen -> paletteVisible.value = true
            // The terminal panel lives in the workspace session.
            GlobalShortcut.ToggleTerminal -> navigate(SidebarItem.AGENT_SESSION)
            GlobalShortcut.CtrlS -> {
                val activeId = workspaceState.activeDocId.value
                if (activeId != null) {
                    val activeDoc = workspaceState.openDocs.value.find { it.id == activeId }
                    // Saving happens only when there is an active document that is dirty and
                    // has a non-empty path. Otherwise Ctrl+S does nothing.
                    if (activeDoc != null && activeDoc.isDirty && !activeDoc.filePath.isNullOrEmpty()) {
                        // Content and path are captured before the launch, so the write uses
                        // the document as it was when the key was pressed.
                        val content = activeDoc.content
                        val path = activeDoc.filePath
                        shortcutScope.launch {
                            try {
                                // Backslashes are converted only to find the parent folder.
                                val normalizedPath = path.replace("\\", "/")
                                val dirPath = normalizedPath.substringBeforeLast("/", "")
                                if (dirPath.isNotEmpty()) fileSystem.createDirectories(dirPath)
                                fileSystem.writeFile(path, content)
                                // The document is marked clean only after the write succeeds.
                                workspaceState.markClean(activeId)
                            } catch (e: Exception) {
                                com.seldaro.ai.platform.Logger.e("AppShell", "Failed to save file on Ctrl+S", e)
                            }
                        }
                    }
                }
            }
            // Folding has no handler in the editor yet.
            GlobalShortcut.Fold, GlobalShortcut.Unfold -> Unit
        }
    }
}
