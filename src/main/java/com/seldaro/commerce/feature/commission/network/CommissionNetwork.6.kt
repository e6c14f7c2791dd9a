package com.seldaro.commerce.feature.commission.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.commission.network.CreateCommissionEarningRequest
import com.seldaro.core.feature.commission.network.CreateCommissionEarningResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Shared implementation of [ICommissionNetwork], resolved from the Koin root scope.
 */
class CommissionNetwork : ICommissionNetwork {

    companion object {
        fun shared(): CommissionNetwork = KoinPlatform.getKoin().get<CommissionNetwork>()
    }

    val json: Json = AppJson.json

    override suspend fun createEarningAsync(request: CreateCommissionEarningRequest): Result<CreateCommissionEarningResponse> {
        // A fresh key per call, created outside the request builder, so anything that resends this
        // same request carries the same Idempotency-Key, while a new call never reuses one.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "CommissionNetwork"
        val op = "createEarning"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/commission/", "CREATE_COMMISSION_EARNING")
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so that error responses can be mapped from
            // their payload; a failed read returns its failure unchanged.
            val body = readCappedResponseBody(response, tag, op).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // An empty 2xx body is reported as a distinct server error rather than left to fail as
            // a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // Decode failures on a 2xx response become Server errors carrying the status, kept
            // apart from transport failures, which become Network errors.
            try {
                val decoded = json.decodeFromString(CreateCommissionEarningResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Checked before IOException, which it extends.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    override suspend fun getMyEarningsAsync(
        page: Int,
        pageSize: Int,
    ): Result<PageResponseWithPath<CommissionEarning>> {
        val query = mapOf(
            "page" to page.toString(),
            "page_size" to pageSize.toString(),
        )
        // Failures from executeQuery are passed through unchanged.
        val body = executeQuery(OP_MY_EARNINGS, query, PATH_MY_EARNINGS).getOrElse {
            return Result.failure(it)
        }
        return CollectionDecoder.pageWithPath(
            body = body,
            pageItemsElementSerializer = CommissionEarning.serializer(),
            json = json,
            listEnvelopeSerializer = PageWithPathResponse.serializer(CommissionEarning.serializer()),
        )
    }
}
