/*
 * Serializable holder for one optional SeldaroTask; a missing task field decodes as null.
 */
package com.seldaro.core.feature.task.network

import com.seldaro.core.feature.task.model.SeldaroTask
import kotlinx.serialization.Serializable

@Serializable
data class TaskPayload(
    val task: SeldaroTask? = null
)
