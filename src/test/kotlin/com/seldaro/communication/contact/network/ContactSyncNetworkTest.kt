/*
 * Checks that contact sync posts the address book and reads the reply into registered users and
 * unregistered contacts.
 */
package com.seldaro.communication.contact.network

import com.seldaro.communication.support.CommunicationTestServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ContactSyncNetworkTest {

    @Test
    fun syncPostsTheAddressBookAndSplitsRegisteredFromUnregistered() = CommunicationTestServer {
        // Only the sync key gets a reply. It lists Ana as registered under "payload" and Ben under
        // "unregistered".
        if (it == "POST /api/contact/sync") """{"status":"SUCCESS","message":"",
            "payload":[{"userId":"u1","name":"Ana","mobile":"+15550100"}],
            "unregistered":[{"name":"Ben","mobile":"+15550101"}]}""" else null
    }.use { server ->
        val request = ContactSyncRequest(userId = "me", contacts = listOf(ContactEntry("Ana", "+15550100", "+1"), ContactEntry("Ben", "+15550101", "+1")))
        // The call returns a Result of a nullable response. Both getOrThrow and `!!` must pass
        // before the fields are read.
        val response = runBlocking { ContactSyncNetwork().syncContactsAsync(request) }.getOrThrow()!!
        assertEquals(listOf("u1"), response.payload.map { it.userId })
        assertEquals(listOf("Ben"), response.unregistered.map { it.name })
        // The posted body carries each contact's mobile number as given.
        assertTrue(server.bodies["POST /api/contact/sync"]!!.contains("\"mobile\":\"+15550101\""))
    }
}
