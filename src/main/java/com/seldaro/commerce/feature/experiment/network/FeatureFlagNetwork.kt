package com.seldaro.commerce.feature.experiment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.experiment.network.CreateFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.CreateFeatureFlagResponse
import com.seldaro.core.feature.experiment.network.EvaluateFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.EvaluateFeatureFlagResponse
import com.seldaro.core.feature.experiment.network.RetrieveFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.RetrieveFeatureFlagResponse
import com.seldaro.core.feature.experiment.network.UpdateFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.UpdateFeatureFlagResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Each call returns at once and delivers its result later through onResult. The result is null for
 * a non-2xx status, a blank body, a decode error or a network failure.
 */
class FeatureFlagNetwork : IFeatureFlagNetwork {

    /**
     * Default Json configuration. A body with keys the response class does not declare fails to
     * decode, and the catch below reports it as null.
     */
    val json: Json = Json

    /**
     * onResult is invoked on a Dispatchers.Default thread, not on the caller's thread. Callers
     * that update UI must switch threads themselves.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    override fun create(request: CreateFeatureFlagRequest, onResult: (CreateFeatureFlagResponse?) -> Unit) {
        scope.launch {
            // All four operations post to the same path and differ only in the second argument.
            // This lookup sits outside the try, so a failure here is not reported through
            // onResult.
            val endPointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/feature-flag/", "CREATE_FEATURE_FLAG")
            try {
                // A new key is generated on every call, so calling again sends a different key.
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(endPointUrl)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                // The body is read before the status check. On a non-2xx status it is dropped and
                // only the status code is logged.
                val responseBody = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("FeatureFlagNetwork", "create: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // A blank or whitespace-only body is reported as null instead of being passed to
                // the decoder.
                if (responseBody.isBlank()) {
                    onResult(null)
                } else {
                    // Decoding into a nullable type lets a literal JSON null body yield null
                    // rather than throw.
                    onResult(json.decodeFromString<CreateFeatureFlagResponse?>(responseBody))
                }
            } catch (exception: Throwable) {
                // Cancellation is rethrown so it propagates instead of becoming a null result. On
                // the JVM, Kotlin's CancellationException is this same class.
                if (exception is CancellationException) throw exception
                SeldaroLogger.e("FeatureFlagNetwork", "create failed", exception)
                onResult(null)
            }
        }
    }

    /**
     * Same flow as create, posting to the UPDATE_FEATURE_FLAG endpoint.
     */
    override fun update(request: UpdateFeatureFlagRequest, onResult: (UpdateFeatureFlagResponse?) -> Unit) {
        scope.launch {
            val endPointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/feature-flag/", "UPDATE_FEATURE_FLAG")
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(endPointUrl)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val responseBody = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("FeatureFlagNetwork", "update: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                if (responseBody.isBlank()) {
                    onResult(null)
                } else {
                    onResult(json.decodeFromString<UpdateFeatureFlagResponse?>(responseBody))
                }
            } catch (exception: Throwable) {
                if (exception is CancellationException) throw exception
                SeldaroLogger.e("FeatureFlagNetwork", "update failed", exception)
                onResult(null)
            }
        }
    }

    /**
     * Same flow as create, posting to the RETRIEVE_FEATURE_FLAG endpoint. Retrieval also uses POST
     * with a JSON body and an idempotency key.
     */
    override fun retrieve(request: RetrieveFeatureFlagRequest, onResult: (RetrieveFeatureFlagResponse?) -> Unit) {
        scope.launch {
            val endPointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/feature-flag/", "RETRIEVE_FEATURE_FLAG")
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(endPointUrl)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val responseBody = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("FeatureFlagNetwork", "retrieve: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                if (responseBody.isBlank()) {
                    onResult(null)
                } else {
                    onResult(json.decodeFromString<RetrieveFeatureFlagResponse?>(responseBody))
                }
            } catch (exception: Throwable) {
                if (exception is CancellationException) throw exception
                SeldaroLogger.e("FeatureFlagNetwork", "retrieve failed", exception)
                onResult(null)
            }
        }
    }

    /**
     * Same flow as create, posting to the EVALUATE_FEATURE_FLAG endpoint.
     */
    override fun evaluate(request: EvaluateFeatureFlagRequest, onResult: (EvaluateFeatureFlagResponse?) -> Unit) {
        scope.launch {
            val endPointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/feature-flag/", "EVALUATE_FEATURE_FLAG")
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(endPointUrl)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val responseBody = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("FeatureFlagNetwork", "evaluate: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                if (responseBody.isBlank()) {
                    onResult(null)
                } else {
                    onResult(json.decodeFromString<EvaluateFeatureFlagResponse?>(responseBody))
                }
            } catch (exception: Throwable) {
                if (exception is CancellationException) throw exception
                SeldaroLogger.e("FeatureFlagNetwork", "evaluate failed", exception)
                onResult(null)
            }
        }
    }
}
