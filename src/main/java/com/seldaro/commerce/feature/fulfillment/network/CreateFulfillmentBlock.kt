/*
 * Sends one create-fulfillment call as a JSON POST and hands the outcome to onResult instead of
 * returning it. invoke resolves the endpoint from shared config, then posts the request with an
 * idempotency header. It gives onResult the decoded response or null. Failures inside the try are
 * logged and become null, while cancellation is rethrown.
 */
package com.seldaro.commerce.feature.fulfillment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.fulfillment.network.CreateFulfillmentRequest
import com.seldaro.core.feature.fulfillment.network.CreateFulfillmentResponse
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
import kotlinx.serialization.builtins.nullable

 internal class CreateFulfillmentBlock(
     val onResult: (CreateFulfillmentResponse?) -> Unit,
     val network: FulfillmentNetwork,
     val request: CreateFulfillmentRequest?) {
     suspend inline operator fun invoke() {
         // This lookup sits outside the try, so if it throws, the exception reaches the caller and
         // onResult is never called.
         val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/fulfillment/", "CREATE_FULFILLMENT")
         try {
             // The key is taken once per invoke and sent in the Idempotency-Key header.
             val idempotencyKey = IdempotencyKey.fresh()

             val response = seldaroClient.post {
                 method = HttpMethod.Post
                 url(endpoint)
                 contentType(ContentType.Application.Json)
                 header("Idempotency-Key", idempotencyKey)
                 setBody(request)
             }

             val body = response.bodyAsText()
             // A blank body is tested before the status, so an empty error response gives null
             // with no log line.
             if (body.isBlank()) {
                 onResult(null)
                 return
             }
             if (!response.status.isSuccess()) {
                 SeldaroLogger.e("FulfillmentNetwork", "create: HTTP ${response.status.value}")
                 onResult(null)
                 return
             }

             // The nullable serializer turns a JSON null body into a null result, and malformed
             // JSON falls to the catch below.
             onResult(network.json.decodeFromString(CreateFulfillmentResponse.serializer().nullable, body))
         } catch (e: CancellationException) {
             throw e
         } catch (e: Throwable) {
             SeldaroLogger.e("FulfillmentNetwork", "create failed", e)
             onResult(null)
         }
     }
 }
