/*
 * Serializable immutable record of one business store: its user and business ids, name, code,
 * type, address reference and contact details.
 */
package com.seldaro.core.feature.business.store.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys and a new store starts active
 * with isDeleted 0.
 */
@Serializable
data class BusinessStore(
	val userId: String = "",
	val businessId: String = "",
	val storeName: String = "",
	val storeCode: String = "",
	val storeType: String = "",
	val addressId: String = "",
	val mobile: String = "",
	val dialCode: String = "",
	val emailId: String = "",
	val isActive: Boolean = true,
	val isDeleted: Int = 0
) : BaseDataClass()
