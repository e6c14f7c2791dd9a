/*
 * Attendance mark for one user on one date: type defaults to REGULAR, and storeId and notes
 * default to empty strings when omitted.
 */
package com.seldaro.business.feature.attendance.viewModel

data class MarkRequest(
    val userId    : String,
    val businessId: String,
    val date      : String,
    val status    : String,
    val type      : String = "REGULAR",
    val storeId   : String = "",
    val notes     : String = ""
)
