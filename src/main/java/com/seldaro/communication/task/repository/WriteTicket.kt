/*
 * Identifies one queued write by task, epoch and write id; previous is awaited before running, and
 * done marks completion.
 */
package com.seldaro.communication.task.repository

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

class WriteTicket(
    val taskId: String,
    val epoch: Long,
    val writeId: Long,
    val previous: Job?,
    val done: CompletableJob
)
