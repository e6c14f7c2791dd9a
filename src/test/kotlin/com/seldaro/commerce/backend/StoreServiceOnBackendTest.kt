/*
 * Walks status machines and lookups in several store services: support tickets, shipping labels
 * and shipment tracking, numbered documents, pin-code lookup, tracking by number, pre-orders with
 * a backorder limit, and A/B experiments. Most networks come from the SeldaroKoin container, the
 * rest from shared(). Each test runs a full flow inside runBlocking and checks that every allowed
 * step returns the new state. Out-of-order steps fail: the suspend variants return a failed Result
 * and the callback variants call back with null. Several tests also read the same record back
 * through a second call to confirm what was stored.
 */
package com.seldaro.commerce.backend

import com.seldaro.commerce.feature.address.network.AddressNetwork
import com.seldaro.commerce.feature.delivery.network.DeliveryTrackingNetwork
import com.seldaro.commerce.feature.document.handler.DocumentGenerationHandler
import com.seldaro.commerce.feature.experiment.network.ExperimentNetwork
import com.seldaro.commerce.feature.fulfillment.network.FulfillmentNetwork
import com.seldaro.commerce.feature.preorder.network.PreOrderNetwork
import com.seldaro.commerce.feature.shipping.carrier.network.ShippingCarrierNetwork
import com.seldaro.commerce.feature.support.network.SupportNetwork
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.address.network.CreateAddressRequest
import com.seldaro.core.feature.address.network.FindZipCodeRequest
import com.seldaro.core.feature.delivery.network.TrackByNumberRequest
import com.seldaro.core.feature.document.model.DocumentConfig
import com.seldaro.core.feature.document.model.DocumentTemplate
import com.seldaro.core.feature.document.network.CreateDocumentConfigRequest
import com.seldaro.core.feature.document.network.CreateDocumentTemplateRequest
import com.seldaro.core.feature.document.network.DocumentNetwork
import com.seldaro.core.feature.document.network.GenerateDocumentRequest
import com.seldaro.core.feature.document.network.RetrieveAllGeneratedDocumentsRequest
import com.seldaro.core.feature.document.network.RetrieveGeneratedDocumentRequest
import com.seldaro.core.feature.experiment.model.ExperimentVariant
import com.seldaro.core.feature.experiment.network.CreateExperimentRequest
import com.seldaro.core.feature.experiment.network.ExperimentActionRequest
import com.seldaro.core.feature.experiment.network.RecordConversionRequest
import com.seldaro.core.feature.experiment.network.RecordImpressionRequest
import com.seldaro.core.feature.fulfillment.model.FulfillmentItem
import com.seldaro.core.feature.fulfillment.network.CreateFulfillmentRequest
import com.seldaro.core.feature.fulfillment.network.PackItemsRequest
import com.seldaro.core.feature.fulfillment.network.PickItemsRequest
import com.seldaro.core.feature.fulfillment.network.ShipOrderRequest
import com.seldaro.core.feature.preorder.model.PreOrderStatus
import com.seldaro.core.feature.preorder.network.BackorderConfigResponse
import com.seldaro.core.feature.preorder.network.CancelPreOrderRequest
import com.seldaro.core.feature.preorder.network.CreateBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.CreatePreOrderRequest
import com.seldaro.core.feature.preorder.network.PreOrderResponse
import com.seldaro.core.feature.preorder.network.RetrieveBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.UpdatePreOrderStatusRequest
import com.seldaro.core.feature.shipping.carrier.model.ShipmentTrackingEvent
import com.seldaro.core.feature.shipping.carrier.network.AddTrackingEventRequest
import com.seldaro.core.feature.shipping.carrier.network.CreateCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.CreateLabelRequest
import com.seldaro.core.feature.shipping.carrier.network.CreateTrackingRequest
import com.seldaro.core.feature.shipping.carrier.network.LabelListResponse
import com.seldaro.core.feature.shipping.carrier.network.LabelResponse
import com.seldaro.core.feature.shipping.carrier.network.RetrieveCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.RetrieveLabelRequest
import com.seldaro.core.feature.shipping.carrier.network.RetrieveTrackingRequest
import com.seldaro.core.feature.shipping.carrier.network.ShipmentTrackingResponse
import com.seldaro.core.feature.shipping.carrier.network.VoidLabelRequest
import com.seldaro.core.feature.support.network.AddTicketCommentRequest
import com.seldaro.core.feature.support.network.AssignSupportTicketRequest
import com.seldaro.core.feature.support.network.CloseSupportTicketRequest
import com.seldaro.core.feature.support.network.CreateSupportTicketRequest
import com.seldaro.core.feature.support.network.ReopenSupportTicketRequest
import com.seldaro.core.feature.support.network.ResolveSupportTicketRequest
import com.seldaro.core.feature.support.network.RetrieveSupportTicketsRequest
import com.seldaro.core.feature.support.network.RetrieveTicketCommentsRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Support tickets, labels and shipment tracking, documents, pin codes, tracking by number and pre-orders on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class StoreServiceOnBackendTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own business from start().
     */
    private val business = CommerceApp.start()

    @Test
    fun supportTicketMovesFromOpenThroughResolvedToReopened() = runBlocking<Unit> {
        // The network is taken from the dependency container rather than a shared() instance.
        val support = SeldaroKoin.get<SupportNetwork>()
        val ticket = support.createTicketAsync(CreateSupportTicketRequest(business.id, "c1", "Ann", subject = "Late parcel", description = "Where is it?",
            category = "SHIPPING")).getOrThrow().payload!!
        // A new ticket keeps its customer and category and starts OPEN.
        assertEquals(listOf("c1", "SHIPPING", "OPEN"), listOf(ticket.customerId, ticket.category, ticket.status))
        assertTrue(ticket.ticketNumber.isNotBlank())
        // An OPEN ticket cannot be resolved before it is assigned.
        assertTrue(support.resolveTicketAsync(ResolveSupportTicketRequest(ticket.id, business.id)).isFailure)
        // Assigning moves the ticket to IN_PROGRESS.
        assertEquals("IN_PROGRESS", support.assignTicketAsync(AssignSupportTicketRequest(ticket.id, business.id, "agent")).getOrThrow().payload!!.status)
        support.addCommentAsync(AddTicketCommentRequest(ticket.id, CommerceApp.userId, body = "On its way")).getOrThrow()
        // The comment is stored with its author.
        assertEquals(listOf(CommerceApp.userId), support.retrieveCommentsAsync(RetrieveTicketCommentsRequest(ticket.id)).getOrThrow().payload.map { it.authorId })
        val resolved = support.resolveTicketAsync(ResolveSupportTicketRequest(ticket.id, business.id, "Delivered")).getOrThrow()!!.payload!!
        assertEquals("RESOLVED", resolved.status)
        // By the time it is resolved, both the first-response and resolved timestamps are set.
        assertTrue(resolved.firstResponseAt.isNotBlank() && resolved.resolvedAt.isNotBlank())
        // A RESOLVED ticket cannot be reopened; only a closed one can.
        assertTrue(support.reopenTicketAsync(ReopenSupportTicketRequest(ticket.id, business.id)).isFailure)
        support.closeTicketAsync(CloseSupportTicketRequest(ticket.id, business.id)).getOrThrow()
        // Closing and then reopening brings the ticket back to OPEN.
        assertEquals("OPEN", support.reopenTicketAsync(ReopenSupportTicketRequest(ticket.id, business.id)).getOrThrow().payload!!.status)
        // Filtering by OPEN returns only this ticket.
        assertEquals(listOf(ticket.id), support.retrieveTicketsAsync(RetrieveSupportTicketsRequest(business.id, status = "OPEN")).getOrThrow().payload.map { it.id })
        // Closing an unknown ticket id fails.
        assertTrue(support.closeTicketAsync(CloseSupportTicketRequest("nope", business.id)).isFailure)
    }

    @Test
    fun labelsAndShipmentTrackingAreKeptApartFromCarriers() = runBlocking<Unit> {
        val carriers = SeldaroKoin.get<ShippingCarrierNetwork>()
        carriers.createCarrierAsync(CreateCarrierRequest(business.id, "Delhivery", "DELHIVERY")).getOrThrow()
        // The label belongs to fulfillment f1 and carries tracking number AWB1.
        val label = carriers.createLabelAsync(CreateLabelRequest("f1", business.id, "DELHIVERY", "AWB1")).getOrThrow().payload!!
        // Labels are kept apart from carriers: the carrier list holds only the carrier.
        assertEquals(listOf("Delhivery"), carriers.retrieveCarriersAsync(RetrieveCarrierRequest(business.id)).getOrThrow().payload!!.map { it.name })
        // Labels are listed by fulfillment id.
        assertEquals(listOf("AWB1"), awaitCall<LabelListResponse?> { carriers.retrieveLabels(RetrieveLabelRequest("f1", business.id), it) }!!.payload!!.map { it.trackingNumber })
        // The first void marks the label VOIDED.
        assertEquals("VOIDED", awaitCall<LabelResponse?> { carriers.voidLabel(VoidLabelRequest(label.id, business.id), it) }!!.payload!!.status)
        // Voiding it again is refused, and the callback gets null.
        assertEquals(null, awaitCall<LabelResponse?> { carriers.voidLabel(VoidLabelRequest(label.id, business.id), it) })
        // Tracking has to exist before an event can be added to it.
        awaitCall<ShipmentTrackingResponse?> { carriers.createTracking(CreateTrackingRequest("AWB1", business.id, "DELHIVERY"), it) }!!
        awaitCall<ShipmentTrackingResponse?> { carriers.addTrackingEvent(AddTrackingEventRequest("AWB1", business.id, ShipmentTrackingEvent(location = "Pune", status = "IN_TRANSIT")), it) }
        val tracking = carriers.retrieveTrackingAsync(RetrieveTrackingRequest("AWB1", business.id)).getOrThrow().payload!!
        // The current status comes from the added event, and the carrier from the tracking record.
        assertEquals(Triple("IN_TRANSIT", listOf("Pune"), "DELHIVERY"), Triple(tracking.currentStatus, tracking.events.map { it.location }, tracking.carrier))
        // An unknown tracking number fails.
        assertTrue(carriers.retrieveTrackingAsync(RetrieveTrackingRequest("AWB9", business.id)).isFailure)
    }

    @Test
    fun documentsAreNumberedFromTheirConfigAndRenderTheirTemplate() = runBlocking<Unit> {
        val docs = SeldaroKoin.get<DocumentNetwork>()
        // Prefix INV with next number 7.
        val config = docs.createConfigAsync(CreateDocumentConfigRequest(DocumentConfig(businessId = business.id, numberPrefix = "INV", nextNumber = 7))).getOrThrow().payload!!
        // The template's {{documentNumber}} placeholder is filled in when a document is generated.
        docs.createTemplateAsync(CreateDocumentTemplateRequest(DocumentTemplate(businessId = business.id, name = "Plain", htmlTemplate = "<h1>Invoice {{documentNumber}}</h1>"))).getOrThrow()
        val handler = DocumentGenerationHandler.shared()
        // Generated through the handler with no config id; the result arrives in lastGenerated.
        handler.generateDocument(business.id, "INVOICE", referenceId = "o1", referenceType = "ORDER")
        val first = handler.lastGenerated.await { it != null }!!
        // The number is the prefix and nextNumber joined by a hyphen, INV-7, and the config
        // created above is picked without being named.
        assertEquals("INV-7" to config.id, first.documentNumber to first.configId)
        // The rendered HTML is fetched from its URL and must show the filled-in number.
        assertTrue(java.net.URL(first.url).readText().contains("<h1>Invoice INV-7</h1>"))
        val second = docs.generateAsync(GenerateDocumentRequest(business.id, "INVOICE", config.id)).getOrThrow().payload!!
        // The config's counter has moved on, so the next document is INV-8.
        assertEquals("INV-8", docs.retrieveGeneratedAsync(RetrieveGeneratedDocumentRequest(second.documentId)).getOrThrow().payload!!.documentNumber)
        // Compared as a set, because the list order is not checked.
        assertEquals(setOf("INV-7", "INV-8"), docs.retrieveAllGeneratedAsync(RetrieveAllGeneratedDocumentsRequest(business.id)).getOrThrow().payload!!.map { it.documentNumber }.toSet())
        // An unknown config id fails.
        assertTrue(docs.generateAsync(GenerateDocumentRequest(business.id, "INVOICE", configId = "nope")).isFailure)
        // A QUOTATION request without a config id fails here.
        assertTrue(docs.generateAsync(GenerateDocumentRequest(business.id, "QUOTATION")).isFailure)
    }

    @Test
    fun pinCodeLooksUpTheStoredAddresses() = runBlocking<Unit> {
        val addresses = SeldaroKoin.get<AddressNetwork>()
        // The zip code is stored as a number.
        addresses.createAsync(CreateAddressRequest(userId = CommerceApp.userId, businessId = business.id, name = "Home", zipCode = 411001, state = "MH", city = "Pune", area = "Camp")).getOrThrow()
        // The lookup takes it as a string and finds the stored address.
        val pin = addresses.findPinCodeAsync(FindZipCodeRequest("411001", "IN")).getOrThrow().payload.single()
        assertEquals(listOf("411001", "MH", "Pune", "Camp"), listOf(pin.pinCode, pin.state, pin.city, pin.area))
        // An unknown pin code gives an empty list, not a failure.
        assertEquals(0, addresses.findPinCodeAsync(FindZipCodeRequest("999999", "IN")).getOrThrow().payload.size)
    }

    @Test
    fun shippedOrderIsTrackedByItsNumber() = runBlocking<Unit> {
        val net = FulfillmentNetwork.shared()
        val id = net.createAsync(CreateFulfillmentRequest("o5", business.id, items = listOf(FulfillmentItem(productId = "p1", quantity = 1)))).getOrThrow().payload!!.id
        net.pickItemsAsync(PickItemsRequest(id, listOf(FulfillmentItem(productId = "p1", quantity = 1, pickedQuantity = 1)))).getOrThrow()
        net.packItemsAsync(PackItemsRequest(id)).getOrThrow()
        // The tracking number is set when the order ships.
        net.shipOrderAsync(ShipOrderRequest(id, "DHL", "TRK5")).getOrThrow()
        // Looking up the number gives back the order, status and carrier from the ship step.
        val tracking = DeliveryTrackingNetwork.shared().trackByNumberAsync(TrackByNumberRequest("TRK5")).getOrThrow().payload!!
        assertEquals(Triple("o5", "IN_TRANSIT", "DHL"), Triple(tracking.orderId, tracking.status, tracking.carrier))
        // A number that was never shipped fails.
        assertTrue(DeliveryTrackingNetwork.shared().trackByNumberAsync(TrackByNumberRequest("TRK0")).isFailure)
    }

    @Test
    fun preOrdersFollowTheStatusRulesAndTheBackorderLimit() = runBlocking<Unit> {
        val net = PreOrderNetwork.shared()
        var config: BackorderConfigResponse? = null
        // The callback sets config before the next lines read it, so config!! below relies on
        // that.
        net.createBackorderConfig(CreateBackorderConfigRequest(business.id, productId = "p7", isEnabled = true, maxBackorderQty = 1)) { config = it }
        val pre = net.createPreOrderAsync(CreatePreOrderRequest(business.id, productId = "p7", customerId = "c1")).getOrThrow().payload!!
        // The backorder limit is 1, so a second customer's pre-order is refused.
        assertTrue(net.createPreOrderAsync(CreatePreOrderRequest(business.id, productId = "p7", customerId = "c2")).isFailure)
        net.retrieveBackorderConfig(RetrieveBackorderConfigRequest(config!!.payload!!.id)) { config = it }
        // The count reflects the one accepted pre-order.
        assertEquals(1, config!!.payload!!.currentBackorderCount)
        var moved: PreOrderResponse? = null
        // This status change is refused, and the callback gets null.
        net.updatePreOrderStatus(UpdatePreOrderStatusRequest(pre.id, "AVAILABLE")) { moved = it }
        assertEquals(null, moved)
        // CONFIRMED is an allowed next status.
        net.updatePreOrderStatus(UpdatePreOrderStatusRequest(pre.id, "CONFIRMED")) { moved = it }
        assertEquals(PreOrderStatus.CONFIRMED, moved!!.payload!!.status)
        // Cancelling keeps the reason.
        val cancelled = net.cancelPreOrderAsync(CancelPreOrderRequest(pre.id, "Changed mind")).getOrThrow().payload!!
        assertEquals(PreOrderStatus.CANCELLED to "Changed mind", cancelled.status to cancelled.cancellationReason)
        // A cancelled pre-order cannot be cancelled again.
        assertTrue(net.cancelPreOrderAsync(CancelPreOrderRequest(pre.id)).isFailure)
        // The cancellation freed the only backorder slot, so c2's pre-order, refused earlier, now
        // succeeds.
        net.createPreOrderAsync(CreatePreOrderRequest(business.id, productId = "p7", customerId = "c2")).getOrThrow()
    }

    @Test
    fun completedExperimentNamesTheBestConvertingVariant() = runBlocking<Unit> {
        val net = SeldaroKoin.get<ExperimentNetwork>()
        // Two variants, a and b.
        val id = net.createAsync(CreateExperimentRequest(business.id, "Buy button", variants = listOf(ExperimentVariant("a", "Blue"), ExperimentVariant("b", "Green"))))
            .getOrThrow().payload!!.id
        // An experiment that has not started cannot be paused.
        assertTrue(net.pauseAsync(ExperimentActionRequest(id, business.id)).isFailure)
        net.startAsync(ExperimentActionRequest(id, business.id)).getOrThrow()
        // Two impressions for each variant.
        listOf("a", "a", "b", "b").forEach { net.recordImpressionAsync(RecordImpressionRequest(id, it, businessId = business.id)).getOrThrow() }
        // One conversion for b: 1 of 2 against 0 of 2 for a.
        net.recordConversionAsync(RecordConversionRequest(id, "b", businessId = business.id)).getOrThrow()
        net.pauseAsync(ExperimentActionRequest(id, business.id)).getOrThrow()
        // It is paused first and then completed.
        val done = net.completeAsync(ExperimentActionRequest(id, business.id)).getOrThrow().payload!!
        // b has the higher conversion rate, so it is named the winner.
        assertEquals("COMPLETED" to "b", done.status to done.winningVariantId)
        // A completed experiment cannot be started again.
        assertTrue(net.startAsync(ExperimentActionRequest(id, business.id)).isFailure)
    }
}
