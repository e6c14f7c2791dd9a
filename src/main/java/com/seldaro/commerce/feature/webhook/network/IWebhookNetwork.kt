/*
 * Declares the webhook subscription network calls: list, subscribe, unsubscribe, fetch delivery
 * logs, and send a test. Each call suspends and reports its outcome through a callback that
 * receives a nullable response.
 */
package com.seldaro.commerce.feature.webhook.network

import com.seldaro.core.feature.webhook.network.ListWebhooksRequest
import com.seldaro.core.feature.webhook.network.RetrieveDeliveryLogsRequest
import com.seldaro.core.feature.webhook.network.SubscribeWebhookRequest
import com.seldaro.core.feature.webhook.network.TestWebhookRequest
import com.seldaro.core.feature.webhook.network.UnsubscribeWebhookRequest
import com.seldaro.core.feature.webhook.network.WebhookSubscriptionResponse

internal interface IWebhookNetwork {
    suspend fun list(request: ListWebhooksRequest, onResult: (WebhookSubscriptionResponse?) -> Unit)
    suspend fun subscribe(request: SubscribeWebhookRequest, onResult: (WebhookSubscriptionResponse?) -> Unit)
    suspend fun unsubscribe(request: UnsubscribeWebhookRequest, onResult: (WebhookSubscriptionResponse?) -> Unit)
    /**
     * Unlike the other four calls, this one answers with a delivery-log response rather than a
     * subscription response.
     */
    suspend fun deliveryLogs(request: RetrieveDeliveryLogsRequest, onResult: (WebhookDeliveryLogResponse?) -> Unit)
    suspend fun test(request: TestWebhookRequest, onResult: (WebhookSubscriptionResponse?) -> Unit)
}
