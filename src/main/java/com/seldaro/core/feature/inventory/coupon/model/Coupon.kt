package com.seldaro.core.feature.inventory.coupon.model

import com.seldaro.core.extension.BaseDataClass
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.serialization.Serializable

/*Product coupon model class of coupon module.*/

@OptIn(ExperimentalTime::class)
@Serializable
data class Coupon(
    val couponId:Long = Clock.System.now().toEpochMilliseconds(),
    val userId:String = "",
    val businessId:String = "",
    val storeId:String = "",
    val isDeleted:Int = 0,
    val name:String = "",
    val amount:Long = 0L,
    val description:String = ""
):BaseDataClass()
