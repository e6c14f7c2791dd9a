package com.seldaro.ai.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.HybridSearchResult
import com.seldaro.ai.indexer.SemanticSearch
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.model.SymbolSearchResult
import com.seldaro.ai.workspace.WorkspaceState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * ViewModel for the search screen.
 * Supports hybrid text search, symbol search, and search type switching.
 *
 * Queries typed into [searchQuery] are searched after a 300ms debounce.
 */
class SearchViewModel(
    private val repository: AppDataRepository,
    private val semanticSearch: SemanticSearch,
    embeddingRegistry: EmbeddingProviderRegistry,
    /** Optional — when present, searches are scoped to the active project. */
    private val workspaceState: WorkspaceState? = null,
) : ViewModel() {

    val searchQuery = MutableStateFlow("")

    private val _searchType = MutableStateFlow(SearchType.TEXT)
    val searchType: StateFlow<SearchType> = _searchType.asStateFlow()

    private val _hybridResults = MutableStateFlow<List<HybridSearchResult>>(emptyList())
    val hybridResults: StateFlow<List<HybridSearchResult>> = _hybridResults.asStateFlow()

    /** The embedding provider reported by the last text search. */
    private val _semanticProviderId = MutableStateFlow<String?>(null)
    val semanticProviderId: StateFlow<String?> = _semanticProviderId.asStateFlow()

    /** Whether the embedding registry reports support. */
    val semanticSupported = embeddingRegistry.supported

    private val _symbolResults = MutableStateFlow<List<SymbolSearchResult>>(emptyList())
    val symbolResults: StateFlow<List<SymbolSearchResult>> = _symbolResults.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // Search filters
    private val _languageFilter = MutableStateFlow<String?>(null)
    val languageFilter: StateFlow<String?> = _languageFilter.asStateFlow()

    private val _kindFilter = MutableStateFlow<String?>(null)
    val kindFilter: StateFlow<String?> = _kindFilter.asStateFlow()

    /**
     * The active project the search is scoped to; null when no indexed
     * directory owns the active project path.
     */
    private val _scopedProject = MutableStateFlow<IndexedDirectory?>(null)
    val scopedProject: StateFlow<IndexedDirectory?> = _scopedProject.asStateFlow()

    /** The latest explicitly launched search, cancelled when a newer one starts. */
    private var searchJob: Job? = null

    init {
        // Scope search to the active project and keep it in sync. Re-run the
        // current query when the scoped project changes.
        if (workspaceState != null) {
            viewModelScope.launch {
                workspaceState.activeProjectPath.collect { path ->
                    val directories = try {
                        repository.fetchAllDirectories()
                    } catch (err: kotlinx.coroutines.CancellationException) {
                        throw err
                    } catch (_: Exception) {
                        // A failed directory fetch leaves no owner, so the scope becomes null and
                        // searches run unscoped.
                        emptyList()
                    }
                    val project = WorkspaceState.ownerRoot(path, directories) { it.path }
                    // Compared by id, so a path change inside the same project (or null to null on
                    // the first emission) keeps the scope and does not re-run the query.
                    if (project?.id == _scopedProject.value?.id) return@collect
                    _scopedProject.value = project

                    // Re-run the current query against the new scope.
                    val q = searchQuery.value
                    if (q.isNotBlank()) {
                        // Cancels the previous explicit search so its late results cannot
                        // overwrite those for the new scope.
                        searchJob?.cancel()
                        searchJob = viewModelScope.launch { executeSearch(q) }
                    }
                }
            }
        }

        // Debounced search: a query typed in the box searches after 300ms.
        viewModelScope.launch {
            // The debounced search runs under collectLatest and is not tracked by searchJob; a
            // newer settled query cancels it, but search() and the filter setters do not.
            searchQuery
                .debounce(300)
                .distinctUntilChanged()
                .collectLatest { query ->
                    if (query.isBlank()) {
                        _hybridResults.value = emptyList()
                        _symbolResults.value = emptyList()
                        _error.value = null
                        _isSearching.value = false
                    } else {
                        executeSearch(query)
                    }
                }
        }
    }

    /** Execute search based on current search type. */
    fun search(query: String) {
        searchQuery.value = query
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            executeSearch(query)
        }
    }

    /** Switch the search type and re-run the current query. */
    fun setSearchType(type: SearchType) {
        _searchType.value = type
        val query = searchQuery.value
        if (query.isNotBlank()) {
            searchJob?.cancel()
            searchJob = viewModelScope.launch { executeSearch(query) }
        }
    }

    /** Set language filter and re-execute current search. */
    fun setLanguageFilter(language: String?) {
        _languageFilter.value = language
        val query = searchQuery.value
        if (query.isNotBlank()) {
            searchJob?.cancel()
            searchJob = viewModelScope.launch {
                executeSearch(query)
            }
        }
    }

    /** Set kind filter and re-execute current search. */
    fun setKindFilter(kind: String?) {
        _kindFilter.value = kind
        val query = searchQuery.value
        if (query.isNotBlank()) {
            searchJob?.cancel()
            searchJob = viewModelScope.launch {
                executeSearch(query)
            }
        }
    }

    /** Clear search results and query. */
    fun clearSearch() {
        // The debounced collector later sees the blank query and also resets isSearching.
        searchJob?.cancel()
        searchJob = null
        _isSearching.value = false
        searchQuery.value = ""
        _hybridResults.value = emptyList()
        _symbolResults.value = emptyList()
        _error.value = null
    }

    /**
     * Execute the search for the current [_searchType]. Text search runs the
     * hybrid search; symbol search queries the repository.
     */
    private suspend fun executeSearch(query: String) {
        if (query.isBlank()) return

        _isSearching.value = true
        _error.value = null

        try {
            when (_searchType.value) {
                SearchType.TEXT -> {
                    val response = semanticSearch.hybridSearch(
                        query = query,
                        directoryId = _scopedProject.value?.id,
                        limit = HYBRID_RESULT_LIMIT,
                        language = _languageFilter.value,
                    )
                    // Only the list for the active search type is replaced; the other type keeps
                    // its last results.
                    _hybridResults.value = response.results
                    _semanticProviderId.value = response.semanticProviderId
                }
                SearchType.SYMBOLS -> {
                    val results = repository.searchSymbols(
                        query = query,
                        kind = _kindFilter.value,
                        directoryId = _scopedProject.value?.id,
                    )
                    _symbolResults.value = results
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // The message may read "null" when the exception carries no message.
            _error.value = "Search failed: ${e.message}"
        }

        // A cancelled search rethrows and never reaches this line; the flag is reset by whichever
        // search or blank query follows.
        _isSearching.value = false
    }

    private companion object {
        /**
         * Caps the hybrid result count passed to every text search.
         */
        const val HYBRID_RESULT_LIMIT = 50
    }
}
