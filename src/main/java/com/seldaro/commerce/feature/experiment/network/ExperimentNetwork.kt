package com.seldaro.commerce.feature.experiment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.experiment.network.CreateExperimentRequest
import com.seldaro.core.feature.experiment.network.CreateExperimentResponse
import com.seldaro.core.feature.experiment.network.ExperimentActionRequest
import com.seldaro.core.feature.experiment.network.ExperimentActionResponse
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

class ExperimentNetwork {
    
    /**
     * Posts the request and reports the parsed response through onResult, or null when the status
     * is not 2xx, the body is blank, or any non-cancellation error is thrown.
     */
    suspend fun create(
        request: CreateExperimentRequest,
        onResult: (response: CreateExperimentResponse?) -> Unit
    ) {
        val urlPath = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/experiment/", "CREATE_EXPERIMENT")
        
        try {
            // The key is generated inside the call, so each call to create counts as a new
            // operation for the server; only resends of this one request share it.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(urlPath)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val rawText = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                        "ExperimentNetwork",
                        "create: HTTP ${response.status.value}"
                    )
                
                onResult(null)
                return
            }
            // An empty success body yields null instead of a decode error.
            if (rawText.isBlank()) {
                onResult(null)
                return
            }
            // The nullable target lets a literal JSON null body decode to null instead of
            // throwing.
            val parsed = json.decodeFromString<CreateExperimentResponse?>(rawText)
            onResult(parsed)
        } catch (e: Throwable) {
            // Coroutine cancellation must propagate rather than be logged and reported as a null
            // result.
            if (e is CancellationException) throw e
            
            SeldaroLogger.e("ExperimentNetwork", "create failed", e)
            onResult(null)
        }
    }

    /**
     * Same flow as create, using the COMPLETE_EXPERIMENT endpoint.
     */
    suspend fun complete(
        request: ExperimentActionRequest,
        onResult: (response: ExperimentActionResponse?) -> Unit
    ) {
        val urlPath = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/experiment/", "COMPLETE_EXPERIMENT")
        
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(urlPath)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val rawText = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                        "ExperimentNetwork",
                        "complete: HTTP ${response.status.value}"
                    )
                
                onResult(null)
                return
            }
            if (rawText.isBlank()) {
                onResult(null)
                return
            }
            
            val parsed = json.decodeFromString<ExperimentActionResponse?>(rawText)
            onResult(parsed)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ExperimentNetwork", "complete failed", e)
            onResult(null)
        }
    }
}
