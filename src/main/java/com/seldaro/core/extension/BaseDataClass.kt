/*
 * Gives records an id serialized as _id, ISO creation and update timestamps and a version counter,
 * and compares two records by id alone or by version.
 */
package com.seldaro.core.extension

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
abstract class BaseDataClass {
    @SerialName("_id")
    open var id: String = uniqueId()
    var createdAt: String = getCurrentDateTimeInISO()
    var updatedAt: String = getCurrentDateTimeInISO()
    var v: Int = 0
}

fun BaseDataClass.sameRecordAs(other: BaseDataClass): Boolean {
    return id == other.id
}

fun BaseDataClass.sameVersionAs(other: BaseDataClass): Boolean {
    return id == other.id && v == other.v && updatedAt == other.updatedAt
}

/**
 * Data-class equality skips properties inherited from this base, so the version check is added to
 * cover content and base metadata together.
 */
fun <T : BaseDataClass> T.equalsWithBase(other: T): Boolean {
    return this == other && this.sameVersionAs(other)
}
