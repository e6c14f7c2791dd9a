/*
 * Exercises MessageNetwork's create and fetch calls. A create sends the client message id as the
 * Idempotency-Key header and parses the created message. Fetches get a 404 from the server and
 * come back as a null callback result, or as a failed Result from the suspending variant.
 */
package com.seldaro.communication.message.network

import com.seldaro.communication.support.CommunicationTestServer
import com.seldaro.communication.support.callback
import com.seldaro.core.feature.chat.message.network.CreateMessageRequest
import com.seldaro.core.feature.chat.message.network.FetchMessageRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageNetworkTest {

    @Test
    fun aQueuedSendKeepsItsKeyAndFailuresComeBackAsNull() = CommunicationTestServer {
        when (it) {
            "POST /api/chat/message/create" -> """{"status":"SUCCESS","message":"","payload":{"_id":"m1","content":"hi"}}"""
            else -> null
        }
    }.use { server ->
        val network = MessageNetwork()
        val request = CreateMessageRequest("me", "c1", 1, "hi", "TEXT", clientMessageId = "k-1")
        val created = callback { network.createMessage(request, request.clientMessageId, it) }
        assertEquals("m1", created!!.payload!!.id)
        // The pending row's clientMessageId is the Idempotency-Key, so a retry cannot duplicate it.
        assertEquals("k-1", server.headers["POST /api/chat/message/create"])
        // Only the create path has a reply, so the fetch path gets a 404 and its callback receives
        // null.
        assertNull(callback { network.retrieve(FetchMessageRequest("me", "c1", ""), it) })
        // retrieveAsync reports the same 404 as Result.failure instead of null.
        assertTrue(runBlocking { network.retrieveAsync(FetchMessageRequest("me", "c1", "")) }.isFailure)
    }
}
