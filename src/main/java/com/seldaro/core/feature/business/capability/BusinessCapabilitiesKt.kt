/*
 * Builds capabilities from a Business; the property passes no type name, so restaurant-only flags
 * stay off unless the function form supplies one.
 */
@file:JvmName("BusinessCapabilitiesKt")

package com.seldaro.core.feature.business.capability

import com.seldaro.core.feature.business.business.model.Business

val Business.capabilities: BusinessCapabilities
    get() = BusinessCapabilities(this)

fun Business.capabilities(businessTypeName: String) =
    BusinessCapabilities(this, businessTypeName)
