/*
 * Checks JobNetwork against the loopback test server: retrieve posts the city filter and hands
 * back the parsed job list, while delete gets a 404 from the server and so yields a null callback
 * result.
 */
package com.seldaro.communication.job.network

import com.seldaro.communication.support.CommunicationTestServer
import com.seldaro.communication.support.callback
import com.seldaro.core.feature.job.network.RetrieveJobRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class JobNetworkTest {

    @Test
    fun jobsAreRetrievedByCityAndAFailedDeleteIsNull() = CommunicationTestServer {
        if (it == "POST /api/job/retrieve") """{"status":"SUCCESS","payload":[{"_id":"j1","headline":"Barista","city":"Oslo"}]}""" else null
    }.use { server ->
        val network = JobNetwork()
        val jobs = callback { network.retrieve(RetrieveJobRequest(city = "Oslo"), it) }!!.payload
        assertEquals(listOf("Barista"), jobs.map { it.headline })
        // The request carries only the field that was set, so none of the other filters appear in
        // the posted body.
        assertEquals("""{"city":"Oslo"}""", server.bodies["POST /api/job/retrieve"])
        assertNull(callback { network.delete(DeleteJobRequest("j1"), it) })
    }
}
