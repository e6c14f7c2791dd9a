/*
 * Serializable job role record whose own fields all have defaults, so partial data still decodes.
 */
package com.seldaro.core.feature.employee.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class JobRole(
    val name: String = "",
    val description: String = "",
    val isDeleted: Int = 0,
) : BaseDataClass()
