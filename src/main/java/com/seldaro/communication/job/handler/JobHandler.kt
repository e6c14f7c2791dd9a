/*
 * Handles job removal by forwarding the id to a JobRepository taken from the global Koin
 * container.
 */
package com.seldaro.communication.job.handler

import com.seldaro.communication.job.repository.JobRepository
import org.koin.mp.KoinPlatform

class JobHandler : IJobHandler {

    companion object {
        fun shared(): JobHandler = KoinPlatform.getKoin().get()
    }

    /**
     * Resolved when the handler is constructed, so Koin must already be started with a
     * JobRepository definition.
     */
    val repository: JobRepository = KoinPlatform.getKoin().get()

    override fun removeJob(id: String) {
        repository.removeJob(id)
    }
}
