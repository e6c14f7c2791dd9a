/*
 * Mutable holder of a titled integer value with footer text.
 */
package com.seldaro.core.feature.sync

class BusinessAnalytics(
    var title: String = "",
    var value: Int = 0,
    var footer: String = ""
)
