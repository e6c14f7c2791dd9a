package com.seldaro.core.feature.education.network

/**
 * Endpoint paths used by [EducationNetwork], resolved against the active server address.
 */
internal object Constants {
    object EndPoints {
        const val FRR_ENDPOINT = "/api/school/frr"
        const val GET_SCHOOL_GET_WEEKLY_ALERTS_ENDPOINT = "/api/school/weekly_alerts"
        const val GET_APP_VERSION = "/api/app/version"
    }
}
