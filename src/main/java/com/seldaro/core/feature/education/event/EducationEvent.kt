/*
 * Holds string constants for education API base paths, action segments and resource names,
 * reachable only through the companion.
 */
package com.seldaro.core.feature.education.event

class EducationEvent private constructor() {
    companion object {
        // APIs
        const val schoolApi = "/api/school/"
        /**
         * Each base path ends in a slash, so appending an action forms a path, e.g. classApi +
         * find gives "/api/class/find".
         */
        const val classApi = "/api/class/"
        const val gradeApi = "/api/grade/"
        const val examApi = "/api/exam/"

        // Actions
        const val create = "create"
        const val find = "find"
        const val schedule = "schedule"
        const val info = "info"

        // Resources
        const val classes = "classes"
        const val students = "students"
    }
}
