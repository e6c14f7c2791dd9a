/*
 * Checks store-facing services end to end on a fresh business: store hours, the
 * pick–pack–ship–deliver flow and the delivery tracking it feeds, follows and ratings, feature
 * flags against the on-device rule, campaigns, suppliers, consent and data export, digital
 * downloads and webhooks. Most tests call the suspend Async variants inside runBlocking and treat
 * a refused step as a failed Result. Some use the callback variants instead, to check that a
 * refused call still calls back once with null and that a throwing callback is not called again.
 * Fulfillment writes the tracking record that DeliveryTrackingNetwork reads, so the order of those
 * calls matters.
 */
package com.seldaro.commerce.backend

import com.seldaro.commerce.feature.delivery.network.DeliveryTrackingNetwork
import com.seldaro.commerce.feature.experiment.handler.ExperimentHandler
import com.seldaro.commerce.feature.experiment.network.FeatureFlagNetwork
import com.seldaro.commerce.feature.follow.network.FollowNetwork
import com.seldaro.commerce.feature.fulfillment.network.FulfillmentNetwork
import com.seldaro.commerce.feature.rating.network.RatingNetwork
import com.seldaro.commerce.feature.rating.network.runGetSummary
import com.seldaro.commerce.feature.storehours.network.StoreHoursNetwork
import com.seldaro.commerce.feature.webhook.network.WebhookNetwork
import com.seldaro.core.feature.campaign.network.CreateCampaignRequest
import com.seldaro.core.feature.campaign.network.LaunchCampaignRequest
import com.seldaro.core.feature.campaign.network.LaunchCampaignResponse
import com.seldaro.core.feature.compliance.model.DataExportStatus
import com.seldaro.core.feature.compliance.network.CreateDataExportRequest
import com.seldaro.core.feature.compliance.network.DownloadDataExportRequest
import com.seldaro.core.feature.compliance.network.GrantConsentRequest
import com.seldaro.core.feature.compliance.network.RevokeConsentRequest
import com.seldaro.core.feature.delivery.network.TrackByOrderRequest
import com.seldaro.core.feature.experiment.network.CreateFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.EvaluateFeatureFlagRequest
import com.seldaro.core.feature.follow.network.FollowRequest
import com.seldaro.core.feature.follow.network.GetStatsRequest
import com.seldaro.core.feature.fulfillment.model.FulfillmentItem
import com.seldaro.core.feature.fulfillment.network.CreateFulfillmentRequest
import com.seldaro.core.feature.fulfillment.network.DeliverOrderRequest
import com.seldaro.core.feature.fulfillment.network.PackItemsRequest
import com.seldaro.core.feature.fulfillment.network.PickItemsRequest
import com.seldaro.core.feature.fulfillment.network.ShipOrderRequest
import com.seldaro.core.feature.inventory.supplier.network.CreateSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.RetrieveSupplierRequest
import com.seldaro.core.feature.rating.network.CreateRatingRequest
import com.seldaro.core.feature.rating.network.GetRatingSummaryRequest
import com.seldaro.core.feature.storehours.network.CreateStoreHoursRequest
import com.seldaro.core.feature.storehours.network.RetrieveStoreHoursRequest
import com.seldaro.core.feature.webhook.network.RetrieveDeliveryLogsRequest
import com.seldaro.core.feature.webhook.network.SubscribeWebhookRequest
import com.seldaro.core.feature.webhook.network.TestWebhookRequest
import com.seldaro.commerce.feature.campaign.network.CampaignNetwork
import com.seldaro.commerce.feature.compliance.network.ComplianceNetwork
import com.seldaro.commerce.feature.inventory.supplier.network.SupplierNetwork
import com.seldaro.commerce.feature.digital.network.DigitalProductCommerceNetwork
import com.seldaro.core.feature.digital.model.DigitalProduct
import com.seldaro.core.feature.digital.network.CreateDigitalProductRequest
import com.seldaro.core.feature.digital.network.DeliverDigitalProductRequest
import com.seldaro.core.feature.digital.network.RecordDownloadRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Store setup, fulfillment, follows, ratings, flags and webhooks through the SDK's own networks on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class StoreOpsOnBackendTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own business from start().
     */
    private val business = CommerceApp.start()

    @Test
    fun storeHoursAreSavedAndReadBack() = runBlocking {
        val hours = StoreHoursNetwork.shared()
        // Hours are saved against store s1 of this business.
        val saved = hours.createAsync(CreateStoreHoursRequest(business.id, "s1", is24Hours = true)).getOrThrow()
        assertEquals(saved.id, hours.retrieveAsync(RetrieveStoreHoursRequest(business.id, "s1")).getOrThrow().id)
        // A store id with no saved hours fails rather than returning an empty record.
        assertTrue(hours.retrieveAsync(RetrieveStoreHoursRequest(business.id, "other")).isFailure)
    }

    @Test
    fun fulfillmentStepsInOrderAndTrackingFollowsThem() = runBlocking {
        val net = FulfillmentNetwork.shared()
        // A fulfillment for order o1 with one line of two units.
        val id = net.createAsync(CreateFulfillmentRequest("o1", business.id, items = listOf(FulfillmentItem(productId = "p1", quantity = 2))))
            .getOrThrow().payload!!.id
        // Shipping before items are picked and packed is refused.
        assertTrue(net.shipOrderAsync(ShipOrderRequest(id, "DHL", "T1")).isFailure)
        // The whole quantity is picked, so packing can follow.
        net.pickItemsAsync(PickItemsRequest(id, listOf(FulfillmentItem(productId = "p1", quantity = 2, pickedQuantity = 2)))).getOrThrow()
        net.packItemsAsync(PackItemsRequest(id, weightKg = 1.5)).getOrThrow()
        assertEquals("SHIPPED", net.shipOrderAsync(ShipOrderRequest(id, "DHL", "T1")).getOrThrow().payload!!.status)
        // Shipping creates the record the delivery network finds by order id, carrying the
        // tracking number given to ship.
        val tracking = DeliveryTrackingNetwork.shared().trackByOrderAsync(TrackByOrderRequest("o1", business.id)).getOrThrow().payload!!
        assertEquals("IN_TRANSIT" to "T1", tracking.status to tracking.trackingNumber)
        net.deliverOrderAsync(DeliverOrderRequest(id)).getOrThrow()
        // Delivery moves that record to DELIVERED; this lookup passes the order id without the
        // business id.
        assertEquals("DELIVERED", DeliveryTrackingNetwork.shared().trackByOrderAsync(TrackByOrderRequest("o1")).getOrThrow().payload!!.status)
    }

    @Test
    fun followsAndRatingsAreCounted() = runBlocking {
        val follows = FollowNetwork.shared()
        follows.followAsync(FollowRequest(followerId = CommerceApp.userId, followingId = business.id)).getOrThrow()
        // Following the same business twice must count once.
        follows.followAsync(FollowRequest(followerId = CommerceApp.userId, followingId = business.id)).getOrThrow()
        val stats = follows.getStatsAsync(GetStatsRequest(business.id, CommerceApp.userId)).getOrThrow().payload!!
        // One follower, and the same user is reported as following.
        assertEquals(1 to true, stats.followerCount to stats.isFollowing)
        val ratings = RatingNetwork.shared()
        // Two ratings for the same business.
        listOf(5.0, 4.0).forEach { ratings.createAsync(CreateRatingRequest(businessId = business.id, rating = it)).getOrThrow() }
        val summary = ratings.getSummaryAsync(GetRatingSummaryRequest(business.id)).getOrThrow().payload!!
        // Worked: (5.0 + 4.0) / 2 = 4.5 over two ratings, one of them five stars.
        assertEquals(Triple(4.5, 2, 1), Triple(summary.averageRating, summary.totalRatings, summary.fiveStarCount))
    }

    @Test
    fun aRatingSummaryCallbackThatThrowsIsNotCalledAgainWithNull() = runBlocking {
        val seen = mutableListOf<Boolean>()
        // The callback records whether it got a summary and then throws; runCatching keeps the
        // throw from ending the test.
        runCatching { RatingNetwork.shared().runGetSummary(GetRatingSummaryRequest(business.id)) { seen += it != null; error("caller failed") } }
        // A single true means the summary arrived once and no second call with null followed the
        // exception.
        assertEquals(listOf(true), seen)
    }

    @Test
    fun flagEvaluationFollowsTheOnDeviceRule() = runBlocking {
        val flags = FeatureFlagNetwork.shared()
        // Enabled at 50 percent rollout, so the answer depends on the user.
        flags.createAsync(CreateFeatureFlagRequest(business.id, "new-checkout", "New checkout", isEnabled = true, rolloutPercentage = 50.0)).getOrThrow()
        // For each user the server's answer must equal the on-device rule given the same flag
        // state, percentage and an empty list; the test checks agreement, not which users get
        // true.
        listOf("u1", "u2", "u3", "u4").forEach { user ->
            assertEquals(ExperimentHandler().evaluateFlag(true, 50.0, emptyList(), user),
                flags.evaluateAsync(EvaluateFeatureFlagRequest(business.id, "new-checkout", user)).getOrThrow().enabled)
        }
    }

    @Test
    fun aRefusedCampaignLaunchStillCallsBackWithNull() {
        val campaigns = CampaignNetwork.shared()
        // Only the create call needs runBlocking; launch reports through a callback that awaitCall
        // waits on.
        val id = runBlocking { campaigns.createAsync(CreateCampaignRequest(business.id, "Holi", type = "EMAIL")).getOrThrow().payload!!.id }
        // The first launch moves the campaign to RUNNING.
        assertEquals("RUNNING", awaitCall<LaunchCampaignResponse?> { campaigns.launch(LaunchCampaignRequest(id, business.id), it) }?.payload?.status)
        // Launching a running campaign is refused, and the callback still fires, with null.
        assertNull(awaitCall<LaunchCampaignResponse?> { campaigns.launch(LaunchCampaignRequest(id, business.id), it) })
    }

    @Test
    fun campaignLaunchesOnceAndSuppliersReadBack() = runBlocking {
        val campaigns = CampaignNetwork.shared()
        val id = campaigns.createAsync(CreateCampaignRequest(business.id, "Diwali", type = "EMAIL")).getOrThrow().payload!!.id
        assertEquals("RUNNING", campaigns.launchAsync(LaunchCampaignRequest(id, business.id)).getOrThrow().payload!!.status)
        // The suspend variant reports the same refusal as a failed Result.
        assertTrue(campaigns.launchAsync(LaunchCampaignRequest(id, business.id)).isFailure)
        val suppliers = SupplierNetwork.shared()
        val supplier = suppliers.createAsync(CreateSupplierRequest(business.id, "Acme Tea")).getOrThrow().payload!!
        // Without a supplier id the retrieve lists the business's suppliers, here only Acme Tea.
        assertEquals(listOf("Acme Tea"), suppliers.retrieveAsync(RetrieveSupplierRequest(business.id)).getOrThrow().payload.map { it.name })
        // With an id it returns just that supplier.
        assertEquals(listOf(supplier.id), suppliers.retrieveAsync(RetrieveSupplierRequest(business.id, supplier.id)).getOrThrow().payload.map { it.id })
    }

    @Test
    fun consentIsRevokedAndTheDataExportDownloaded() = runBlocking {
        val compliance = ComplianceNetwork.shared()
        val user = CommerceApp.userId
        compliance.grantConsentAsync(GrantConsentRequest(user, "app", "MARKETING")).getOrThrow()
        // Revoking a granted consent reports granted = false.
        assertEquals(false, compliance.revokeConsentAsync(RevokeConsentRequest(user, "app", "MARKETING")).getOrThrow().payload!!.granted)
        // Revoking a purpose that was never granted fails.
        assertTrue(compliance.revokeConsentAsync(RevokeConsentRequest(user, "app", "ANALYTICS")).isFailure)
        val export = compliance.createExportAsync(CreateDataExportRequest(user, "app")).getOrThrow().payload!!
        // Downloading moves the export to DOWNLOADED and gives a URL.
        val downloaded = compliance.downloadExportAsync(DownloadDataExportRequest(export.id, user)).getOrThrow().payload!!
        assertEquals(DataExportStatus.DOWNLOADED, downloaded.status)
        // The file is read back through its URL to check it holds the expected account text.
        assertTrue(java.net.URL(downloaded.downloadUrl).readText().contains("shop@example.com"))
    }

    @Test
    fun digitalDownloadsStopAtTheLimit() = runBlocking {
        val digital = DigitalProductCommerceNetwork.shared()
        // The product allows one download.
        val product = digital.createAsync(CreateDigitalProductRequest(DigitalProduct(businessId = business.id, name = "E-book", maxDownloads = 1))).getOrThrow().payload!!
        val delivery = digital.deliverAsync(DeliverDigitalProductRequest(product.id, "o7", "c1", business.id)).getOrThrow().payload!!
        // Delivery issues a license key along with the DELIVERED status.
        assertEquals("DELIVERED" to true, delivery.status to delivery.licenseKey.isNotBlank())
        assertEquals(1, digital.recordDownloadAsync(RecordDownloadRequest(delivery.id, business.id)).getOrThrow().payload!!.downloadCount)
        // The second download goes past the limit of one and is refused.
        assertTrue(digital.recordDownloadAsync(RecordDownloadRequest(delivery.id, business.id)).isFailure)
    }

    @Test
    fun webhookTestDeliveryIsLogged() {
        val hooks = WebhookNetwork.shared()
        // subscribe reports through a callback, so awaitCall waits on it; the hook points at a
        // local URL.
        val hook = awaitCall { done -> runBlocking { hooks.subscribe(SubscribeWebhookRequest(business.id, "http://127.0.0.1:9/hook")) { done(it) } } }!!.payload!!
        assertTrue(hook.signingSecret.startsWith("whsec_"))
        // A test delivery is sent for the new hook.
        runBlocking { hooks.testAsync(TestWebhookRequest(hook.webhook!!.id, business.id)).getOrThrow() }
        val logs = runBlocking { hooks.deliveryLogsAsync(RetrieveDeliveryLogsRequest(hook.webhook!!.id, business.id)).getOrThrow() }.payload!!.logs
        // The delivery log holds exactly the one test.ping event.
        assertEquals(listOf("test.ping"), logs.map { it.event })
    }
}
