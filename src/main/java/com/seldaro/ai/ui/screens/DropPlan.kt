package com.seldaro.ai.ui.screens

/**
 * What a dropped folder or file should do.
 *
 *  - [directoriesToIndex] — folders to register with the indexer.
 *  - [projectToOpen] — the folder to open as the project workspace, else null.
 *  - [fileToReveal] — the dropped file to open for editing, else null.
 */
data class DropPlan(
    val directoriesToIndex: List<String>,
    val projectToOpen: String?,
    val fileToReveal: String?,
)
