/*
 * Exercises WhatsApp messaging and notifications through the SDK. This covers WhatsApp configs,
 * templates and sends, plus the notification inbox, business connection requests, per-provider
 * configs, per-user preferences and notification templates. whatsAppFor gives a business a config
 * and an order_ready template, which the WhatsApp sends depend on. One test switches the shared
 * AppConfig to the business app type and restores the earlier type in finally. Results are
 * unwrapped inside runBlocking or bridged from callbacks with awaitCall.
 */
package com.seldaro.commerce.backend

import com.seldaro.business.feature.businessConnection.network.BusinessConnectionNetwork
import com.seldaro.business.feature.business.network.BusinessNetwork
import com.seldaro.commerce.feature.notification.config.network.NotificationConfigNetwork
import com.seldaro.commerce.feature.notification.network.NotificationNetwork
import com.seldaro.commerce.feature.notification.preferences.network.NotificationPreferencesNetwork
import com.seldaro.commerce.feature.notification.template.handler.NotificationTemplateHandler
import com.seldaro.commerce.feature.notification.viewModel.NotificationViewModel
import com.seldaro.commerce.feature.whatsapp.network.WhatsBaseNetwork
import com.seldaro.core.app.AppConfig
import com.seldaro.core.app.AppType
import com.seldaro.core.feature.business.business.network.CreateBusinessRequest
import com.seldaro.core.feature.business.connection.network.BusinessConnectionCreateRequest
import com.seldaro.core.feature.business.connection.network.BusinessConnectionRetrieveRequest
import com.seldaro.core.feature.notification.config.model.NotificationProvider
import com.seldaro.core.feature.notification.config.network.CreateNotificationConfigRequest
import com.seldaro.core.feature.notification.network.AcceptConnectionRequest
import com.seldaro.core.feature.notification.network.NotificationRetrieveRequest
import com.seldaro.core.feature.notification.network.SendBulkNotificationRequest
import com.seldaro.core.feature.notification.network.SendNotificationRequest
import com.seldaro.core.feature.notification.preferences.network.CreateNotificationPreferencesRequest
import com.seldaro.core.feature.notification.preferences.network.UpdateNotificationPreferencesRequest
import com.seldaro.core.feature.whatsapp.model.WhatsAppMessageStatus
import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplateCategory
import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplateComponent
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppConfigRequest
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppTemplateRequest
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppConfigRequest
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppMessagesRequest
import com.seldaro.core.feature.whatsapp.network.SendBulkWhatsAppTemplateMessageRequest
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppMessageRequest
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppTemplateMessageRequest
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppConfigRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** WhatsApp sends and notifications (inboxes, connection requests, providers, preferences, templates) through the SDK on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessagingOnBackendTest {
    private val business = CommerceApp.start()
    /**
     * One WhatsBaseNetwork from shared() serves this instance's tests and the whatsAppFor helper.
     */
    private val wa = WhatsBaseNetwork.shared()

    /**
     * Must run before any send for the business. Sends fail without a config, and template sends
     * look up order_ready by name.
     */
    private fun whatsAppFor(businessId: String) = runBlocking {
        wa.createConfigAsync(CreateWhatsAppConfigRequest(businessId, "15550001111", "token-123456", "verify-123")).getOrThrow()
        // The body has two positional placeholders, {{1}} and {{2}}, which are filled in order
        // from templateParams.
        wa.createTemplateAsync(CreateWhatsAppTemplateRequest(businessId, "order_ready", category = WhatsAppTemplateCategory.UTILITY,
            components = listOf(WhatsAppTemplateComponent(type = "BODY", text = "Hi {{1}}, order {{2}} is ready")))).getOrThrow()
    }

    @Test
    fun whatsAppSendsAreRecordedAndReadBack() = runBlocking {
        whatsAppFor(business.id)
        val sent = wa.sendTemplateMessageAsync(SendWhatsAppTemplateMessageRequest(business.id, "+14155550100", "order_ready", templateParams = listOf("Asha", "42")))
            .getOrThrow().payload!!
        // Worked render: Asha and 42 fill {{1}} and {{2}}. fromPhone is expected to be the number
        // given to the config.
        assertEquals(listOf("Hi Asha, order 42 is ready", "15550001111", "SENT"), listOf(sent.content, sent.fromPhone, sent.status.name))
        // The stored message id is expected to carry the wamid. prefix.
        assertTrue(sent.metaMessageId.startsWith("wamid."))
        val reply = wa.sendMessageAsync(SendWhatsAppMessageRequest(business.id, "+14155550100", "Thanks!")).getOrThrow().payload!!
        // A free-text reply to the same number joins the conversation the template send started.
        assertEquals(sent.conversationId, reply.conversationId)
        // The second number, 0123, is malformed. The batch still succeeds, with that entry marked
        // FAILED and errorCode invalid_recipient, instead of the whole call failing.
        val bulk = wa.sendBulkTemplateMessageAsync(SendBulkWhatsAppTemplateMessageRequest(business.id, listOf("+447700900123", "0123"), "order_ready",
            templateParams = listOf("Ben", "43"))).getOrThrow().payload
        assertEquals(listOf(WhatsAppMessageStatus.SENT, WhatsAppMessageStatus.FAILED), bulk.map { it.status })
        assertEquals("invalid_recipient", bulk[1].errorCode)
        val thread = wa.retrieveMessagesAsync(RetrieveWhatsAppMessagesRequest(business.id, to = "+14155550100")).getOrThrow().payload
        // Filtering by recipient leaves out the bulk sends and returns the two messages in the
        // order they were sent.
        assertEquals(listOf("Hi Asha, order 42 is ready", "Thanks!"), thread.map { it.content })
        // Of this business's messages, only the bad bulk entry has status FAILED.
        assertEquals(1, wa.retrieveMessagesAsync(RetrieveWhatsAppMessagesRequest(business.id, status = "FAILED")).getOrThrow().payload.size)
    }

    @Test
    fun whatsAppRefusesSendsItCannotMake() = runBlocking {
        // A separate business id keeps this test's config apart from the one the other WhatsApp
        // test creates.
        val shop = "wa-rules-shop"
        // With no config yet, a send fails.
        assertTrue(wa.sendMessageAsync(SendWhatsAppMessageRequest(shop, "+14155550100", "Hi")).isFailure)
        whatsAppFor(shop)
        // A second config for the same business is refused.
        assertTrue(wa.createConfigAsync(CreateWhatsAppConfigRequest(shop, "1", "t", "v")).isFailure)
        // The template has two placeholders, so a single parameter is refused.
        assertTrue(wa.sendTemplateMessageAsync(SendWhatsAppTemplateMessageRequest(shop, "+14155550100", "order_ready", templateParams = listOf("Asha"))).isFailure)
        assertTrue(wa.sendTemplateMessageAsync(SendWhatsAppTemplateMessageRequest(shop, "+14155550100", "no_such_template")).isFailure)
        val config = wa.retrieveConfigAsync(RetrieveWhatsAppConfigRequest(shop)).getOrThrow().payload!!
        wa.updateConfigAsync(UpdateWhatsAppConfigRequest(config.id, shop, isActive = false)).getOrThrow()
        // Once the config is deactivated, sends fail again.
        assertTrue(wa.sendMessageAsync(SendWhatsAppMessageRequest(shop, "+14155550100", "Hi")).isFailure)
        // deleteConfig answers through its callback with the message Deleted, and after that
        // retrieveConfig gives null.
        assertEquals("Deleted", awaitCall { done -> wa.deleteConfig(shop, done) }!!.message)
        assertNull(awaitCall { done -> wa.retrieveConfig(RetrieveWhatsAppConfigRequest(shop), done) })
    }

    @Test
    fun connectionRequestIsShownAndAcceptedInTheBusinessApp() {
        // A second business owned by the same user forms the other side of the connection.
        val other = runBlocking { BusinessNetwork.shared().createAsync(CreateBusinessRequest(userId = CommerceApp.userId, name = "Supplier Co")).getOrThrow().payload!! }
        // Creating this connection is expected to raise the BUSINESS_CONNECTION notification read
        // below.
        runBlocking { BusinessConnectionNetwork.shared().createAsync(BusinessConnectionCreateRequest(CommerceApp.userId, "", other.id, business.id)).getOrThrow() }
        val config = AppConfig.shared()
        // The current type is kept so that finally can put it back even if an assertion fails, and
        // the switch does not outlast this test.
        val appType = config.appType
        config.appType = AppType.BUSINESS
        try {
            val vm = NotificationViewModel(business)
            vm.retrieve()
            val request = vm.allData.await { list -> list.any { it.notificationType == "BUSINESS_CONNECTION" } }.first { it.notificationType == "BUSINESS_CONNECTION" }
            vm.acceptConnectionRequest(request)
            // Accepting is expected to mark the notification read, with isRead at 1.
            vm.allData.await { list -> list.any { it.id == request.id && it.isRead == 1 } }
            val connection = runBlocking { BusinessConnectionNetwork.shared().retrieveAsync(BusinessConnectionRetrieveRequest(business.id)).getOrThrow().payload.single() }
            // The connection itself becomes ACCEPTED with isAccepted at 1.
            assertEquals("ACCEPTED" to 1, connection.status to connection.isAccepted)
            val again = runBlocking { NotificationNetwork.shared().acceptConnectionRequestAsync(AcceptConnectionRequest(business.id, CommerceApp.userId, request)) }
            // Accepting the same request a second time through the network fails.
            assertTrue(again.isFailure)
        } finally {
            config.appType = appType
        }
    }

    @Test
    fun notificationsReachTheUserAndTheBusinessInbox() = runBlocking {
        val net = NotificationNetwork.shared()
        val direct = net.sendAsync(SendNotificationRequest(userId = CommerceApp.userId, businessId = business.id, title = "Order shipped", message = "On its way"))
            .getOrThrow().payload!!
        // A send with no type given is expected back as GENERAL, marked sent and unread.
        assertEquals(Triple("GENERAL", 1, 0), Triple(direct.notificationType, direct.isSent, direct.isRead))
        net.sendToAllAsync(SendBulkNotificationRequest(business.id, title = "Sale", message = "20% off today")).getOrThrow()
        val inbox = net.retrieveAsync(NotificationRetrieveRequest(business.id, CommerceApp.userId)).getOrThrow().payload.map { it.title }
        // Filtered down to these two titles, the user's inbox shows the later Sale before Order
        // shipped.
        assertEquals(listOf("Sale", "Order shipped"), inbox.filter { it in setOf("Sale", "Order shipped") })
        // The bulk message reaches the user's inbox but not the business inbox.
        assertTrue("Sale" !in net.retrieveForBusinessAsync(NotificationRetrieveRequest(business.id, CommerceApp.userId)).getOrThrow().payload.map { it.title })
        // An unknown user fails, and so does the next request, which names neither a user nor a
        // business.
        assertTrue(net.sendAsync(SendNotificationRequest(userId = "no-such-user", title = "x", message = "y")).isFailure)
        assertTrue(net.sendAsync(SendNotificationRequest(title = "x", message = "y")).isFailure)
    }

    @Test
    fun providerConfigsAreOnePerProvider() = runBlocking {
        val configs = NotificationConfigNetwork.shared()
        // With no provider named, this config goes to the default provider and carries a
        // serverKey. The second config is for SMS.
        configs.createAsync(CreateNotificationConfigRequest(business.id, serverKey = "fcm-key")).getOrThrow()
        configs.createAsync(CreateNotificationConfigRequest(business.id, NotificationProvider.SMS, apiKey = "sms-key")).getOrThrow()
        // A second config for the default provider is refused, so each business has one config per
        // provider.
        assertTrue(configs.createAsync(CreateNotificationConfigRequest(business.id)).isFailure)
        assertEquals(listOf("sms-key"), configs.retrieveAsync(business.id, "SMS").getOrThrow().payload.map { it.apiKey })
        // An empty provider string returns both configs.
        assertEquals(2, configs.retrieveAsync(business.id, "").getOrThrow().payload.size)
    }

    @Test
    fun preferencesAreKeptPerUserAndReadBack() = runBlocking {
        val prefs = NotificationPreferencesNetwork.shared()
        val user = "prefs-user"
        // A quiet-hours start without an end is refused.
        assertTrue(prefs.createPreferencesAsync(CreateNotificationPreferencesRequest(user, quietHoursStart = "22:00")).isFailure)
        val saved = prefs.createPreferencesAsync(CreateNotificationPreferencesRequest(user, smsEnabled = false, quietHoursStart = "22:00", quietHoursEnd = "07:00"))
            .getOrThrow().payload!!
        // A second preferences record for the same user is refused.
        assertTrue(prefs.createPreferencesAsync(CreateNotificationPreferencesRequest(user)).isFailure)
        // The update changes only pushEnabled, and the other fields keep their saved values.
        prefs.updatePreferencesAsync(UpdateNotificationPreferencesRequest(saved.id, user, pushEnabled = false)).getOrThrow()
        val read = awaitCall { done -> prefs.retrievePreferences(user, done) }!!.payload!!
        // smsEnabled is false from the create, pushEnabled is false from the update, emailEnabled
        // is true as it was never set, and the quiet-hours start is as saved.
        assertEquals(listOf(false, false, true, "22:00"), listOf(read.smsEnabled, read.pushEnabled, read.emailEnabled, read.quietHoursStart))
        assertTrue(prefs.retrievePreferencesAsync("nobody").isFailure)
    }

    @Test
    fun templatesArePagedAndRendered() = runBlocking {
        val templates = NotificationTemplateHandler.shared()
        val shipped = templates.createAsync(business.id, "Shipped", "ORDER_SHIPPED", title = "Order {{order}} shipped", body = "Hi {{name}}, it is on its way")
            .getOrThrow()!!.payload!!
        // Two ORDER_SHIPPED templates, one of them on EMAIL, and one ORDER_PLACED template set up
        // the filters below.
        templates.createAsync(business.id, "Shipped mail", "ORDER_SHIPPED", channel = "EMAIL", subject = "Order {{order}}").getOrThrow()
        templates.createAsync(business.id, "Placed", "ORDER_PLACED").getOrThrow()
        val page = templates.listAsync(business.id, event = "ORDER_SHIPPED", limit = 1).getOrThrow()!!.payload!!
        // Worked paging: two templates match ORDER_SHIPPED and limit 1 returns one, so total is 2
        // and hasMore is true.
        assertEquals(listOf(2L, 1L), listOf(page.total, page.templates.size.toLong()))
        assertTrue(page.hasMore)
        // The first template gave no channel and is the one expected under PUSH, while the EMAIL
        // template is left out.
        assertEquals(listOf("Shipped"), templates.listAsync(business.id, channel = "PUSH", event = "ORDER_SHIPPED").getOrThrow()!!.payload!!.templates.map { it.name })
        val rendered = templates.renderAsync(shipped.id, business.id, mapOf("order" to "42", "name" to "Asha")).getOrThrow()!!.payload!!
        assertEquals("Order 42 shipped" to "Hi Asha, it is on its way", rendered.title to rendered.body)
        // Preview fills only the variables it is given, so {{name}} has no value and stays as
        // written.
        assertEquals("Hi {{name}}", templates.previewAsync(business.id, body = "Hi {{name}}", variables = mapOf("x" to "y")).getOrThrow()!!.payload!!.body)
        // Rendering an unknown template id fails.
        assertTrue(templates.renderAsync("no-such-template", business.id).isFailure)
    }
}
