package com.seldaro.ai.ui.screens

import androidx.compose.runtime.State
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.ai.workspace.WorkspaceState

/**
 * Interprets a batch of dropped [paths] and applies the plan from [planDrop]: register the
 * directories to index with the [AppViewModel], open the planned project via the
 * [WorkspaceState], and reveal the planned file. Navigates to the agent session page when a
 * project was opened.
 */
internal suspend fun handleDrop(
    paths: List<String>,
    fileSystem: FileSystem,
    directories: State<List<IndexedDirectory>>,
    appVm: AppViewModel,
    workspace: WorkspaceState,
    onNavigate: (SidebarItem) -> Unit,
) {
    // Each path's kind is checked once, before planning, so planDrop gets all entries already
    // classified.
    val droppedEntries = paths.map { path ->
        DroppedEntry(path = path, isDirectory = isDirectoryPath(fileSystem, path))
    }
    // The indexed-path snapshot is read once here; directories added in the loop below are not
    // reflected in it.
    val plan = planDrop(
        droppedEntries = droppedEntries,
        alreadyIndexedPaths = directories.value.map { it.path },
    )

    // Register the directories the plan wants indexed.
    for (path in plan.directoriesToIndex) {
        appVm.addDirectory(path)
    }

    // Without a project to open, nothing is opened or revealed and there is no navigation;
    // indexing still runs.
    val openTarget = plan.projectToOpen
    if (openTarget != null) {
        workspace.openProject(openTarget)
        // The reveal request comes after openProject, and navigation comes last.
        plan.fileToReveal?.let { workspace.requestRevealFile(it) }
        onNavigate(SidebarItem.AGENT_SESSION)
    }
}
