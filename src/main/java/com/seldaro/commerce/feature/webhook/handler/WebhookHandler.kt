/*
 * Wraps webhook operations for one business. Each callback method builds a request object from its
 * arguments and passes it, with the caller's onResult, to the injected network. The Async variants
 * build the same requests but send them through WebhookNetwork.shared() and return that call's
 * result directly. The webhook and delivery-log lists exposed here are read from the injected
 * repository, and this class never writes to them. Both dependencies are resolved from SeldaroKoin
 * when the handler is constructed, so it must be set up first.
 */
package com.seldaro.commerce.feature.webhook.handler

import com.seldaro.commerce.feature.webhook.network.IWebhookNetwork
import com.seldaro.commerce.feature.webhook.network.WebhookNetwork
import com.seldaro.commerce.feature.webhook.repository.IWebhookRepository
import com.seldaro.core.feature.webhook.model.WebhookDeliveryLog
import com.seldaro.core.feature.webhook.model.WebhookSubscription
import com.seldaro.core.feature.webhook.network.ListWebhooksRequest
import com.seldaro.core.feature.webhook.network.RetrieveDeliveryLogsRequest
import com.seldaro.core.feature.webhook.network.SubscribeWebhookRequest
import com.seldaro.core.feature.webhook.network.TestWebhookRequest
import com.seldaro.core.feature.webhook.network.UnsubscribeWebhookRequest
import com.seldaro.commerce.feature.webhook.network.WebhookDeliveryLogResponse
import com.seldaro.core.feature.webhook.network.WebhookSubscriptionResponse
import kotlinx.coroutines.flow.StateFlow

/**
 * Webhook management handler.
 */
class WebhookHandler {

    private val network: IWebhookNetwork = com.seldaro.core.di.SeldaroKoin.get()
    private val repository: IWebhookRepository = com.seldaro.core.di.SeldaroKoin.get()

    /**
     * Custom getters with no backing field, so each read returns the repository's current flow
     * instead of one captured at construction.
     */
    val webhooks: StateFlow<List<WebhookSubscription>> get() = repository.webhooks
    val deliveryLogState: StateFlow<List<WebhookDeliveryLog>> get() = repository.deliveryLogs

    /**
     * Passes url, events and label by name; events defaults to a one-element list holding "*".
     */
    suspend fun subscribe(
        businessId: String,
        url: String,
        events: List<String> = listOf("*"),
        label: String = "",
        onResult: (WebhookSubscriptionResponse?) -> Unit,
    ) {
        network.subscribe(
            SubscribeWebhookRequest(businessId, url = url, events = events, label = label),
            onResult = onResult,
        )
    }

    suspend fun unsubscribe(id: String, businessId: String, onResult: (WebhookSubscriptionResponse?) -> Unit) {
        network.unsubscribe(UnsubscribeWebhookRequest(id, businessId), onResult = onResult)
    }

    suspend fun list(
        businessId: String, page: Int = 1, limit: Int = 50,
        onResult: (WebhookSubscriptionResponse?) -> Unit,
    ) {
        network.list(ListWebhooksRequest(businessId, page, limit), onResult = onResult)
    }

    /**
     * Builds the request from businessId alone, so page and limit take ListWebhooksRequest's own
     * defaults, not the 1 and 50 used by list.
     */
    suspend fun refreshWebhooks(businessId: String) {
        network.list(ListWebhooksRequest(businessId)) { resp ->
            resp?.payload?.webhooks
        }
    }

    /**
     * The event sent defaults to "test.ping" when the caller names none.
     */
    suspend fun test(
        id: String, businessId: String, event: String = "test.ping",
        onResult: (WebhookSubscriptionResponse?) -> Unit,
    ) {
        network.test(TestWebhookRequest(id, businessId, event), onResult = onResult)
    }

    suspend fun deliveryLogs(
        businessId: String, webhookId: String = "", page: Int = 1, limit: Int = 50,
        onResult: (WebhookDeliveryLogResponse?) -> Unit,
    ) {
        // RetrieveDeliveryLogsRequest takes webhookId before businessId, the reverse of this
        // method's parameter order; swapping them would send each value in the other's place.
        network.deliveryLogs(RetrieveDeliveryLogsRequest(webhookId, businessId, page, limit), onResult = onResult)
    }

    // Async
    suspend fun subscribeAsync(businessId: String, url: String, events: List<String> = listOf("*"), label: String = "") =
        WebhookNetwork.shared().subscribeAsync(SubscribeWebhookRequest(businessId, url = url, events = events, label = label))

    /**
     * Like the other Async methods, this goes through WebhookNetwork.shared() rather than the
     * injected network field.
     */
    suspend fun unsubscribeAsync(id: String, businessId: String) =
        WebhookNetwork.shared().unsubscribeAsync(UnsubscribeWebhookRequest(id, businessId))

    suspend fun listAsync(businessId: String, page: Int = 1, limit: Int = 50) =
        WebhookNetwork.shared().listAsync(ListWebhooksRequest(businessId, page, limit))

    suspend fun testAsync(id: String, businessId: String, event: String = "test.ping") =
        WebhookNetwork.shared().testAsync(TestWebhookRequest(id, businessId, event))

    suspend fun deliveryLogsAsync(businessId: String, webhookId: String = "", page: Int = 1, limit: Int = 50) =
        WebhookNetwork.shared().deliveryLogsAsync(RetrieveDeliveryLogsRequest(webhookId, businessId, page, limit))

    companion object {
        // Returns whatever SeldaroKoin has registered for WebhookHandler rather than constructing
        // a new one.
        fun shared(): WebhookHandler = com.seldaro.core.di.SeldaroKoin.get()
    }
}
