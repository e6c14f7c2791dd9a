package com.seldaro.compute.feature.apiKey.viewModel

import com.seldaro.compute.feature.apiKey.model.BaseApiKeyResponse
import com.seldaro.compute.feature.apiKey.model.ComputeApiKey
import com.seldaro.compute.feature.apiKey.model.CreateApiKeyRequest
import com.seldaro.compute.feature.apiKey.model.CreateApiKeyResponse
import com.seldaro.compute.feature.apiKey.model.ListApiKeysRequest
import com.seldaro.compute.feature.apiKey.model.ListApiKeysResponse
import com.seldaro.compute.feature.apiKey.model.RevokeApiKeyRequest
import com.seldaro.compute.feature.apiKey.network.ComputeApiKeyNetwork
import com.seldaro.compute.feature.apiKey.repository.ComputeApiKeyRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.extension.preserveBase
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * ViewModel for managing compute API keys.
 *
 * This class provides methods for listing, creating, and revoking API keys,
 * and exposes reactive state flows for:
 * - Retrieving all API keys.
 * - Getting the last created API key.
 * - Checking loading status.
 * - Retrieving any error messages.
 *
 */
class ComputeApiKeyViewModel : AppViewModel() {

    /**
     * Retrieves all API keys.
     *
     * @return A StateFlow representing the list of all API keys.
     */
    val allKeys: StateFlow<List<ComputeApiKey>> get() = repository.allKeys

    /**
     * Retrieves the raw API key value that was last created.
     *
     * @return A StateFlow representing the last created API key.
     */
    val lastCreatedKeyRaw: StateFlow<String?> get() = repository.lastCreatedKeyRaw

    /**
     * Retrieves the loading status of API key operations.
     *
     * @return A StateFlow indicating if an API key operation is ongoing.
     */
    val apiKeyIsLoading: StateFlow<Boolean> get() = repository.isLoading

    /**
     * Retrieves any error message from the last API key operation.
     *
     * @return A StateFlow representing an error message if the operation failed.
     */
    val error: StateFlow<String?> get() = repository.error

    /**
     * Fetches all API keys.
     *
     * @param request The request parameters for listing API keys.
     * @param callBack A callback function invoked with a success or failure status.
     */
    fun listKeys(
        request: ListApiKeysRequest,
        callBack: (Boolean) -> Unit,
    ) {
        // Both loading flags are set here and both are cleared at the top of the response
        // callback, before the success check, so every outcome clears them.
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            // Clears the previous error so an earlier failure message does not show during this
            // request.
            repository.emitError(null)

            ComputeApiKeyNetwork.shared().listKeys(request = request) { response: ListApiKeysResponse? ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }

                val payload = response?.payload
                // Only a null payload counts as a failure; an empty list is a success and replaces
                // the stored keys.
                if (payload == null) {
                    SeldaroLogger.e(TAG, "listKeys: null response")
                    // The response's own message is preferred; the fixed text is used only when
                    // there is none.
                    scope.launch { repository.emitError(response?.message ?: "Failed to list api keys") }
                    callBack.invoke(false)
                    return@listKeys
                }

                // The callback runs after the launched emit below, so allKeys holds this payload
                // when the callback runs.
                scope.launch {
                    repository.emitAllKeys(keys = payload)
                    callBack.invoke(true)
                }
            }
        }
    }

    /**
     * Creates a new API key.
     *
     * @param request The request parameters for creating an API key.
     * @param callBack A callback function invoked with the created raw API key or null if the operation failed.
     */
    fun createKey(
        request: CreateApiKeyRequest,
        callBack: (String?) -> Unit,
    ) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)

            ComputeApiKeyNetwork.shared().createKey(request = request) { response: CreateApiKeyResponse? ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }

                val raw = response?.apiKey
                // A blank key counts as a failure just like a missing one, so callers never
                // receive an empty string.
                if (raw.isNullOrBlank()) {
                    SeldaroLogger.e(TAG, "createKey: null or blank response")
                    scope.launch { repository.emitError(response?.message ?: "Failed to create api key") }
                    callBack.invoke(null)
                    return@createKey
                }

                scope.launch {
                    repository.emitLastCreatedKeyRaw(rawKey = raw)
                    callBack.invoke(raw)
                }
            }
        }
    }

    /**
     * Revokes an API key.
     *
     * @param request The request parameters for revoking an API key.
     * @param callBack A callback function invoked with a success or failure status.
     */
    fun revokeKey(
        request: RevokeApiKeyRequest,
        callBack: (Boolean) -> Unit,
    ) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)

            ComputeApiKeyNetwork.shared().revokeKey(request = request) { response: BaseApiKeyResponse? ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }

                // Only an exact "SUCCESS" status counts as revoked; a null response or any other
                // status takes the failure path.
                if (response?.status != "SUCCESS") {
                    SeldaroLogger.e(TAG, "revokeKey: null or non-success response")
                    scope.launch { repository.emitError(response?.message ?: "Failed to revoke api key") }
                    callBack.invoke(false)
                    return@revokeKey
                }

                // mark the revoked key in the current list
                scope.launch {
                    // Reads the list held right now and marks only keys whose keyId matches the
                    // request; all other entries pass through unchanged, so no reload is needed.
                    val updated = repository.allKeys.value.map { k ->
                        if (k.keyId == request.keyId) k.copy(isRevoked = true).preserveBase(k) else k
                    }
                    repository.emitAllKeys(keys = updated)
                    callBack.invoke(true)
                }
            }
        }
    }

    /**
     * Clears the last created API key from memory.
     */
    fun clearLastCreatedKey() {
        scope.launch { repository.emitLastCreatedKeyRaw(rawKey = null) }
    }

    /**
     * The state flows above read this on every access, so they see this instance even though it is
     * declared below them.
     */
    val repository: ComputeApiKeyRepository = KoinPlatform.getKoin().get()

    companion object {
        private const val TAG = "ComputeApiKeyViewModel"
    }
}
