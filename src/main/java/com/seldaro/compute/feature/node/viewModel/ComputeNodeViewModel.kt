/*
 * Exposes compute node state to the UI and runs node operations through ComputeNodeNetwork,
 * keeping every result in ComputeNodeRepository. Each network operation follows one path: set both
 * loading flags and clear the error, call the network with a response callback, clear loading,
 * then either write the new data to the repository and report true, or log, store an error message
 * and report false. Search is done locally by filtering the unfiltered list into allNodes, so a
 * list must be loaded first.
 */
package com.seldaro.compute.feature.node.viewModel

import com.seldaro.compute.feature.job.repository.PaginationState
import com.seldaro.compute.feature.node.model.ComputeNode
import com.seldaro.compute.feature.node.model.ListComputeNodesRequest
import com.seldaro.compute.feature.node.model.NodeActionRequest
import com.seldaro.compute.feature.node.model.NodeActionResponse
import com.seldaro.compute.feature.node.model.RotateNodeKeyRequest
import com.seldaro.compute.feature.node.network.ComputeNodeNetwork
import com.seldaro.compute.feature.node.repository.ComputeNodeRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * ComputeNodeViewModel
 *
 * ViewModel for the compute node feature. State is held in ComputeNodeRepository,
 * resolved from the Koin root scope.
 */
class ComputeNodeViewModel : AppViewModel() {

    companion object {
        private const val TAG = "ComputeNodeViewModel"
    }

    val json: Json = AppJson.json

    /**
     * Resolved from the global Koin instance when the ViewModel is constructed; the flows below
     * are all read from this repository.
     */
    val repository: ComputeNodeRepository = KoinPlatform.getKoin().get()

    val allNodes: StateFlow<List<ComputeNode>> get() = repository.allNodes
    /**
     * Unlike its neighbours this is not a getter: it holds the flow obtained once at construction
     * instead of asking the repository on each access.
     */
    val allUnFilteredNodes: StateFlow<List<ComputeNode>> = repository.allUnFilteredNodes
    val searchQuery: StateFlow<String> get() = repository.searchQuery

    val currentNode: StateFlow<ComputeNode?> get() = repository.currentNode
    val lastGeneratedApiKey: StateFlow<String?> get() = repository.lastGeneratedApiKey

    val nodeIsLoading: StateFlow<Boolean> get() = repository.isLoading
    val error: StateFlow<String?> get() = repository.error

    // ── Pagination ─────────────────────────────────────────────────────────────
    val pagination: StateFlow<PaginationState?> get() = repository.pagination

    // ─────────────────────────────────────────────────────────────────────────────
    // Search
    // ─────────────────────────────────────────────────────────────────────────────

    override fun changeSearchQuery(value: String) {
        scope.launch {
            repository.emitSearchQuery(value)
        }
        // Called right away with the argument rather than waiting for the emitted query, so
        // filtering does not depend on the searchQuery flow having updated.
        performSearch(value)
    }

