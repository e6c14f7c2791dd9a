package com.seldaro.ai.viewmodel

import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.workspace.WorkspaceState

/**
 * Result is nullable; ownership is judged against each root's path field.
 */
internal val activeDirectoryLambda: (List<IndexedDirectory>, String) -> IndexedDirectory? =
    { roots, activePath ->
        // Picks the indexed root that owns the active path.
        WorkspaceState.ownerRoot(activePath, roots) { it.path }
    }
