package com.seldaro.core.feature.transaction

import com.seldaro.core.feature.transaction.network.ProcessPaymentRequest
import com.seldaro.core.feature.transaction.network.ProcessRefundRequest
import com.seldaro.core.feature.transaction.network.TransactionNetwork
import io.ktor.client.HttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TransactionIdempotencyTest {
    private val network = TransactionNetwork(HttpClient())

    @Test
    fun moneyKeysRepeatForSameRequestOnly() {
        val payment = ProcessPaymentRequest("w1", "o1", 500, "CARD", userId = "u1")
        val key = network.idempotencyKeyFor(payment)
        assertEquals(key, network.idempotencyKeyFor(payment.copy()))
        assertNotEquals(key, network.idempotencyKeyFor(payment.copy(amount = 501)))
        assertTrue(key, key.startsWith("processPayment-") && key.endsWith("-u1"))
        // Blank user ids add no suffix.
        assertEquals(
            network.idempotencyKeyFor(payment.copy(userId = "")).removePrefix("processPayment-").length,
            key.removePrefix("processPayment-").removeSuffix("-u1").length,
        )
        assertTrue(network.idempotencyKeyFor(ProcessRefundRequest("t1", 500)).startsWith("processRefund-"))
    }
}
