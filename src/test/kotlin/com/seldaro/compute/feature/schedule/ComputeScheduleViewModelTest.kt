/*
 * Exercises ComputeScheduleViewModel through a schedule's lifecycle against a test server keyed by
 * "METHOD path". The schedule helper builds a success envelope whose payload carries a given id
 * and status, so the create and pause replies differ only in status.
 */
package com.seldaro.compute.feature.schedule

import com.seldaro.compute.ComputeTestServer
import com.seldaro.compute.awaitCallback
import com.seldaro.compute.awaitValue
import com.seldaro.compute.feature.job.model.ComputeJob
import com.seldaro.compute.feature.schedule.model.CreateComputeScheduleRequest
import com.seldaro.compute.feature.schedule.model.ListComputeSchedulesRequest
import com.seldaro.compute.feature.schedule.model.ScheduleActionRequest
import com.seldaro.compute.feature.schedule.viewModel.ComputeScheduleViewModel
import com.seldaro.core.di.SeldaroKoin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ComputeScheduleViewModelTest {

    private fun schedule(id: String, status: String) =
        """{"status":"SUCCESS","message":"","payload":{"scheduleId":"$id","cronExpression":"0 * * * *","status":"$status"}}"""

    @Test
    fun createPauseRunNowAndDeleteASchedule() = ComputeTestServer { k, _ ->
        when (k) {
            "POST /api/compute/schedules/list" -> """{"status":"SUCCESS","payload":[{"scheduleId":"old"}]}"""
            "POST /api/compute/schedules/create" -> schedule("s1", "ACTIVE")
            "POST /api/compute/schedules/pause" -> schedule("s1", "PAUSED")
            "POST /api/compute/schedules/run-now" -> """{"status":"SUCCESS","payload":{"jobId":"j9"}}"""
            "POST /api/compute/schedules/delete" -> """{"status":"SUCCESS"}"""
            else -> null
        }
    }.use { server ->
        val vm: ComputeScheduleViewModel = SeldaroKoin.get()
        assertTrue(awaitCallback { vm.listSchedules(ListComputeSchedulesRequest(), it) })
        vm.allSchedules.awaitValue { it.size == 1 }
        // A created schedule goes ahead of the existing ones, giving the order s1, old. The check
        // on the recorded request body shows that args go out as a JSON array.
        assertTrue(awaitCallback { vm.createSchedule(CreateComputeScheduleRequest(name = "n", cronExpression = "0 * * * *", args = listOf("-v")), it) })
        assertEquals(listOf("s1", "old"), vm.allSchedules.awaitValue { it.size == 2 }.map { it.scheduleId })
        assertTrue(server.bodies["POST /api/compute/schedules/create"]!!.contains("\"args\":[\"-v\"]"))

        assertTrue(awaitCallback { vm.pauseSchedule(ScheduleActionRequest("s1"), it) })
        // The pause reply replaces s1 in place at index 0, now with status PAUSED.
        assertEquals("PAUSED", vm.allSchedules.awaitValue { it[0].status == "PAUSED" }[0].status)
        // runNow hands its callback the started job, decoded from the reply payload, rather than a
        // Boolean.
        assertEquals("j9", awaitCallback<ComputeJob?> { vm.runNow(ScheduleActionRequest("s1"), it) }?.jobId)
        // The delete reply has no payload, so the removal of s1 is keyed on the request's
        // scheduleId.
        assertTrue(awaitCallback { vm.deleteSchedule(ScheduleActionRequest("s1"), it) })
        assertEquals(listOf("old"), vm.allSchedules.awaitValue { it.size == 1 }.map { it.scheduleId })
    }
}
