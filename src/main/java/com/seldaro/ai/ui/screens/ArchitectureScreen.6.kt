package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.SymbolSearchResult
import com.seldaro.ai.model.TypeChildResult
import com.seldaro.ai.model.TypeRelationResult
import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------
// Type hierarchy — extends/implements (parents) and subtypes (children),
// with class suggestions when a name yields no direct results.
// --------------------------------------------------------------------------

/**
 * Reads what the user has typed into the search field.
 *
 * @param state the mutable state that holds the typed text
 * @return the current search text
 */
internal fun readSearchText(state: MutableState<String>): String = state.value

/**
 * Reads the parent types (what a class extends or implements) from state.
 *
 * @param state the mutable state that holds the parent results
 * @return the current parent results
 */
private fun readParents(state: MutableState<List<TypeRelationResult>>): List<TypeRelationResult> = state.value

/**
 * Reads the child types (subtypes of a class or interface) from state.
 *
 * @param state the mutable state that holds the child results
 * @return the current child results
 */
private fun readChildren(state: MutableState<List<TypeChildResult>>): List<TypeChildResult> = state.value

/**
 * Reads the suggestions shown when a type name yields no direct results.
 *
 * @param state the mutable state that holds the suggestion list
 * @return the current suggestions
 */
private fun readSuggestions(state: MutableState<List<SymbolSearchResult>>): List<SymbolSearchResult> =
    state.value

/**
 * Reads whether the search against the index is currently running.
 *
 * @param state the mutable state that tracks the busy flag
 * @return true if a search is in progress, false otherwise
 */
private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

/**
 * Sets whether a search against the index is currently running.
 *
 * @param state the mutable state that tracks the busy flag
 * @param value true while searching, false when done
 */
private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Queries the index for a type's parents and children, and when neither is
 * found, surfaces matching classes so the user can pick one.
 *
 * @param repository the data layer that answers hierarchy queries
 * @param parents mutable state that receives the parent types
 * @param children mutable state that receives the child types
 * @param suggestions mutable state that receives disambiguation choices
 * @param query the type name the user typed
 * @see showTypeHierarchyFor
 */
suspend fun runSearch(
    repository: AppDataRepository,
    parents: MutableState<List<TypeRelationResult>>,
    children: MutableState<List<TypeChildResult>>,
    suggestions: MutableState<List<SymbolSearchResult>>,
    query: String,
) {
    // Any failure in either hierarchy query lands in the catch below, which empties all three
    // lists so no mix of old and new results stays on screen.
    try {
        parents.value = repository.getParentsOfType(query)
        // Parents are assigned first, so if this call throws, the new parents are briefly visible
        // until the catch clears them.
        children.value = repository.getChildrenOfType(query)
        // Disambiguation only when a name couldn't be resolved directly: suggest
        // matching classes so users can tap the exact one they mean.
        val candidates = if (readParents(parents).isEmpty() && readChildren(children).isEmpty() && query.isNotBlank()) {
            // A failed suggestion lookup is handled here with a warning and no suggestions. It
            // never reaches the outer catch. At most five class matches are offered.
            runCatching { repository.searchSymbols(query, "class", limit = 5) }
                .getOrElse { e ->
                    Logger.w("ArchitectureScreen", "searchSymbols suggestion lookup failed", e)
                    emptyList()
                }
        } else {
            emptyList()
        }
        // Suggestions are always replaced, so a direct hit clears suggestions left from an earlier
        // query.
        suggestions.value = candidates
    } catch (e: Exception) {
        // The query text is logged along with the error.
        Logger.e("ArchitectureScreen", "Type hierarchy search failed for '$query'", e)
        parents.value = emptyList()
        children.value = emptyList()
        suggestions.value = emptyList()
    }
}

/**
 * Handles the user tapping Search: starts the busy indicator and runs the lookup
 * for the typed query.
 *
 * @param scope the coroutine scope used to launch the async lookup
 * @param busy the busy flag shown as a loading indicator
 * @param searchText mutable state for the search field text
 * @param repository the data layer that answers hierarchy queries
 * @param parents mutable state that receives the parent types
 * @param children mutable state that receives the child types
 * @param suggestions mutable state that receives disambiguation choices
 * @see runSearch
 */
fun onSearchSubmitted(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    searchText: MutableState<String>,
    repository: AppDataRepository,
    parents: MutableState<List<TypeRelationResult>>,
    children: MutableState<List<TypeChildResult>>,
    suggestions: MutableState<List<SymbolSearchResult>>,
) {
    // The busy flag is set before launching, so the indicator appears at once.
    setBusy(busy, true)
    // The search text is read when the coroutine runs, not when Search is tapped.
    scope.launch { runSearch(repository, parents, children, suggestions, readSearchText(searchText)) }
}

/**
 * Handles the user picking a suggested symbol: fills the search field with the
 * chosen name, clears the suggestions, and loads that type's hierarchy.
 *
 * @param result the symbol the user selected from the suggestions
 * @param scope the coroutine scope used to launch the async lookup
 * @param searchText mutable state for the search field text
 * @param repository the data layer that answers hierarchy queries
 * @param parents mutable state that receives the parent types
 * @param children mutable state that receives the child types
 * @param suggestions mutable state that receives disambiguation choices
 * @see showTypeHierarchyFor
 */
fun onSuggestionPicked(
    result: SymbolSearchResult,
    scope: CoroutineScope,
    searchText: MutableState<String>,
    repository: AppDataRepository,
    parents: MutableState<List<TypeRelationResult>>,
    children: MutableState<List<TypeChildResult>>,
    suggestions: MutableState<List<SymbolSearchResult>>,
) {
    // The field is updated before the launch, so it shows the chosen name immediately.
    setSearchText(searchText, result.name)
    scope.launch {
        showTypeHierarchyFor(result, repository, parents, children, suggestions)
    }
}

/**
 * Loads the hierarchy for a chosen symbol when it belongs to a project, or clears
 * all results when it does not.
 *
 * @param result the symbol whose hierarchy should be shown
 * @param repository the data layer that answers hierarchy queries
 * @param parents mutable state that receives the parent types
 * @param children mutable state that receives the child types
 * @param suggestions mutable state that receives disambiguation choices
 * @see runSearch
 */
suspend fun showTypeHierarchyFor(
    result: SymbolSearchResult,
    repository: AppDataRepository,
    parents: MutableState<List<TypeRelationResult>>,
    children: MutableState<List<TypeChildResult>>,
    suggestions: MutableState<List<SymbolSearchResult>>,
) {
    // Here projectId only decides whether to query at all. The lookup itself goes by name, as in
    // runSearch.
    if (result.projectId != null) {
        // Load the hierarchy for the chosen symbol's name.
        setParents(parents, repository.getParentsOfType(result.name))
        // This path has no catch, unlike runSearch. A repository failure leaves this function
        // before the suggestions are cleared.
        setChildren(children, repository.getChildrenOfType(result.name))
    } else {
        // Without a project there is no hierarchy to show; clear the results.
        setParents(parents, emptyList())
        setChildren(children, emptyList())
    }
    // On both paths the suggestions are cleared only after parents and children have been set, so
    // the picked list stays visible until the new hierarchy is in place.
    setSuggestions(suggestions, emptyList())
}
