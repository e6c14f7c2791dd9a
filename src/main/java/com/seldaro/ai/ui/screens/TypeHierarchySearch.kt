/*
 * Starts a type-hierarchy lookup either from the text held in a query state or from a chosen
 * symbol. Both paths pass the repository and the parent, child and suggestion states on to a
 * search routine.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.SymbolSearchResult
import com.seldaro.ai.model.TypeChildResult
import com.seldaro.ai.model.TypeRelationResult

import kotlinx.coroutines.CoroutineScope

private class TypeHierarchySearch(
    private val query: MutableState<String>,
    private val repository: AppDataRepository,
    private val parents: MutableState<List<TypeRelationResult>>,
    private val children: MutableState<List<TypeChildResult>>,
    private val suggestions: MutableState<List<SymbolSearchResult>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // query.value is read when the search runs, so the latest typed text is used and not the
        // text present when the object was built.
        runSearch(repository, parents, children, suggestions, query.value)
    }
}

internal suspend fun typeHierarchySearch(
    symbol: SymbolSearchResult,
    repository: AppDataRepository,
    parents: MutableState<List<TypeRelationResult>>,
    children: MutableState<List<TypeChildResult>>,
    suggestions: MutableState<List<SymbolSearchResult>>,
) {
    // Uses the symbol's name as the query and goes through typeHierarchyRunSearch rather than
    // runSearch.
    typeHierarchyRunSearch(repository, parents, children, suggestions, symbol.name)
}
