/*
 * Serializable record of backorder settings keyed by business, store and product. Every field has
 * a default, so a field missing on decode becomes an empty string, false or zero. The companion
 * factory fills only the settable fields and leaves currentBackorderCount and isDeleted at 0.
 */
package com.seldaro.core.feature.preorder.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class BackorderConfig(
    val businessId: String = "",
    val storeId: String = "",
    val productId: String = "",
    val isEnabled: Boolean = false,
    val maxBackorderQty: Int = 0,
    val estimatedRestockDate: String = "",
    val notifyOnRestock: Boolean = false,
    val productName: String = "",
    val currentBackorderCount: Int = 0,
    val isDeleted: Int = 0
) : BaseDataClass() {
    companion object {
        /**
         * The three keys have no defaults and must be passed; for example, create("b", "s", "p")
         * yields isEnabled false and maxBackorderQty 0.
         */
        fun create(
            businessId: String,
            storeId: String,
            productId: String,
            isEnabled: Boolean = false,
            maxBackorderQty: Int = 0,
            estimatedRestockDate: String = "",
            notifyOnRestock: Boolean = false,
            productName: String = ""
        ): BackorderConfig {
            return BackorderConfig(
                businessId = businessId,
                storeId = storeId,
                productId = productId,
                isEnabled = isEnabled,
                maxBackorderQty = maxBackorderQty,
                estimatedRestockDate = estimatedRestockDate,
                notifyOnRestock = notifyOnRestock,
                productName = productName
            )
        }
    }
}
