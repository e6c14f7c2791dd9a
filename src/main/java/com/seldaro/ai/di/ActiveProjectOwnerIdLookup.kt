package com.seldaro.ai.di

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.workspace.WorkspaceState
import org.koin.mp.KoinPlatform

/**
 * Resolves the id of the [com.seldaro.ai.model.IndexedDirectory] that owns
 * [WorkspaceState.activeProjectPath]. Null when no workspace is open or the path doesn't map to
 * a known directory.
 */
internal class ActiveProjectOwnerIdLookup : suspend () -> Long? {
    override suspend fun invoke(): Long? {
        // Dependencies come from the global Koin root scope on every call, so the current project
        // path is always used.
        val koin = KoinPlatform.getKoin()
        val workspaceState = koin.scopeRegistry.rootScope.get<WorkspaceState>()
        // With no open project this returns null before any directory fetch.
        val projectPath = workspaceState.activeProjectPath.value ?: return null
        val dbRepo = koin.scopeRegistry.rootScope.get<AppDataRepository>()
        val allDirs = dbRepo.fetchAllDirectories()
        return WorkspaceState.ownerRoot(
            activePath = projectPath,
            candidates = allDirs,
            pathOf = { it.path },
        )?.id
    }
}
