package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.SymbolSearchResult
import com.seldaro.ai.model.TypeChildResult
import com.seldaro.ai.model.TypeRelationResult

/**
 * Only the symbol's name is passed on; its other fields play no part in the lookup.
 */
internal suspend fun typeHierarchySearch(
    symbol: SymbolSearchResult,
    repository: AppDataRepository,
    parents: MutableState<List<TypeRelationResult>>,
    children: MutableState<List<TypeChildResult>>,
    suggestions: MutableState<List<SymbolSearchResult>>,
) {
    typeHierarchyRunSearch(repository, parents, children, suggestions, symbol.name)
}
