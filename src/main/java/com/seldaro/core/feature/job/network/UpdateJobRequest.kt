/*
 * Holds the fields of a job posting as a serializable payload; salary bounds stay as text, while
 * openings and experience bounds are nullable integers.
 */
package com.seldaro.core.feature.job.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates absent keys, and the id is read and written
 * under the "_id" key.
 */
@Serializable
data class UpdateJobRequest(
    @SerialName("_id")
    val id: String = "",
    val headline: String = "",
    val designation: String = "",
    val employmentType: String = "",
    val description: String = "",
    val openings: Int? = null,
    val minExperience: Int? = null,
    val maxExperience: Int? = null,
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
    val phone: String = "",
    val userId: String = ""
)
