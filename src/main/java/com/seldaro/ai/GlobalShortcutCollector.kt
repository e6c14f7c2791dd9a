/*
 * Turns each global shortcut from a collected flow into an action on the navigation callback, the
 * agent and app view models, the workspace, or the shared palette flag. emit handles one shortcut
 * per call in the collecting coroutine. Most branches finish at once. Only the directory-picker
 * branch is launched on shortcutScope, so collection is not held up while the picker is open.
 */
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
            // Flips the flag, so the same shortcut closes a palette it opened.
            GlobalShortcut.CommandPalette -> paletteVisible.value = !paletteVisible.value
            GlobalShortcut.GoToCode -> navigate(SidebarItem.CODE_HOME)
            GlobalShortcut.NewChat -> {
                // The conversation is reset before navigating, so the agent screen opens on the
                // new conversation.
                agentVm.newConversation()
                navigate(SidebarItem.AGENT)
            }
            GlobalShortcut.OpenProject ->
                // Without a native directory picker, fall back to the overview's add-project flow.
                if (!capabilities.canPickLocalDirectory) {
                    navigate(SidebarItem.OVERVIEW)
                    appVm.requestAddProject()
                } else {
                    // A null result from the picker, such as a cancelled dialog, skips
                    // registering, opening and navigating.
                    shortcutScope.launch {
                        fileSystem.pickDirectory()?.let { path ->
                            appVm.addDirectory(path)
                            // The directory is added to the app before the workspace opens it, and
                            // navigation comes last so the session screen shows the opened
                            // project.
                            workspaceState.openProject(path)
                            navigate(SidebarItem.AGENT_SESSION)
                        }
                    }
                }
            // Quick open only ever shows the palette.
            GlobalShortcut.QuickOpen -> paletteVisible.value = true
            // The terminal panel lives in the workspace session.
            GlobalShortcut.ToggleTerminal -> navigate(SidebarItem.AGENT_SESSION)
            // Saving and folding are the editor's own key handling (EditorViewModel.saveFile).
            GlobalShortcut.CtrlS, GlobalShortcut.Fold, GlobalShortcut.Unfold -> Unit
        }
    }
}
