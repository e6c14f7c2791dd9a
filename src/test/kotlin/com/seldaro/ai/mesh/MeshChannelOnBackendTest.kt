/*
 * Builds the app's dependency graph, signs in a user, and sends one inference request through
 * MeshClient over the app's MeshControlChannel. With no coordinator answering, the request must
 * fail with a MeshJobFailedException whose code is timeout.
 */
package com.seldaro.ai.mesh

import com.seldaro.ai.ui.signInAppServices
import com.seldaro.ai.ui.startAppGraph
import com.seldaro.mesh.MeshClient
import com.seldaro.mesh.MeshJobFailedException
import com.seldaro.mesh.model.InferenceRequestEnvelope
import com.seldaro.mesh.model.MeshRoutingPolicy
import com.seldaro.mesh.transport.MeshControlChannel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** With no mesh coordinator behind the backend, the app's mesh channel keeps retrying and a request ends as when no node answers. */
@RunWith(RobolectricTestRunner::class)
class MeshChannelOnBackendTest {
    @Test fun aRequestWithNoCoordinatorTimesOutWaitingForANode() {
        val koin = startAppGraph()
        signInAppServices(koin, "mesh@team.io")
        val channel = koin.get<MeshControlChannel>()
        val request = InferenceRequestEnvelope(jobId = "job-1", model = "tiny")
        // toList collects the flow to its end, so the failure surfaces inside runCatching. The
        // six-second assignment timeout bounds how long the test waits.
        val failure = runBlocking { runCatching { MeshClient(channel, assignmentTimeoutMs = 6_000).requestInference(request, MeshRoutingPolicy()).toList() }.exceptionOrNull() }
        assertTrue("$failure", failure is MeshJobFailedException && failure.code == "timeout")
        channel.close()
    }
}
