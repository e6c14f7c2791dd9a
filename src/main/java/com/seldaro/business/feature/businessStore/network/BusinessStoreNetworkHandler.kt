package com.seldaro.business.feature.businessStore.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.business.store.model.BusinessStore
import com.seldaro.core.feature.business.store.network.CreateBusinessStoreResponse
import com.seldaro.core.feature.business.store.network.RetrieveBusinessStoreRequest
import com.seldaro.core.feature.business.store.network.RetrieveBusinessStoreResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

private const val SUCCESS = "SUCCESS"

class BusinessStoreNetworkHandler {
    /**
     * Only used for decoding. Extra fields from the server are ignored, and absent nullable fields
     * decode as null instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    fun updateStore(store: BusinessStore, onResult: (CreateBusinessStoreResponse?) -> Unit) {
        // Each call starts its own scope with no owner, so nothing cancels it. onResult runs on a
        // Default worker thread, not the main thread.
        CoroutineScope(Dispatchers.Default).launch {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/business/store/", "update")
            try {
                val resp: HttpResponse = seldaroClient.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    setBody(store)
                }
                // Every failure (non-2xx status, blank body, network or decode error) reaches
                // onResult as null, so callers cannot tell them apart.
                if (!resp.status.isSuccess()) {
                    SeldaroLogger.e("BusinessStoreNetworkHandler", "updateStore: HTTP ${resp.status.value}")
                    onResult(null)
                    return@launch
                }
                val body = resp.bodyAsText()
                // Decoding an empty string would throw, so a blank body reports null directly.
                if (body.isBlank()) {
                    onResult(null)
                    return@launch
                }
                // The nullable type lets a literal "null" body decode to null.
                onResult(json.decodeFromString<CreateBusinessStoreResponse?>(body))
            } catch (e: CancellationException) {
                // cancellation must propagate to the coroutine
                throw e
            } catch (t: Throwable) {
                // Cancellation is rethrown above, so onResult is not called when the job is
                // cancelled.
                SeldaroLogger.e("BusinessStoreNetworkHandler", "updateStore failed", t)
                onResult(null)
            }
        }
    }

    /**
     * This has the same threading and null-on-failure contract as updateStore.
     */
    fun retrieveStores(businessId: String, onResult: (RetrieveBusinessStoreResponse?) -> Unit) {
        CoroutineScope(Dispatchers.Default).launch {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/business/store/", "retrieve")
            try {
                val resp: HttpResponse = seldaroClient.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    setBody(RetrieveBusinessStoreRequest(businessId))
                }
                if (!resp.status.isSuccess()) {
                    SeldaroLogger.e("BusinessStoreNetworkHandler", "retrieveStores: HTTP ${resp.status.value}")
                    onResult(null)
                    return@launch
                }
                val body = resp.bodyAsText()
                if (body.isBlank()) {
                    onResult(null)
                    return@launch
                }
                onResult(json.decodeFromString<RetrieveBusinessStoreResponse?>(body))
            } catch (e: CancellationException) {
                // cancellation must propagate to the coroutine
                throw e
            } catch (t: Throwable) {
                SeldaroLogger.e("BusinessStoreNetworkHandler", "retrieveStores failed", t)
                onResult(null)
            }
        }
    }
}
