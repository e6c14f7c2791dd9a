/*
 * Checks that StoreConfigRepository's deliveryTypes holds the list from the later of two
 * back-to-back setDeliveryTypes calls.
 */
package com.seldaro.commerce.feature.storeconfig.repository

import com.seldaro.core.feature.storeconfig.model.StoreConfigItem
import org.junit.Assert.assertEquals
import org.junit.Test

class StoreConfigRepositoryTest {

    @Test
    fun twoSetterCallsInARowLeaveTheLaterListStored() {
        val repository = StoreConfigRepository()
        repository.setDeliveryTypes(listOf(StoreConfigItem(name = "pickup")))
        repository.setDeliveryTypes(listOf(StoreConfigItem(name = "courier")))
        assertEquals(listOf(StoreConfigItem(name = "courier")), repository.deliveryTypes.value)
    }
}
