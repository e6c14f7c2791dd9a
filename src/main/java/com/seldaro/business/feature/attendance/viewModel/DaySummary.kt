/*
 * Per-status attendance counts for one date, plus a total that is stored separately and never
 * checked against them.
 */
package com.seldaro.business.feature.attendance.viewModel

data class DaySummary(
    val date     : String,
    val present  : Int,
    val absent   : Int,
    val late     : Int,
    val halfDay  : Int,
    val onLeave  : Int,
    val total    : Int
)
