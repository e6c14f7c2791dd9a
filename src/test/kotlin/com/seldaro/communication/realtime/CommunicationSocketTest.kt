/*
 * Drives CommunicationSocket over a fake transport. setup installs handlers on the transport, so a
 * raw NEW_MESSAGE frame reaches onNewMessage with its conversation id and a transport reconnect
 * reaches onReconnected. emitTyping and sendSignal go out through sendRaw as JSON event frames.
 */
package com.seldaro.communication.realtime

import com.seldaro.core.network.socket.ISeldaroSocketClient
import com.seldaro.core.network.socket.SocketConnectionState
import com.seldaro.core.network.socket.model.SocketPayload
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CommunicationSocketTest {

    /**
     * Records each sendRaw text, in order, in sent; the other members do nothing, so raw frames
     * are the only thing observed.
     */
    private class Transport : ISeldaroSocketClient {
        val sent = mutableListOf<String>()
        override val connectionState = MutableStateFlow(SocketConnectionState.DISCONNECTED)
        override var deviceId = ""
        override var clientConnected = false
        override var onNewMessage: () -> Unit = {}
        override var onReconnected: (() -> Unit)? = null
        override var onRawEvent: ((String) -> Unit)? = null
        override fun setup() {}
        override suspend fun start() {}
        override fun joinRoom(id: String) {}
        override fun ensureConnected() {}
        override fun sendEvent(data: SocketPayload) {}
        override fun sendRaw(text: String) { sent += text }
        override fun disconnect() {}
    }

    @Test
    fun framesReachTheirHandlersAndEmitsGoOutAsEventFrames() {
        val transport = Transport()
        val socket = CommunicationSocket(transport)
        // get waits up to five seconds for the handler to deliver the conversation id.
        val newMessage = CompletableFuture<String>()
        var reconnected = false
        socket.onNewMessage = { newMessage.complete(it) }
        socket.onReconnected = { reconnected = true }
        socket.setup()

        transport.onRawEvent!!("""{"event":"NEW_MESSAGE","payload":{"conversationId":"c1"}}""")
        assertEquals("c1", newMessage.get(5, TimeUnit.SECONDS))
        // This calls the reconnect hook that setup installed on the transport, and the next
        // assertion needs onReconnected to have run before the call returns.
        transport.onReconnected!!()
        assertTrue(reconnected)

        socket.emitTyping("c1", true)
        socket.sendSignal("WEBRTC_ICE_CANDIDATE", "call1", "cand")
        // With true, emitTyping sends a TYPING frame whose payload is the bare conversation id,
        // while sendSignal nests callId and candidate in an object payload.
        assertEquals(
            listOf("""{"event":"TYPING","payload":"c1"}""", """{"event":"WEBRTC_ICE_CANDIDATE","payload":{"callId":"call1","candidate":"cand"}}"""),
            transport.sent,
        )
    }

    @Test
    fun aNumericConversationIdIsSentAsAString() {
        val transport = Transport()
        // With false the event becomes TYPING_STOPPED, and "42" stays a quoted string instead of a
        // JSON number.
        CommunicationSocket(transport).emitTyping("42", false)
        assertEquals(listOf("""{"event":"TYPING_STOPPED","payload":"42"}"""), transport.sent)
    }
}
