/*
 * Route path constants for compute schedule calls: a shared "/api/compute" base and one path for
 * each schedule operation.
 */
package com.seldaro.compute.feature.schedule.event

object ComputeScheduleEvent {
    const val api = "/api/compute"
    const val listSchedules = "/schedules/list"
    const val createSchedule = "/schedules/create"
    const val pauseSchedule = "/schedules/pause"
    const val resumeSchedule = "/schedules/resume"
    const val runNow = "/schedules/run-now"
    const val deleteSchedule = "/schedules/delete"
}
