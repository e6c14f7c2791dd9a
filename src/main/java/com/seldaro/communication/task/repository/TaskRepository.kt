package com.seldaro.communication.task.repository

import com.seldaro.core.feature.task.model.SeldaroTask

/**
 * Tasks with equal createdAt are ordered by id, highest first, so ties still sort the same way
 * each time.
 */
private val NEWEST_FIRST: Comparator<SeldaroTask> =
    compareByDescending<SeldaroTask> { it.createdAt }.thenByDescending { it.id }
