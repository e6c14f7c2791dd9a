package com.seldaro.communication.participant.directory

import com.seldaro.communication.support.CommunicationTestServer
import com.seldaro.communication.participant.model.Participant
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
        assertEquals("""{"userIds":["u2"]}""", server.bodies["POST /api/chat/participants"])
    }
}
