package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.email.network.EmailCampaignResponse
import com.seldaro.core.feature.email.network.EmailSubscriberResponse
import com.seldaro.core.feature.email.network.SendEmailCampaignRequest
import com.seldaro.core.feature.email.network.SubscribeEmailRequest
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

class EmailMarketingNetwork {
	private val json: Json = Json

	/**
	 * Calls onResult exactly once with null on a blank body, a non-2xx status or any failure. On
	 * cancellation it is never called.
	 */
	suspend fun sendCampaign(
		request: SendEmailCampaignRequest?,
		onResult: (EmailCampaignResponse?) -> Unit,
	) {
		val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "campaign/send")

		try {
			// A new key is made on every call, so calling again counts as a new request rather
			// than a repeat of this one.
			val idempotencyKey = IdempotencyKey.fresh()
			val response = seldaroClient.post(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}

			val responseText = response.bodyAsText()
			// A blank body is treated as no result, even on a 2xx status, since decoding empty
			// text would throw.
			if (responseText.isBlank()) {
				SeldaroLogger.e(TAG, "sendCampaign: null response")
				onResult(null)
				return
			}

			SeldaroLogger.d(TAG, "sendCampaign: success")

			if (!response.status.isSuccess()) {
				SeldaroLogger.e(TAG, "sendCampaign: HTTP ${response.status.value}")
				onResult(null)
				return
			}

			// The nullable serializer turns a literal JSON null body into null instead of an
			// error.
			val result = json.decodeFromString(EmailCampaignResponse.serializer().nullable, responseText)
			onResult(result)
		} catch (e: Throwable) {
			// Cancellation is rethrown so the coroutine stops as asked; it is never reported
			// through onResult.
			if (e is CancellationException) throw e
			SeldaroLogger.e(TAG, "sendCampaign failed: ${e.message}", e)
			onResult(null)
		}
	}

	suspend fun subscribe(
		request: SubscribeEmailRequest?,
		onResult: (EmailSubscriberResponse?) -> Unit,
	) {
		val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "subscriber/subscribe")

		try {
			val idempotencyKey = IdempotencyKey.fresh()
			val response = seldaroClient.post(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}

			val responseText = response.bodyAsText()
			if (responseText.isBlank()) {
				SeldaroLogger.e(TAG, "subscribe: null response")
				onResult(null)
				return
			}

			SeldaroLogger.d(TAG, "subscribe: success")

			if (!response.status.isSuccess()) {
				SeldaroLogger.e(TAG, "subscribe: HTTP ${response.status.value}")
				onResult(null)
				return
			}

			val result = json.decodeFromString(EmailSubscriberResponse.serializer().nullable, responseText)
			onResult(result)
		} catch (e: Throwable) {
			if (e is CancellationException) throw e
			SeldaroLogger.e(TAG, "subscribe failed: ${e.message}", e)
			onResult(null)
		}
	}

	private companion object {
		private const val TAG = "EmailMarketingNetwork"
	}
}
