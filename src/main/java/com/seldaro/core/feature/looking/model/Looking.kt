/*
 * Serializable looking record tying a name to user, business and store ids, where every field has
 * a default.
 */
package com.seldaro.core.feature.looking.model

import com.seldaro.core.extension.BaseDataClass
import kotlin.time.Clock
import kotlinx.serialization.Serializable

@Serializable
data class Looking(
    val lookingId: Long = Clock.System.now().toEpochMilliseconds(),
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val isDeleted: Int = 0,
    val name: String = "",
) : BaseDataClass()
