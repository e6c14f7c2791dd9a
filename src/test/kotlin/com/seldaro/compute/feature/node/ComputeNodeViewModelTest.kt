/*
 * Drives ComputeNodeViewModel against a test server that answers each "METHOD path" key with a
 * JSON body, or with null for routes it does not serve. Each test takes the view model from
 * SeldaroKoin inside the server's use block. It then chains callback-reporting actions with
 * awaitValue reads of the observable lists, so each step waits for the previous update before it
 * asserts.
 */
package com.seldaro.compute.feature.node

import com.seldaro.compute.ComputeTestServer
import com.seldaro.compute.awaitCallback
import com.seldaro.compute.awaitValue
import com.seldaro.compute.feature.node.model.ListComputeNodesRequest
import com.seldaro.compute.feature.node.model.NodeActionRequest
import com.seldaro.compute.feature.node.model.RotateNodeKeyRequest
import com.seldaro.compute.feature.node.viewModel.ComputeNodeViewModel
import com.seldaro.core.di.SeldaroKoin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ComputeNodeViewModelTest {

    @Test
    fun listDrainSearchAndRotateTheKeyOfNodes() = ComputeTestServer { k, _ ->
        when (k) {
            "POST /api/compute/nodes/list" ->
                """{"status":"SUCCESS","payload":[{"nodeId":"n1","architecture":"ARM64"},{"nodeId":"n2","labels":["gpu"]}],"total":2}"""
            "POST /api/compute/nodes/drain" -> """{"status":"SUCCESS","payload":{"nodeId":"n2","status":"DRAINING","labels":["gpu"]}}"""
            "POST /api/compute/nodes/rotate-key" -> """{"status":"SUCCESS","apiKey":"nk_new"}"""
            else -> null
        }
    }.use {
        val vm: ComputeNodeViewModel = SeldaroKoin.get()
        assertTrue(awaitCallback { vm.listNodes(ListComputeNodesRequest(), it) })
        // Pagination is read back from the list reply, whose total is 2.
        assertEquals(2L, vm.pagination.awaitValue { it?.total == 2L }?.total)
        assertTrue(awaitCallback { vm.drainNode(NodeActionRequest("n2"), it) })
        // The drain reply's payload takes the place of n2 at index 1, so its new status shows
        // without a fresh list call.
        assertEquals("DRAINING", vm.allNodes.awaitValue { it[1].status == "DRAINING" }[1].status)
        // Waits until the unfiltered list holds both nodes before searching, so the filter runs
        // over the full set.
        vm.allUnFilteredNodes.awaitValue { it.size == 2 }
        // The query "arm" keeps only n1, whose architecture is "ARM64", so the match ignores case
        // and looks at the architecture field.
        vm.changeSearchQuery("arm")
        assertEquals(listOf("n1"), vm.allNodes.awaitValue { it.size == 1 }.map { it.nodeId })

        assertTrue(awaitCallback { vm.rotateKey(RotateNodeKeyRequest("n1"), it) })
        assertEquals("nk_new", vm.lastGeneratedApiKey.awaitValue { it != null })
        // A node action the server refuses leaves the list alone and reports the fallback text.
        assertFalse(awaitCallback { vm.pauseNode(NodeActionRequest("n1"), it) })
        assertEquals("Failed to pause node", vm.error.awaitValue { it != null })
    }

    @Test
    fun aDrainedNodeKeepsItsStateAfterASearch() = ComputeTestServer { k, _ ->
        when (k) {
            "POST /api/compute/nodes/list" -> """{"status":"SUCCESS","payload":[{"nodeId":"n1"},{"nodeId":"n2","labels":["gpu"]}],"total":2}"""
            "POST /api/compute/nodes/drain" -> """{"status":"SUCCESS","payload":{"nodeId":"n2","status":"DRAINING","labels":["gpu"]}}"""
            else -> null
        }
    }.use {
        val vm: ComputeNodeViewModel = SeldaroKoin.get()
        assertTrue(awaitCallback { vm.listNodes(ListComputeNodesRequest(), it) })
        assertTrue(awaitCallback { vm.drainNode(NodeActionRequest("n2"), it) })
        // The search runs over the list as the drain left it, so the filtered copy of n2 still
        // reads DRAINING; n2 matches "gpu" through its labels.
        vm.changeSearchQuery("gpu")
        assertEquals("DRAINING", vm.allNodes.awaitValue { it.size == 1 }[0].status)
    }

    @Test
    fun aDeletedNodeLeavesTheLists() = ComputeTestServer { k, _ ->
        when (k) {
            "POST /api/compute/nodes/list" -> """{"status":"SUCCESS","payload":[{"nodeId":"n1"},{"nodeId":"n2"}],"total":2}"""
            "POST /api/compute/nodes/delete" -> """{"status":"SUCCESS","payload":{"nodeId":"n2","status":"OFFLINE"}}"""
            else -> null
        }
    }.use {
        val vm: ComputeNodeViewModel = SeldaroKoin.get()
        assertTrue(awaitCallback { vm.listNodes(ListComputeNodesRequest(), it) })
        // The delete reply still carries n2, with status OFFLINE, yet n2 leaves both the filtered
        // and the unfiltered list instead of being updated.
        assertTrue(awaitCallback { vm.deleteNode(NodeActionRequest("n2"), it) })
        assertEquals(listOf("n1"), vm.allNodes.awaitValue { it.size == 1 }.map { it.nodeId })
        assertEquals(listOf("n1"), vm.allUnFilteredNodes.awaitValue { it.size == 1 }.map { it.nodeId })
    }
}
