/*
 * Checks DirectoryParticipantProvider, which resolves user ids through ChatParticipantDirectory's
 * POST to the participants endpoint. A non-blank display name becomes the participant's name and a
 * blank one leaves the user unresolved. When a fallback provider is given, its other fields are
 * kept next to the directory's name.
 */
package com.seldaro.communication.participant.directory

import com.seldaro.communication.config.ChatContext
import com.seldaro.communication.support.CommunicationTestServer
import com.seldaro.communication.participant.model.Participant
import com.seldaro.communication.participant.resolver.ParticipantProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DirectoryParticipantProviderTest {

    @Test
    fun namesComeFromTheDirectoryAndBlankNamesStayUnresolved() = CommunicationTestServer {
        if (it == "POST /api/chat/participants") """{"status":"SUCCESS","payload":[
            {"userId":"u1","displayName":"Ana"},{"userId":"u2","displayName":" "}]}""" else null
    }.use { server ->
        val provider = DirectoryParticipantProvider(ChatParticipantDirectory(ChatParticipantNetwork()) { 0L })
        runBlocking {
            assertEquals(Participant("u1", "Ana"), provider.resolve("u1"))
            assertNull(provider.resolve("u2"))
        }
        // The server keeps only the latest body per path, and that body names u2 alone, so the
        // last lookup asked only for u2.
        assertEquals("""{"userIds":["u2"]}""", server.bodies["POST /api/chat/participants"])
    }

    @Test
    fun aDirectoryNameKeepsTheFallbacksOtherFields() = CommunicationTestServer {
        if (it == "POST /api/chat/participants") """{"status":"SUCCESS","payload":[{"userId":"u1","displayName":"Ana"}]}""" else null
    }.use {
        val fallback = object : ParticipantProvider {
            override suspend fun loadAvailable(context: ChatContext, referenceId: String) = emptyList<Participant>()
            override suspend fun resolve(userId: String) = Participant(userId, "Old", "Team", "+15550100", false)
        }
        val provider = DirectoryParticipantProvider(ChatParticipantDirectory(ChatParticipantNetwork()) { 0L }, fallback)
        // Only the name changes, from the fallback's "Old" to the directory's "Ana"; the
        // fallback's other three values carry over unchanged.
        assertEquals(Participant("u1", "Ana", "Team", "+15550100", false), runBlocking { provider.resolve("u1") })
    }
}
