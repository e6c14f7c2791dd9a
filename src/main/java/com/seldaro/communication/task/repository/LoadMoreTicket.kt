/*
 * Records which list generation, filter, user and page one load-more request targets.
 */
package com.seldaro.communication.task.repository

import com.seldaro.communication.task.viewModel.TaskFilter

class LoadMoreTicket(
    val generation: Long,
    val filter: TaskFilter,
    val userId: String,
    val page: Int
)
