package com.seldaro.commerce.feature.experiment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.experiment.network.ExperimentActionRequest
import com.seldaro.core.feature.experiment.network.ExperimentActionResponse
import com.seldaro.core.feature.experiment.network.UpdateExperimentRequest
import com.seldaro.core.feature.experiment.network.UpdateExperimentResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

class ExperimentNetwork(val json: Json) {
    suspend fun start(
        request: ExperimentActionRequest?,
        onResult: (ExperimentActionResponse?) -> Unit,
    ) {
        // This lookup sits outside the try, so any exception it throws reaches the caller and
        // onResult is not called.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/experiment/",
            "START_EXPERIMENT"
        )
        try {
            // A fresh key on every call means a second call to start is never deduplicated against
            // the first.
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }

            val bodyText = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ExperimentNetwork", "start: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoding an empty string throws, so a blank success body becomes null here. A
            // literal "null" body also decodes to null through the nullable serializer.
            if (bodyText.isBlank()) {
                onResult(null)
                return
            }
            onResult(
                json.decodeFromString(
                    ExperimentActionResponse.serializer().nullable,
                    bodyText,
                )
            )
        } catch (e: Throwable) {
            // Coroutine cancellation must reach the caller rather than be reported as a null
            // result. kotlinx.coroutines' CancellationException is this JVM class.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ExperimentNetwork", "start failed", e)
            // HTTP errors, blank bodies, malformed JSON and transport failures all produce null,
            // so callers cannot tell them apart.
            onResult(null)
        }
    }

    suspend fun update(
        request: UpdateExperimentRequest?,
        onResult: (UpdateExperimentResponse?) -> Unit,
    ) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/experiment/",
            "UPDATE_EXPERIMENT"
        )
        try {
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }

            val bodyText = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ExperimentNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (bodyText.isBlank()) {
                onResult(null)
                return
            }
            onResult(
                json.decodeFromString(
                    UpdateExperimentResponse.serializer().nullable,
                    bodyText,
                )
            )
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ExperimentNetwork", "update failed", e)
            onResult(null)
        }
    }

}
