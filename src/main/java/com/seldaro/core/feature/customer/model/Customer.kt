package com.seldaro.core.feature.customer.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.security.PiiSerializer
import kotlinx.serialization.Serializable

/**
 * Customer model.
 *
 * [gstNumber] is serialised/deserialised via [PiiSerializer].
 */
@Serializable
data class Customer(
    val appId: String = "",
    val userId: String = "",
    val customerUserId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val isDeleted: Int = 0,
    val name: String = "",
    val address: String = "",
    @Serializable(with = PiiSerializer::class)
    val gstNumber: String = "",
    val barCode: String = "",
    val barcodeImage: String = "",
    val status: String = "",
    val emailId: String = "",
    val dialCode: String = "",
    val mobile: String = "",
    val whatsapp: String = "",
    val customerGroupId: String = "",
    val gender: Long = 0,
    val deviceId: String = "",
    val fcmToken: String = "",
    val totalSale: Long = 0,
    val totalPayment: Long = 0,
    val lastSeen: String = "",
) : BaseDataClass()
