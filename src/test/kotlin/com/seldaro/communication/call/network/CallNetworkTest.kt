/*
 * Checks CallNetwork against a test server that maps "METHOD path" keys to reply bodies, a null
 * reply standing for a failed request. A call is started, its media session is created with the
 * body the server receives recorded, and ending the call gets no reply.
 */
package com.seldaro.communication.call.network

import com.seldaro.communication.support.CommunicationTestServer
import com.seldaro.communication.support.callback
import com.seldaro.core.feature.chat.call.network.EndCallRequest
import com.seldaro.core.feature.chat.call.network.InitiateCallRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CallNetworkTest {

    @Test
    fun aCallIsStartedItsMediaSessionOpenedAndAFailedEndIsNull() = CommunicationTestServer {
        when (it) {
            "POST /api/chat/call/create" -> """{"status":"SUCCESS","payload":{"_id":"call1","conversationId":"c1","callerId":"me"}}"""
            "POST /api/call/sessions" -> """{"status":"SUCCESS","payload":{"id":"s1","roomId":"call1"}}"""
            else -> null
        }
    }.use { server ->
        val network = CallNetwork()
        val call = callback { network.initiateCall(InitiateCallRequest("me", "c1", "ana", "AUDIO"), it) }!!.payload!!
        assertEquals("call1", call.id)
        assertEquals("s1", runBlocking { network.createSession(call.id) }.getOrThrow().id)
        // The session request body holds only the room id, which is the call id.
        assertEquals("""{"roomId":"call1"}""", server.bodies["POST /api/call/sessions"])
        // The server has no reply for the end-call key, so the callback receives null.
        assertNull(callback { network.endCall(EndCallRequest("call1", "me"), it) })
    }
}
