/*
 * Copies base metadata from an existing record onto a replacement; preserveBase stamps a fresh
 * updatedAt, while preserveBaseExact keeps all four fields unchanged.
 */
package com.seldaro.core.extension

import com.seldaro.core.util.getCurrentDateTimeInISO

fun <T : BaseDataClass> T.preserveBase(source: BaseDataClass): T {
    this.id = source.id
    this.createdAt = source.createdAt
    this.updatedAt = getCurrentDateTimeInISO()
    this.v = source.v
    return this
}

fun <T : BaseDataClass> T.preserveBaseExact(source: BaseDataClass): T {
    this.id = source.id
    this.createdAt = source.createdAt
    this.updatedAt = source.updatedAt
    this.v = source.v
    return this
}
