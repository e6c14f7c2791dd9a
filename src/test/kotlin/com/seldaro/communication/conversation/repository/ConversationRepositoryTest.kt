/*
 * Checks that ConversationRepository loads an inbox and merges its unread counts. It also checks
 * how a new message moves a conversation to the top, updates its preview and adds to its unread
 * count, and that opening a conversation clears its badge. The test server replies only to the
 * retrieve key, so every other call fails.
 */
package com.seldaro.communication.conversation.repository

import com.seldaro.communication.support.CommunicationTestServer
import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.core.feature.chat.conversation.network.FetchConversationRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConversationRepositoryTest {

    /**
     * c2 has the newer update time, and only c1 has unread messages (2).
     */
    private val inbox = """{"status":"SUCCESS","payload":[
        {"_id":"c1","userId":"me","participants":"me,ana","updatedAt":"2026-01-01T10:00:00Z"},
        {"_id":"c2","userId":"me","participants":"me,ben","updatedAt":"2026-01-02T10:00:00Z"}],
        "unreadCounts":{"c1":2}}"""

    @Test
    fun inboxLoadsAndNewMessagesBumpTheTileAndCountUnreadOnce() = CommunicationTestServer { if (it == "POST /api/chat/retrieve") inbox else null }.use { server ->
        val repository = ConversationRepository { ConversationNetwork() }
        val response = runBlocking { repository.fetchConversations(FetchConversationRequest("me", "")) }!!
        assertTrue(server.bodies["POST /api/chat/retrieve"]!!.contains("\"userId\":\"me\""))
        // The loaded conversations are stored first, then the server's counts are merged for those
        // ids.
        repository.updateConversations { response.payload }
        repository.mergeUnreadCounts(response.payload.map { it.id }, response.unreadCounts)
        assertEquals(mapOf("c1" to 2), repository.unreadCounts.value)

        // c1 moves to the top with the new preview; the repeated frame is not counted twice.
        assertTrue(repository.applyNewMessage("c1", "hi", "2026-01-03T10:00:00Z", "m1", countUnread = true))
        // The same message id is applied twice. Both calls return true because c1 is known, but
        // c1's count goes from 2 to 3, not 4.
        assertTrue(repository.applyNewMessage("c1", "hi", "2026-01-03T10:00:00Z", "m1", countUnread = true))
        // c1, older than c2 before, is now first because of its newer message.
        assertEquals(listOf("c1", "c2"), repository.allConversations.value.map { it.id })
        assertEquals("hi", repository.allConversations.value.first().lastMessage)
        assertEquals(3, repository.unreadCounts.value["c1"])
        // A message for a conversation the repository does not hold returns false and changes
        // nothing.
        assertFalse(repository.applyNewMessage("unknown", "x", "2026-01-03T10:00:00Z", "m2", countUnread = true))

        // Opening a conversation clears its badge.
        repository.setActiveConversation("c1")
        assertNull(repository.unreadCounts.value["c1"])
    }

    @Test
    fun aFailedCallYieldsNoConversation() = CommunicationTestServer { null }.use {
        // With every request failing, getOrCreateDirect yields null instead of throwing.
        assertNull(runBlocking { ConversationRepository { ConversationNetwork() }.getOrCreateDirect("ana") })
    }
}
