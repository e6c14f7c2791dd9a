/*
 * Describes a recurring compute job: its owner IDs, a cron expression with timezone, a template
 * with parameter values, the command, args, image and environment to run, and run bookkeeping with
 * times held as strings.
 */
package com.seldaro.compute.feature.schedule.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits fields;
 * string defaults are empty except timezone "UTC", status "ACTIVE" and jobType "COMMAND".
 */
@Serializable
data class ComputeSchedule(
    val scheduleId: String = "",
    val businessId: String = "",
    val userId: String = "",

    val name: String = "",
    val description: String = "",
    val cronExpression: String = "",
    val timezone: String = "UTC",
    val status: String = "ACTIVE",

    val templateId: String = "",
    val parameterValues: Map<String, String> = emptyMap(),

    val jobType: String = "COMMAND",
    val command: String = "",
    val args: List<String> = emptyList(),
    val dockerImage: String = "",
    val env: Map<String, String> = emptyMap(),

    val priority: Int = 5,
    val labels: List<String> = emptyList(),

    val lastRunAt: String = "",
    val nextRunAt: String = "",
    val lastJobId: String = "",
    val totalRuns: Long = 0,
    val totalFailures: Long = 0,
    val isDeleted: Int = 0
) : BaseDataClass()
