/*
 * Holds string constants for the force-update route.
 */
package com.seldaro.core.forceupdate

object ForceUpdateEvent {
    /**
     * Ends in a slash, so API + CHECK gives /api/force-update/check.
     */
    const val API = "/api/force-update/"
    const val CHECK = "check"
}
