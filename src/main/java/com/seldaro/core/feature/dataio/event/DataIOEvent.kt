/*
 * Groups constant strings for data import and export: an API base path, a jobs segment, and event
 * names.
 */
package com.seldaro.core.feature.dataio.event

class DataIOEvent private constructor() {
    companion object {
        const val api = "/api/data/"
        const val jobs = "jobs"
        const val importCreate = "CREATE_IMPORT"
        const val jobStatus = "JOB_STATUS"
        const val exportCreate = "CREATE_EXPORT"
    }
}
