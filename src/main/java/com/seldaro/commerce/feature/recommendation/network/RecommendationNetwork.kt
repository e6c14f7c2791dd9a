package com.seldaro.commerce.feature.recommendation.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.recommendation.network.RetrieveRecommendationConfigRequest
import com.seldaro.core.feature.recommendation.network.RetrieveRecommendationConfigResponse
import com.seldaro.core.feature.recommendation.network.UpdateRecommendationConfigRequest
import com.seldaro.core.feature.recommendation.network.UpdateRecommendationConfigResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json

/**
 * Recommendation feature REST client.
 *
 * Endpoints are derived relative to [com.seldaro.core.constant.SeldaroConfig.getRestApiEndPointFor] root.
 */
class RecommendationNetwork {

    /**
     * The default Json instance rejects unknown keys, so extra response fields make decoding fail.
     */
    val json: Json = Json

    /**
     * Retrieve full Recommendation configuration.
     *
     * Endpoint path = root + /api/recommendation/ + RETRIEVE_CONFIG
     * Sends a fresh `Idempotency-Key` header with each request.
     *
     * @param request Request body.
     * @param onResult Returns parsed [RetrieveRecommendationConfigResponse] or null (failure).
     */
    suspend fun retrieveConfig(
        request: RetrieveRecommendationConfigRequest,
        onResult: (RetrieveRecommendationConfigResponse?) -> Unit
    ) = coroutineScope {

        // Resolved outside the try, so a failure here throws to the caller rather than reporting
        // null.
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/recommendation/", "RETRIEVE_CONFIG")

        try {

            // A new key is made on every call, so calling again sends a different key.
            val idempotencyKey: String = IdempotencyKey.fresh()

            val client = getSeldaroClient()

            // region Get Http Response
            val response = client.post {
                method = HttpMethod.Post
                this.url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // endregion

            // region Get Http Payload
            val payload = response.bodyAsText()
            // endregion

            if (payload.isBlank()) {
                SeldaroLogger.e("RecommendationNetwork", "retrieveConfig: null response or payload")
                onResult(null)
                return@coroutineScope
            }

            // Written for any non-blank body, before the status is known.
            SeldaroLogger.d("RecommendationNetwork", "retrieveConfig: success")

            // The blank check runs first, so a failing status with an empty body takes the branch
            // above.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("RecommendationNetwork", "retrieveConfig: HTTP ${response.status.value}")
                onResult(null)
                return@coroutineScope
            }

            // Any decoding error lands in the catch below and yields null. The nullable type lets
            // a literal JSON null body decode to null.
            val parsed = json.decodeFromString<RetrieveRecommendationConfigResponse?>(payload)
            onResult(parsed)

        } catch (ce: CancellationException) {
            // Rethrown ahead of the Throwable catch so coroutine cancellation reaches the caller
            // instead of being turned into onResult(null).
            throw ce
        } catch (t: Throwable) {
            SeldaroLogger.e("RecommendationNetwork", "retrieveConfig failed: ${t.message}", t)
            onResult(null)
            return@coroutineScope
        }
    }

    /**
     * Update Recommendation configuration.
     *
     * Endpoint path = root + /api/recommendation/ + UPDATE_CONFIG
     * Sends a fresh `Idempotency-Key` header with each request.
     *
     * @param request Request body.
     * @param onResult Returns parsed [UpdateRecommendationConfigResponse] or null (failure).
     */
    suspend fun updateConfig(
        request: UpdateRecommendationConfigRequest,
        onResult: (UpdateRecommendationConfigResponse?) -> Unit
    ) = coroutineScope {

        // Like retrieveConfig, this is outside the try and failures here propagate to the caller.
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/recommendation/", "UPDATE_CONFIG")

        try {

            val idempotencyKey: String = IdempotencyKey.fresh()

            val client = getSeldaroClient()

            // region Get Http Response
            val response = client.post {
                method = HttpMethod.Post
                this.url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // endregion

            // region Get Http Payload
            val payload = response.bodyAsText()
            // endregion

            if (payload.isBlank()) {
                SeldaroLogger.e("RecommendationNetwork", "updateConfig: null response or payload")
                onResult(null)
                return@coroutineScope
            }

            SeldaroLogger.d("RecommendationNetwork", "updateConfig: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("RecommendationNetwork", "updateConfig: HTTP ${response.status.value}")
                onResult(null)
                return@coroutineScope
            }

            val parsed = json.decodeFromString<UpdateRecommendationConfigResponse?>(payload)
            onResult(parsed)

        } catch (ce: CancellationException) {
            // Must stay before the Throwable catch, or cancellation would be reported as a failed
            // update.
            throw ce
        } catch (t: Throwable) {
            SeldaroLogger.e("RecommendationNetwork", "updateConfig failed: ${t.message}", t)
            onResult(null)
        }
    }
}
