/*
 * Serializable entry for one scheduled exam; every field has a default, so missing keys decode as
 * empty strings or zero.
 */
package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

@Serializable
data class ClassScheduleItem(
    val examId: String = "",
    val name: String = "",
    val examDate: Long = 0L,
    val duration: Int = 0,
    val subjectId: String = ""
)
