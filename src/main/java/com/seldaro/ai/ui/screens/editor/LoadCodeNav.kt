package com.seldaro.ai.ui.screens.editor

import com.seldaro.ai.db.AppDataRepository

// Definitions come from a symbol search and are narrowed to exact name matches.
internal suspend fun loadCodeNav(repository: AppDataRepository, partial: String): CodeNavResult {
    // The search is capped at 25 rows before the exact-name filter, so an exact match ranked past
    // 25 is never kept.
    val defs = indexRows { repository.searchSymbols(query = partial, limit = 25) }
        .filter { it.name == partial }
    val refs = indexRows { repository.findReferencesForSymbolName(partial) }
    val callers = indexRows { repository.getCallersForSymbolName(partial) }
    return CodeNavResult(defs, refs, callers)
}
