/*
 * Checks TaskNetwork. create posts only the fields that were set and parses the task nested under
 * payload.task. addSubtask gets a null result from the server's 404. delete still hands back a
 * non-null result even though the reply body is not JSON.
 */
package com.seldaro.communication.task.network

import com.seldaro.communication.support.CommunicationTestServer
import com.seldaro.communication.support.callback
import com.seldaro.core.feature.task.model.SubTask
import com.seldaro.core.feature.task.network.AddSubtaskRequest
import com.seldaro.core.feature.task.network.CreateTaskRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class TaskNetworkTest {

    @Test
    fun tasksAreCreatedSubtasksAddedAndADeleteWithAnUnreadableBodyStillCounts() = CommunicationTestServer {
        when (it) {
            "POST /api/task/create" -> """{"status":200,"payload":{"task":{"_id":"t1","title":"Ship"}}}"""
            "POST /api/task/delete" -> "deleted"
            else -> null
        }
    }.use { server ->
        val network = TaskNetwork()
        val created = callback { network.create(CreateTaskRequest(title = "Ship", assignedTo = "me"), it) }
        assertEquals("t1", created!!.payload!!.task!!.id)
        // Fields left at their defaults are absent from the posted body.
        assertEquals("""{"title":"Ship","assignedTo":"me"}""", server.bodies["POST /api/task/create"])
        // No reply is defined for the subtask path, so the 404 yields null.
        assertNull(callback { network.addSubtask(AddSubtaskRequest("t1", SubTask(id = "s1", title = "Test")), it) })
        assertNotNull(callback { network.delete("t1", it) })
    }
}
