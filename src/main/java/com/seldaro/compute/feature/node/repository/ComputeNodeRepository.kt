/*
 * Holds the Nodes section's state as StateFlows: search query, filtered and unfiltered node lists,
 * current node, last generated API key, loading flag, error and pagination. Each private mutable
 * flow is exposed read-only, paired with an internal suspend emit method so code in the same
 * module can write to it. selectNode writes through a coroutine on the repository's own scope.
 * clear resets all eight flows synchronously to their initial values.
 */
package com.seldaro.compute.feature.node.repository

import com.seldaro.compute.feature.job.repository.PaginationState
import com.seldaro.compute.feature.node.model.ComputeNode
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Backing store for the Nodes section.
 */
class ComputeNodeRepository {
    /**
     * SupervisorJob keeps one failed launch from cancelling later ones, and uncaught exceptions go
     * to a logging handler tagged with the class name.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("ComputeNodeRepository")
    )

    private val _searchQueryState = MutableStateFlow("")
    private val _allNodesState = MutableStateFlow<List<ComputeNode>>(ArrayList())
    /**
     * Typed as ArrayList rather than List, so emitAllUnFilteredNodes accepts only an ArrayList.
     */
    private val _allUnFilteredNodesState = MutableStateFlow<ArrayList<ComputeNode>>(ArrayList())
    private val _currentNodeState = MutableStateFlow<ComputeNode?>(null)
    private val _lastGeneratedApiKeyState = MutableStateFlow<String?>(null)
    private val _isLoadingState = MutableStateFlow(false)
    private val _errorState = MutableStateFlow<String?>(null)
    private val _paginationState = MutableStateFlow(PaginationState())

    val searchQuery: StateFlow<String> = _searchQueryState
    /**
     * Emitting to a MutableStateFlow does not actually suspend, and a value equal to the current
     * one does not notify collectors; the same holds for every emit method below.
     */
    internal suspend fun emitSearchQuery(value: String) = _searchQueryState.emit(value)

    val allNodes: StateFlow<List<ComputeNode>> = _allNodesState
    internal suspend fun emitAllNodes(value: List<ComputeNode>) = _allNodesState.emit(value)

    val allUnFilteredNodes: StateFlow<ArrayList<ComputeNode>> = _allUnFilteredNodesState
    internal suspend fun emitAllUnFilteredNodes(value: ArrayList<ComputeNode>) = _allUnFilteredNodesState.emit(value)

    val currentNode: StateFlow<ComputeNode?> = _currentNodeState
    internal suspend fun emitCurrentNode(value: ComputeNode?) = _currentNodeState.emit(value)

    val lastGeneratedApiKey: StateFlow<String?> = _lastGeneratedApiKeyState
    internal suspend fun emitLastGeneratedApiKey(value: String?) = _lastGeneratedApiKeyState.emit(value)

    val isLoading: StateFlow<Boolean> = _isLoadingState
    internal suspend fun emitIsLoading(value: Boolean) = _isLoadingState.emit(value)

    val error: StateFlow<String?> = _errorState
    internal suspend fun emitError(value: String?) = _errorState.emit(value)

    val pagination: StateFlow<PaginationState> = _paginationState
    internal suspend fun emitPagination(value: PaginationState) = _paginationState.emit(value)

    /** Publishes the given node as the current selection. */
    fun selectNode(node: ComputeNode) {
        // The emit runs later on Dispatchers.Default, so currentNode may still show the old value
        // when this returns. If clear() runs before the coroutine does, the node is set again
        // after the reset.
        scope.launch { _currentNodeState.emit(node) }
    }

    /**
     * Direct value assignment makes the reset visible as soon as this returns. Each list flow gets
     * a fresh empty ArrayList.
     */
    fun clear() {
        _searchQueryState.value = ""
        _allNodesState.value = ArrayList()
        _allUnFilteredNodesState.value = ArrayList()
        _currentNodeState.value = null
        _lastGeneratedApiKeyState.value = null
        _isLoadingState.value = false
        _errorState.value = null
        _paginationState.value = PaginationState()
    }
}
