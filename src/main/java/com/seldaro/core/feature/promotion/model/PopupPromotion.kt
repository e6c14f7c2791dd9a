/*
 * Holds one popup promotion record: its content, trigger and frequency settings, schedule strings
 * and engagement counters, with every field defaulted.
 */
package com.seldaro.core.feature.promotion.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Because each property has a default, decoding input that lacks a key fills in that default.
 */
@Serializable
data class PopupPromotion(
    val businessId: String = "",
    val storeId: String = "",
    val title: String = "",
    val content: String = "",
    val imageUrl: String = "",
    val actionUrl: String = "",
    val triggerType: PopupTriggerType = PopupTriggerType.ON_LOAD,
    val triggerValue: Int = 0,
    val frequency: PopupFrequency = PopupFrequency.ONCE,
    val startDate: String = "",
    val endDate: String = "",
    val targetAudience: String = "ALL",
    val priority: Int = 0,
    val isActive: Boolean = true,
    val impressionCount: Long = 0,
    val clickCount: Long = 0,
    val dismissCount: Long = 0,
    val isDeleted: Int = 0,
) : BaseDataClass() {

    companion object {
        /**
         * Only the four parameters are set. For example, create("b1", "Sale") gives empty content,
         * an ON_LOAD trigger, frequency ONCE, isActive true and zero counters.
         */
        fun create(
            businessId: String,
            title: String,
            content: String = "",
            triggerType: PopupTriggerType = PopupTriggerType.ON_LOAD,
        ): PopupPromotion = PopupPromotion(
            businessId = businessId,
            title = title,
            content = content,
            triggerType = triggerType,
        )
    }
}
