/*
 * Checks ProfileNetwork: retrieve posts the user id to the GET_USER auth endpoint and yields the
 * parsed profile, while update gets a 404 from the server and gives a null callback result and a
 * failed Result from updateAsync.
 */
package com.seldaro.communication.profile.network

import com.seldaro.communication.support.CommunicationTestServer
import com.seldaro.communication.support.callback
import com.seldaro.core.feature.auth.network.GetUserRequest
import com.seldaro.core.feature.profile.network.UpdateProfileRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileNetworkTest {

    @Test
    fun theSignedInUsersProfileIsFetchedAndAFailedUpdateIsNull() = CommunicationTestServer {
        if (it == "POST /api/auth/GET_USER") """{"status":"SUCCESS","payload":{"id":"u1","name":"Ana"}}""" else null
    }.use { server ->
        val network = ProfileNetwork()
        assertEquals("Ana", callback { network.retrieve(GetUserRequest("u1"), it) }!!.payload!!.name)
        // The GetUserRequest is serialized under the key id.
        assertEquals("""{"id":"u1"}""", server.bodies["POST /api/auth/GET_USER"])
        val update = UpdateProfileRequest("u1", "Ana", "", "", arrayListOf())
        assertNull(callback { network.update(update, it) })
        // The suspending variant reports the same 404 as a failed Result instead of null.
        assertTrue(runBlocking { network.updateAsync(update) }.isFailure)
    }
}
