/*
 * Declares the network contract for compute schedules: create, list, pause, resume, delete and run
 * now. Each call suspends and hands its outcome to the onResult callback instead of returning it,
 * and the nullable parameter type lets a call report no response.
 */
package com.seldaro.compute.feature.schedule.network

import com.seldaro.compute.feature.schedule.model.CreateComputeScheduleRequest
import com.seldaro.compute.feature.schedule.model.ListComputeSchedulesRequest
import com.seldaro.compute.feature.schedule.model.ListComputeSchedulesResponse
import com.seldaro.compute.feature.schedule.model.RunNowResponse
import com.seldaro.compute.feature.schedule.model.ScheduleActionRequest
import com.seldaro.compute.feature.schedule.model.ScheduleResponse

interface IComputeScheduleNetwork {

    suspend fun createSchedule(
        request: CreateComputeScheduleRequest,
        onResult: (ScheduleResponse?) -> Unit
    )

    suspend fun listSchedules(
        request: ListComputeSchedulesRequest,
        onResult: (ListComputeSchedulesResponse?) -> Unit
    )

    /**
     * Pause, resume, delete and runNow all take the same ScheduleActionRequest, but runNow reports
     * a RunNowResponse rather than a ScheduleResponse.
     */
    suspend fun pauseSchedule(
        request: ScheduleActionRequest,
        onResult: (ScheduleResponse?) -> Unit
    )

    suspend fun resumeSchedule(
        request: ScheduleActionRequest,
        onResult: (ScheduleResponse?) -> Unit
    )

    suspend fun deleteSchedule(
        request: ScheduleActionRequest,
        onResult: (ScheduleResponse?) -> Unit
    )

    suspend fun runNow(
        request: ScheduleActionRequest,
        onResult: (RunNowResponse?) -> Unit
    )
}
