package com.seldaro.commerce.feature.inventory.product.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.product.network.CreateProductRequest
import com.seldaro.core.feature.product.network.CreateProductResponse
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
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
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

// Posts product retrieve and create requests to the inventory product endpoints
// and passes the decoded response (or null on any failure) to a callback.
class ProductNetwork : IProductNetwork {

	companion object {
		/**
		 * Throws unless ProductNetwork is registered in Koin beforehand.
		 */
		fun shared(): ProductNetwork = KoinPlatform.getKoin().get<ProductNetwork>()
	}

	val json: Json = AppJson.json

	override suspend fun retrieve(request: RetrieveProductRequest?, onResult: (RetrieveProductResponse?) -> Unit) {
		// Retrieve and create share one path and differ only by the key name.
		val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "RETRIEVE_PRODUCT")
		try {
			// Each call makes a new key, so repeating a call is never deduplicated by it.
			val idempotencyKey = IdempotencyKey.fresh()
			val r = seldaroClient.post(endPoint) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}
			val raw: String = r.bodyAsText()
			// An empty body yields null before the status is checked, so an error status with no
			// body logs as a missing payload, not as HTTP.
			if (raw.isBlank()) {
				SeldaroLogger.e("ProductNetwork", "retrieve: null response or payload")
				onResult(null)
				return
			}
			SeldaroLogger.d("ProductNetwork", "retrieve: success")
			// A non-2xx body is never decoded, even when it is JSON.
			if (!r.status.isSuccess()) {
				SeldaroLogger.e("ProductNetwork", "retrieve: HTTP ${r.status.value}")
				onResult(null)
				return
			}
			// A decode failure throws into the catch below, so malformed JSON also ends as null.
			val decoded: RetrieveProductResponse? = json.decodeFromString(raw)
			onResult(decoded)
		} catch (e: CancellationException) {
			throw e
		} catch (error: Throwable) {
			SeldaroLogger.e("ProductNetwork", "retrieve failed: ${error.message}", error)
			onResult(null)
		}
	}

	override suspend fun create(request: CreateProductRequest?, onResult: (CreateProductResponse?) -> Unit) {
		val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "CREATE_PRODUCT")
		try {
			val idempotencyKey = IdempotencyKey.fresh()
			val r = seldaroClient.post(endPoint) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}
			val raw: String = r.bodyAsText()
			if (raw.isBlank()) {
				SeldaroLogger.e("ProductNetwork", "create: null response or payload")
				onResult(null)
				return
			}
			SeldaroLogger.d("ProductNetwork", "create: success")
			if (!r.status.isSuccess()) {
				SeldaroLogger.e("ProductNetwork", "create: HTTP ${r.status.value}")
				onResult(null)
				return
			}
			val decoded: CreateProductResponse? = json.decodeFromString(raw)
			onResult(decoded)
		} catch (e: CancellationException) {
			throw e
		} catch (error: Throwable) {
			SeldaroLogger.e("ProductNetwork", "create failed: ${error.message}", error)
			onResult(null)
		}
	}

}
