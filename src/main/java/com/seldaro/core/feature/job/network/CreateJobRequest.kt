/*
 * Holds the details of a job to be created as a kotlinx.serialization payload, with every property
 * defaulting to an empty string or zero.
 */
package com.seldaro.core.feature.job.network

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, a no-argument instance can be built. Salary bounds are
 * strings, while experience bounds and openings are integers.
 */
@Serializable
data class CreateJobRequest(
    val headline: String = "",
    val designation: String = "",
    val employmentType: String = "",
    val description: String = "",
    val openings: Int = 0,
    val minExperience: Int = 0,
    val maxExperience: Int = 0,
    val skills: String = "",
    val qualification: String = "",
    val minSalary: String = "",
    val maxSalary: String = "",
    val salaryType: String = "",
    val category: String = "",
    val city: String = "",
    val area: String = "",
    val address: String = "",
    val companyName: String = "",
    val contactPerson: String = "",
    val phone: String = ""
)
