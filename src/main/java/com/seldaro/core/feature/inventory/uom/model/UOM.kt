/*
 * Serializable unit-of-measure record with owner, business and store ids, a deletion flag, name,
 * numeric value and description.
 */
package com.seldaro.core.feature.inventory.uom.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/**
 * The uomId default reads the system clock, so each instance built without an id, or decoded from
 * JSON missing it, gets the current epoch milliseconds.
 */
@Serializable
data class UOM @OptIn(ExperimentalTime::class) constructor(
    val uomId:        Long    = Clock.System.now().toEpochMilliseconds(),
    val userId:        String  = "",
    val businessId: String      = "",
    val storeId:       String  = "",

    val isDeleted: Int = 0,

    val name:               String  = "",
    val value:               Long  = 0,
    val description: String = ""

    ) : BaseDataClass(){

}
