/*
 * Holds string constants for program endpoint paths. Because api ends with a slash, joining it
 * with a relative name, such as list, gives /api/program/list.
 */
package com.seldaro.core.feature.program.event

object ProgramEvent {
    const val api = "/api/program/"

    const val list = "list"
    const val get = "get"
    const val create = "create"
    const val update = "update"
    const val delete = "delete"
    const val publish = "publish"
    const val capabilities = "capabilities"

    /**
     * The values containing a slash name nested paths, such as steps/save under the program
     * prefix.
     */
    const val stepsSave = "steps/save"
    const val stepsList = "steps/list"
    const val unlocksSave = "unlocks/save"

    const val enroll = "enroll"
    const val enrollments = "enrollments"
    const val leave = "leave"
    const val browse = "browse"
    const val stats = "stats"
    const val leaderboard = "leaderboard"

    const val submit = "submit"
    const val review = "review"
    const val submissionsList = "submissions/list"
}
