/*
 * Holds one job posting as an immutable, serializable value; every property has a default, so a
 * posting can be built or decoded with any subset of fields present.
 */
package com.seldaro.core.feature.job.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Salary bounds are stored as text, while openings, experience bounds and isDeleted are integers
 * that default to zero.
 */
@Serializable
data class Job(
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
    val salaryType: SalaryType = SalaryType.ANNUAL,
    val category: JobCategory = JobCategory.FULL_TIME,
    val city: String = "",
    val area: String = "",
    val address: String = "",
    val companyName: String = "",
    val contactPerson: String = "",
    val phone: String = "",
    val userId: String = "",
    val isDeleted: Int = 0,
) : BaseDataClass()
