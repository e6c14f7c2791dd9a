package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

/** درجة أولوية التحديث */
@Serializable
enum class UpdatePriority { LOW, NORMAL, IMPORTANT, URGENT }
