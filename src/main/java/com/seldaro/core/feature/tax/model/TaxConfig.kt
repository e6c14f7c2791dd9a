/*
 * Holds a store's tax settings as an immutable serializable value, with a default for every field.
 */
package com.seldaro.core.feature.tax.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to these defaults, so an empty object gives rate 0.0 and no components, yet
 * isEnabled stays true.
 */
@Serializable
data class TaxConfig(
    val businessId : String = "",
    val storeId : String = "",
    val taxType : String = "",
    val taxIdNumber : String = "",
    val taxIdVerified : Boolean = false,
    val defaultTaxRate : Double = 0.0,
    val isTaxInclusive : Boolean = false,
    val taxComponents : List<TaxComponent> = emptyList(),
    val isEnabled : Boolean = true,

) : BaseDataClass()
