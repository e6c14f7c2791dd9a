/*
 * Checks EventNetwork's retrieve, RSVP, delete and update calls against a test server keyed by
 * "METHOD path". Each call reports its decoded reply or null through its callback.
 */
package com.seldaro.communication.event.network

import com.seldaro.communication.support.CommunicationTestServer
import com.seldaro.communication.support.callback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EventNetworkTest {

    @Test
    fun eventsAreRetrievedAndRsvpAndDeleteReportTheServersAnswer() = CommunicationTestServer {
        when (it) {
            "POST /api/event/retrieve" -> """{"status":"SUCCESS","payload":[{"_id":"e1","title":"Standup"}]}"""
            "POST /api/event/rsvp" -> """{"status":"SUCCESS","payload":{"_id":"e1","rsvpYes":"me"}}"""
            "POST /api/event/delete" -> """{"status":"SUCCESS","message":"deleted"}"""
            else -> null
        }
    }.use { server ->
        val network = EventNetwork()
        val events = callback { network.retrieve(RetrieveEventRequest(userId = "me"), it) }!!.payload
        assertEquals("Standup", events.single().title)
        // The RSVP reply decodes to an event whose rsvpYes holds the responding user.
        assertEquals("me", callback { network.rsvp(RsvpEventRequest("e1", "me", "YES"), it) }!!.payload!!.rsvpYes)
        // The request body carries the event id, the user id and the status, in that order.
        assertEquals("""{"eventId":"e1","userId":"me","status":"YES"}""", server.bodies["POST /api/event/rsvp"])
        // The view model counts a delete as done only when the status reads 200.
        assertEquals(200, callback { network.delete(DeleteEventRequest("e1"), it) }!!.status)
        // The update key has no reply, so the callback receives null.
        assertNull(callback { network.update(UpdateEventRequest("e1", title = "x"), it) })
    }
}
