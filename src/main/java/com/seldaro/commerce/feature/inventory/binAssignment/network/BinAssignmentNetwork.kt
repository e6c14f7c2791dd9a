package com.seldaro.commerce.feature.inventory.binAssignment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.location.network.CreateBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.CreateBinAssignmentResponse
import com.seldaro.core.feature.inventory.location.network.UpdateBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.UpdateBinAssignmentResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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
import org.koin.mp.KoinPlatform

/**
 * Network calls that create and update bin assignments.
 */
internal class BinAssignmentNetwork internal constructor() : BaseNetwork(), IBinAssignmentNetwork {

    companion object {
        /**
         * Koin's get throws if no BinAssignmentNetwork definition is registered.
         */
        fun shared(): BinAssignmentNetwork = KoinPlatform.getKoin().get<BinAssignmentNetwork>()
    }

    private val json = AppJson.json

    /**
     * Failures of any kind (blank body, non-2xx status, thrown error) reach onResult as null, so
     * callers cannot tell them apart.
     */
    override suspend fun create(
        request: CreateBinAssignmentRequest,
        onResult: (CreateBinAssignmentResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/bin-assignment/", "create")
        try {
            // A new key is made on every call, so calling create again sends a different key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // A blank body gives null whatever the status code, so this check wins over the status
            // check below.
            if (body.isBlank()) {
                SeldaroLogger.e("BinAssignmentNetwork", "create: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("BinAssignmentNetwork", "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BinAssignmentNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoding to a nullable type lets a literal JSON null body become a null result
            // instead of an error.
            onResult(decoder.decodeFromString<CreateBinAssignmentResponse?>(body))
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine still stops; any other failure is reported
            // as a null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e("BinAssignmentNetwork", "create failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun update(
        request: UpdateBinAssignmentRequest,
        onResult: (UpdateBinAssignmentResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/bin-assignment/", "update")
        try {
            // Fresh per call, as in create.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("BinAssignmentNetwork", "update: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("BinAssignmentNetwork", "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BinAssignmentNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString<UpdateBinAssignmentResponse?>(body))
        } catch (e: Throwable) {
            // Rethrown so cancellation of the calling coroutine is not swallowed.
            if (e is CancellationException) throw e
            SeldaroLogger.e("BinAssignmentNetwork", "update failed: ${e.message}", e)
            onResult(null)
        }
    }

}
