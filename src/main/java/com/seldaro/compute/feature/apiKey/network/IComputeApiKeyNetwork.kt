/*
 * Declares the network calls for compute API keys (list, create and revoke). Each is a suspend
 * function that takes a request model and hands back a nullable response through a callback
 * instead of returning it.
 */
package com.seldaro.compute.feature.apiKey.network

import com.seldaro.compute.feature.apiKey.model.BaseApiKeyResponse
import com.seldaro.compute.feature.apiKey.model.CreateApiKeyRequest
import com.seldaro.compute.feature.apiKey.model.CreateApiKeyResponse
import com.seldaro.compute.feature.apiKey.model.ListApiKeysRequest
import com.seldaro.compute.feature.apiKey.model.ListApiKeysResponse
import com.seldaro.compute.feature.apiKey.model.RevokeApiKeyRequest

interface IComputeApiKeyNetwork {
    suspend fun listKeys(request: ListApiKeysRequest, onResult: (ListApiKeysResponse?) -> Unit)
    suspend fun createKey(request: CreateApiKeyRequest, onResult: (CreateApiKeyResponse?) -> Unit)
    /**
     * Revocation reports only the shared base response type, not a key-specific model.
     */
    suspend fun revokeKey(request: RevokeApiKeyRequest, onResult: (BaseApiKeyResponse?) -> Unit)
}