    override fun performSearch(value: String) {
        scope.launch {
            // An empty query restores the complete list instead of filtering.
            if (value.isEmpty()) {
                repository.emitAllNodes(allUnFilteredNodes.value)
            } else {
                // Matching is case-insensitive substring search over id, name, platform,
                // architecture and each label; for example "arm" keeps a node whose architecture
                // is "ARM64".
                val filtered = allUnFilteredNodes.value.filter { node ->
                    node.nodeId.contains(value, ignoreCase = true) ||
                            node.name.contains(value, ignoreCase = true) ||
                            node.platform.contains(value, ignoreCase = true) ||
                            node.architecture.contains(value, ignoreCase = true) ||
                            node.labels.any { it.contains(value, ignoreCase = true) }
                }
                repository.emitAllNodes(filtered)
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // ListNodes
    // ─────────────────────────────────────────────────────────────────────────────

    fun listNodes(request: ListComputeNodesRequest, callBack: (Boolean) -> Unit) {
        // Both the base-class loading state and the repository's isLoading flow are set here and
        // cleared together when the response arrives.
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            // The previous error is cleared before the request so a stale message is not shown
            // beside fresh results.
            repository.emitError(null)
            ComputeNodeNetwork.shared().listNodes(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                // callBack(true) runs after the launched emits below, so a caller reading the
                // flows inside its callback sees the new list.
                if (response?.payload != null) {
                    scope.launch {
                        repository.emitAllNodes(response.payload)
                        // A separate ArrayList copy is stored so the filtered and unfiltered flows
                        // never share one list object.
                        repository.emitAllUnFilteredNodes(ArrayList(response.payload))
                        repository.emitPagination(
                            PaginationState(
                                page = response.page,
                                limit = response.limit,
                                total = response.total,
                                hasMore = response.hasMore
                            )
                        )
                        callBack(true)
                    }
                } else {
                    // A null response and a response without payload are handled the same way.
                    SeldaroLogger.e(TAG, "listNodes: null response or payload")
                    scope.launch { repository.emitError(response?.message ?: "Failed to list nodes")}
                    // Called outside the launch, so the error message may not yet be in the flow
                    // when the caller runs.
                    callBack(false)
                }
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // NodeAction — DrainNode / PauseNode / ResumeNode / DeleteNode
    // ─────────────────────────────────────────────────────────────────────────────

    private fun nodeAction(
        action: suspend (NodeActionRequest, (NodeActionResponse?) -> Unit) -> Unit,
        request: NodeActionRequest,
        actionName: String,
        callBack: (Boolean) -> Unit
    ) {
        // Shared by drain, pause, resume and delete; only the network call and actionName differ
        // between them.
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            action(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                val updated = response?.payload
                // Success requires a payload carrying a non-empty nodeId, since that id is how the
                // local lists are updated.
                if (!updated?.nodeId.isNullOrEmpty()) {
                    scope.launch {
                        // Update the node in allNodes by id; a deleted node is removed instead
                        val kept = updated.takeIf { actionName != "delete" }
                        val updatedNodes = repository.allNodes.value.mapNotNull { node ->
                            if (node.nodeId == updated.nodeId) kept else node
                        }
                        repository.emitAllNodes(updatedNodes)
                        // The unfiltered list gets the same replacement so a later search does not
                        // bring back stale or deleted nodes.
                        repository.emitAllUnFilteredNodes(ArrayList(allUnFilteredNodes.value.mapNotNull { node ->
                            if (node.nodeId == updated.nodeId) kept else node
                        }))
                        // Update currentNode if it matches
                        if (repository.currentNode.value?.nodeId == updated.nodeId) {
                            // After a delete this emits null, clearing the node being viewed.
                            repository.emitCurrentNode(kept)
                        }
                        callBack(true)
                    }
                } else {
                    // actionName also forms the fallback message, e.g. "Failed to pause node".
                    SeldaroLogger.e(TAG, "$actionName: null response or payload")
                    scope.launch { repository.emitError(response?.message ?: "Failed to $actionName node")}
                    callBack(false)
                }
            }
        }
    }

    fun drainNode(request: NodeActionRequest, callBack: (Boolean) -> Unit) {
        // The method reference binds to the instance returned by shared() when this call is made.
        nodeAction(
            action = ComputeNodeNetwork.shared()::drainNode,
            request = request,
            actionName = "drain",
            callBack = callBack
        )
    }

    fun pauseNode(request: NodeActionRequest, callBack: (Boolean) -> Unit) {
        nodeAction(
            action = ComputeNodeNetwork.shared()::pauseNode,
            request = request,
            actionName = "pause",
            callBack = callBack
        )
    }

    fun resumeNode(request: NodeActionRequest, callBack: (Boolean) -> Unit) {
        nodeAction(
            action = ComputeNodeNetwork.shared()::resumeNode,
            request = request,
            actionName = "resume",
            callBack = callBack
        )
    }

    /**
     * The "delete" name must stay exactly this string, because nodeAction removes the node only
     * when it sees it.
     */
    fun deleteNode(request: NodeActionRequest, callBack: (Boolean) -> Unit) {
        nodeAction(
            action = ComputeNodeNetwork.shared()::deleteNode,
            request = request,
            actionName = "delete",
            callBack = callBack
        )
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // RotateKey
    // ─────────────────────────────────────────────────────────────────────────────

    fun rotateKey(request: RotateNodeKeyRequest, callBack: (Boolean) -> Unit) {
        // Same loading and error handling as listNodes, but the result is a new key rather than
        // node data.
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)
            ComputeNodeNetwork.shared().rotateKey(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }
                // Only a non-empty apiKey counts as success; an empty key goes to the error path.
                if (!response?.apiKey.isNullOrEmpty()) {
                    scope.launch {
                        // The key stays in lastGeneratedApiKey until clearGeneratedKey replaces it
                        // with null.
                        repository.emitLastGeneratedApiKey(response.apiKey)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "rotateKey: null response or empty apiKey")
                    scope.launch { repository.emitError(response?.message ?: "Failed to rotate key") }
                    // As in listNodes, the callback runs without waiting for the error to be
                    // emitted.
                    callBack(false)
                }
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // ClearGeneratedKey
    // ─────────────────────────────────────────────────────────────────────────────

    fun clearGeneratedKey() {
        // Emits null so a previously shown key is no longer held in the flow.
        scope.launch { repository.emitLastGeneratedApiKey(null) }
    }
}
