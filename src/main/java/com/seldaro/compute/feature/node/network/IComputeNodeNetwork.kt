/*
 * Declares the asynchronous contract for compute node operations: listing nodes, rotating a node's
 * key, and pausing, resuming, draining or deleting a node. Each method is a suspend function that
 * hands its outcome to a callback instead of returning it. The callback's response type is
 * nullable.
 */
package com.seldaro.compute.feature.node.network

import com.seldaro.compute.feature.node.model.ListComputeNodesRequest
import com.seldaro.compute.feature.node.model.ListComputeNodesResponse
import com.seldaro.compute.feature.node.model.NodeActionRequest
import com.seldaro.compute.feature.node.model.NodeActionResponse
import com.seldaro.compute.feature.node.model.RotateNodeKeyRequest
import com.seldaro.compute.feature.node.model.RotateNodeKeyResponse

/**
 * Node network protocol. Each call delivers its response through `onResult`.
 */
interface IComputeNodeNetwork {
    /**
     * Callers must handle a null response, since every callback type permits it.
     */
    suspend fun listNodes(request: ListComputeNodesRequest, onResult: (ListComputeNodesResponse?) -> Unit)
    suspend fun rotateKey(request: RotateNodeKeyRequest, onResult: (RotateNodeKeyResponse?) -> Unit)
    /**
     * Pause, resume, drain and delete share NodeActionRequest and NodeActionResponse, so only the
     * method called distinguishes the action.
     */
    suspend fun pauseNode(request: NodeActionRequest, onResult: (NodeActionResponse?) -> Unit)
    suspend fun resumeNode(request: NodeActionRequest, onResult: (NodeActionResponse?) -> Unit)
    suspend fun drainNode(request: NodeActionRequest, onResult: (NodeActionResponse?) -> Unit)
    suspend fun deleteNode(request: NodeActionRequest, onResult: (NodeActionResponse?) -> Unit)
}
