/*
 * Exercises transactional email, subscriber lists, marketing campaigns and customer segments
 * through the SDK's email, email-marketing and campaign networks. Each call is awaited inside
 * runBlocking and is either unwrapped with getOrThrow or checked with isFailure. Each test builds
 * its own data under the business from CommerceApp.start and then asserts the results and refusals
 * the networks are expected to give. These include template placeholders being filled, an address
 * being kept only once, and the status rules for campaigns.
 */
package com.seldaro.commerce.backend

import com.seldaro.commerce.feature.campaign.network.CampaignNetwork
import com.seldaro.commerce.feature.email.network.EmailMarketingNetwork
import com.seldaro.commerce.feature.email.network.EmailNetwork
import com.seldaro.core.feature.campaign.network.CreateCampaignRequest
import com.seldaro.core.feature.campaign.network.CreateSegmentRequest
import com.seldaro.core.feature.campaign.network.RetrieveCampaignRequest
import com.seldaro.core.feature.campaign.network.RetrieveSegmentRequest
import com.seldaro.core.feature.email.model.EmailCampaignStatus
import com.seldaro.core.feature.email.model.EmailStatus
import com.seldaro.core.feature.email.network.CancelEmailCampaignRequest
import com.seldaro.core.feature.email.network.CreateEmailCampaignRequest
import com.seldaro.core.feature.email.network.CreateMarketingTemplateRequest
import com.seldaro.core.feature.email.network.DeleteEmailTemplateRequest
import com.seldaro.core.feature.email.network.RetrieveEmailCampaignStatsRequest
import com.seldaro.core.feature.email.network.RetrieveEmailLogsRequest
import com.seldaro.core.feature.email.network.RetrieveEmailSubscribersRequest
import com.seldaro.core.feature.email.network.RetrieveMarketingTemplatesRequest
import com.seldaro.core.feature.email.network.SaveEmailTemplateRequest
import com.seldaro.core.feature.email.network.SendEmailCampaignRequest
import com.seldaro.core.feature.email.network.SendEmailRequest
import com.seldaro.core.feature.email.network.SubscribeEmailRequest
import com.seldaro.core.feature.email.network.UnsubscribeEmailRequest
import com.seldaro.core.feature.email.network.UpdateMarketingTemplateRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Email sends, subscribers, marketing campaigns and customer segments through the SDK's own networks on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class EmailCampaignOnBackendTest {
    /**
     * JUnit 4 creates the class anew for each test, so every test starts from the business this
     * returns.
     */
    private val business = CommerceApp.start()

    @Test
    fun anEmailFromATemplateIsSentAndLogged() = runBlocking {
        val email = EmailNetwork.shared()
        // The subject carries a {{name}} placeholder, which the send below fills.
        val template = email.saveTemplateAsync(SaveEmailTemplateRequest("receipt", "Thanks, {{name}}", "<p>Paid</p>", businessId = business.id)).getOrThrow().payload!!
        // The send names the template by its name, receipt, rather than its id, and supplies the
        // value for name. Its logId finds the matching log entry.
        val sent = email.sendAsync(SendEmailRequest("asha@example.com", "receipt", variables = mapOf("name" to "Asha"), businessId = business.id)).getOrThrow()
        val log = email.retrieveLogsAsync(RetrieveEmailLogsRequest(business.id)).getOrThrow().payload.single { it.id == sent.logId }
        // Worked result: Thanks, {{name}} with name set to Asha becomes Thanks, Asha.
        assertEquals(Triple("asha@example.com", "Thanks, Asha", EmailStatus.SENT), Triple(log.to, log.subject, log.status))
        email.deleteTemplateAsync(DeleteEmailTemplateRequest(template.id)).getOrThrow()
        // Once the template is deleted, a send that names it fails.
        assertTrue(email.sendAsync(SendEmailRequest("asha@example.com", "receipt", businessId = business.id)).isFailure)
        // A malformed recipient fails even when a subject is given and no template is named.
        assertTrue(email.sendAsync(SendEmailRequest("not-an-address", subject = "Hi")).isFailure)
    }

    @Test
    fun subscribersAreOneAnAddressAndUnsubscribeKeepsThem() = runBlocking {
        val mail = EmailMarketingNetwork.shared()
        listOf("a@example.com", "b@example.com", "A@example.com").forEach { mail.subscribeAsync(SubscribeEmailRequest(it, businessId = business.id, lists = listOf("news"))).getOrThrow() }
        // Unsubscribing keeps the subscriber record and only sets isSubscribed to false.
        assertEquals(false, mail.unsubscribeAsync(UnsubscribeEmailRequest("b@example.com", business.id)).getOrThrow().payload!!.isSubscribed)
        assertTrue(mail.unsubscribeAsync(UnsubscribeEmailRequest("nobody@example.com", business.id)).isFailure)
        val news = mail.retrieveSubscribersAsync(RetrieveEmailSubscribersRequest(business.id, list = "news")).getOrThrow().payload
        // Both addresses stay on the news list, with b marked unsubscribed, in the order they were
        // subscribed.
        assertEquals(listOf("a@example.com" to true, "b@example.com" to false), news.map { it.email to it.isSubscribed })
        // Filtering on isSubscribed true drops b.
        assertEquals(listOf("a@example.com"), mail.retrieveSubscribersAsync(RetrieveEmailSubscribersRequest(business.id, "news", isSubscribed = true)).getOrThrow().payload.map { it.email })
    }

    @Test
    fun aCampaignIsSentToItsListAndItsStatsCounted() = runBlocking {
        val mail = EmailMarketingNetwork.shared()
        listOf("c@example.com", "d@example.com").forEach { mail.subscribeAsync(SubscribeEmailRequest(it, businessId = business.id, lists = listOf("vip"))).getOrThrow() }
        // Unsubscribing d leaves c as the only active subscriber on vip.
        mail.unsubscribeAsync(UnsubscribeEmailRequest("d@example.com", business.id)).getOrThrow()
        val template = mail.createTemplateAsync(CreateMarketingTemplateRequest(business.id, "Sale", "Sale today", "<p>50% off</p>")).getOrThrow().payload!!
        // The recipients mix a list name, vip, with a direct address.
        val id = mail.createCampaignAsync(CreateEmailCampaignRequest(business.id, template.id, listOf("vip", "e@example.com"))).getOrThrow().payload!!.id
        // The local helper reads the stats afresh on every call, so counts from before and after
        // the send can be compared.
        fun stats() = runBlocking { mail.getCampaignStatsAsync(RetrieveEmailCampaignStatsRequest(id, business.id)).getOrThrow().let { it.totalRecipients to it.sentCount } }
        assertEquals(2 to 0, stats())
        assertEquals(EmailCampaignStatus.SENT, mail.sendCampaignAsync(SendEmailCampaignRequest(id, business.id)).getOrThrow().payload!!.status)
        assertEquals(2 to 2, stats())
        // A campaign that has been sent can be neither sent again nor cancelled.
        assertTrue(mail.sendCampaignAsync(SendEmailCampaignRequest(id, business.id)).isFailure)
        assertTrue(mail.cancelCampaignAsync(CancelEmailCampaignRequest(id, business.id)).isFailure)
        assertTrue(mail.getCampaignStatsAsync(RetrieveEmailCampaignStatsRequest("missing", business.id)).isFailure)
        // A campaign cannot be created from an unknown template id.
        assertTrue(mail.createCampaignAsync(CreateEmailCampaignRequest(business.id, "missing", listOf("vip"))).isFailure)
        mail.updateTemplateAsync(UpdateMarketingTemplateRequest(template.id, business.id, isActive = false)).getOrThrow()
        // Deactivating the template hides it from the isActive = true listing.
        assertTrue(mail.retrieveTemplatesAsync(RetrieveMarketingTemplatesRequest(business.id, isActive = true)).getOrThrow().payload.none { it.id == template.id })
    }

    @Test
    fun aDraftCampaignIsCancelledAndNotSent() = runBlocking {
        val mail = EmailMarketingNetwork.shared()
        val template = mail.createTemplateAsync(CreateMarketingTemplateRequest(business.id, "Note", "Note", "<p>n</p>")).getOrThrow().payload!!
        val id = mail.createCampaignAsync(CreateEmailCampaignRequest(business.id, template.id, listOf("f@example.com"))).getOrThrow().payload!!.id
        // A draft that has not been sent can be cancelled, and a cancelled campaign cannot then be
        // sent.
        assertEquals(EmailCampaignStatus.CANCELLED, mail.cancelCampaignAsync(CancelEmailCampaignRequest(id, business.id)).getOrThrow().payload!!.status)
        assertTrue(mail.sendCampaignAsync(SendEmailCampaignRequest(id, business.id)).isFailure)
    }

    @Test
    fun segmentsAreKeptApartFromCampaigns() = runBlocking {
        val campaigns = CampaignNetwork.shared()
        campaigns.createAsync(CreateCampaignRequest(business.id, "Spring", type = "SMS")).getOrThrow()
        campaigns.createSegmentAsync(CreateSegmentRequest(business.id, "Big spenders", criteriaType = "TOTAL_SPENT", criteriaOperator = "GT", criteriaValue = "5000")).getOrThrow()
        // The segments listing returns only the segment, not the SMS campaign made just before it.
        assertEquals(listOf("Big spenders"), campaigns.retrieveSegmentsAsync(RetrieveSegmentRequest(business.id)).getOrThrow().payload!!.map { it.name })
        // Nor does the campaign listing include the segment.
        assertTrue(campaigns.retrieveAsync(RetrieveCampaignRequest(business.id)).getOrThrow().payload.none { it.name == "Big spenders" })
    }
}
