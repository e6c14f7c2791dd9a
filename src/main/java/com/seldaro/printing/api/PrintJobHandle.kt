package com.seldaro.printing.api

import com.seldaro.printing.model.PrintJob
import com.seldaro.printing.model.PrintJobState

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull

/** Opaque handle returned from `submit(...)`. Resolves to the eventual terminal [com.seldaro.printing.model.PrintJob]. */
data class PrintJobHandle(val jobId: String) {
    /** Suspend until the job reaches a terminal state (Confirmed, Failed, or Cancelled). */
    suspend fun await(api: PrintingApi): PrintJob =
        api.jobs
            .mapNotNull { jobs -> jobs.firstOrNull { it.id == jobId && it.state.isTerminal() } }
            .first()

    /**
     * Only these three states end a job. await keeps waiting until a job with this id appears in
     * one of them.
     */
    private fun PrintJobState.isTerminal() =
        this == PrintJobState.Confirmed || this == PrintJobState.Failed || this == PrintJobState.Cancelled
}
