/*
 * Posts a deliver-order request as JSON and reports the outcome through onResult as an
 * UpdateFulfillmentResponse or null. invoke reads the endpoint from shared config and sends the
 * request with a key from IdempotencyKey.fresh() in the Idempotency-Key header. A blank body, a
 * status outside the success range or an error thrown inside the try all end in null.
 */
package com.seldaro.commerce.feature.fulfillment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.fulfillment.network.DeliverOrderRequest
import com.seldaro.core.feature.fulfillment.network.UpdateFulfillmentResponse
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

 internal class DeliverOrderBlock(
     val onResult: (UpdateFulfillmentResponse?) -> Unit,
     val network: FulfillmentNetwork,
     val request: DeliverOrderRequest?) {
     suspend inline operator fun invoke() {
         // Resolved before the try, so a failure here propagates to the caller without any
         // onResult call.
         val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/fulfillment/", "DELIVER_ORDER")
         try {
             val idempotencyKey = IdempotencyKey.fresh()

             val response = seldaroClient.post {
                 method = HttpMethod.Post
                 url(endpoint)
                 contentType(ContentType.Application.Json)
                 header("Idempotency-Key", idempotencyKey)
                 setBody(request)
             }

             val body = response.bodyAsText()
             if (body.isBlank()) {
                 onResult(null)
                 return
             }
             // Reached only with a non-blank body. An error status is logged with its numeric code
             // before null is passed on.
             if (!response.status.isSuccess()) {
                 SeldaroLogger.e("FulfillmentNetwork", "deliverOrder: HTTP ${response.status.value}")
                 onResult(null)
                 return
             }

             onResult(network.json.decodeFromString(UpdateFulfillmentResponse.serializer().nullable, body))
         } catch (e: CancellationException) {
             throw e
         } catch (e: Throwable) {
             SeldaroLogger.e("FulfillmentNetwork", "deliverOrder failed", e)
             onResult(null)
         }
     }
 }
