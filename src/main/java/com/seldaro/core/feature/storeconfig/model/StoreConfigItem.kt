/*
 * Models one serializable store-config entry; missing fields decode as empty strings, with
 * isActive defaulting to true.
 */
package com.seldaro.core.feature.storeconfig.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class StoreConfigItem(
    val name: String = "",
    val label: String = "",
    val description: String = "",
    val isActive: Boolean = true
) : BaseDataClass()
