package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.CreateComputeTemplateRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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

import org.koin.mp.KoinPlatform

public class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    // Template creation call: sends the request, reads the response body,
    // and maps each outcome to a Result.
    public override suspend fun createTemplateAsync(
        request: CreateComputeTemplateRequest,
    ): Result<RetrieveComputeTemplateResponse> {
        // The key is generated once per call, before the try, so every request made by this call
        // carries the same key and a new call always gets a new one.
        val idempotencyKey = IdempotencyKey.fresh()
        val ds = decoder
        val componentName = "ComputeTemplateNetwork"
        val method = "createTemplate"
        return try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compute",
                "/templates/create",
            )
            val httpResponse: HttpResponse = client.post {
                this.method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = httpResponse.status.value
            // The body is read for every status, so error responses can be mapped below; a failed
            // read returns its own failure unchanged.
            val responseText = httpResponse.readCappedResponseBody(componentName, method).getOrElse { return Result.failure(it) }
            if (httpResponse.status.isSuccess()) {
                // A 2xx with a blank body is a failure, since there is nothing to decode into a
                // template.
                if (responseText.isBlank()) {
                    val err = ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = statusCode,
                    )
                    SeldaroLogger.e(componentName, "$method: blank response body")
                    return Result.failure(err)
                }
                try {
                    val decoded = ds.decodeFromString(RetrieveComputeTemplateResponse.serializer(), responseText)
                    SeldaroLogger.d(componentName, "$method: success")
                    Result.success(decoded)
                } catch (decode: CancellationException) {
                    throw decode
                } catch (decode: Exception) {
                    val err = ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decode.message}",
                        statusCode = statusCode,
                    )
                    SeldaroLogger.e(componentName, "$method: 2xx body failed to decode: ${decode.message}", decode)
                    Result.failure(err)
                }
            } else {
                SeldaroLogger.e(componentName, "$method: HTTP error ($statusCode)")
                Result.failure(
                    apiErrorForErrorBody(httpStatusCode = statusCode, body = responseText),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(componentName, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(componentName, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(componentName, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(componentName, "$method failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

    companion object {
        /**
         * Resolves from the Koin root scope; this needs Koin started with this class registered.
         */
        fun shared(): ComputeTemplateNetwork = KoinPlatform.getKoin().rootScope.get()
    }

}
