/*
 * Resolves itself and a BinAssignmentRepository from Koin, and offers pure helpers over assignment
 * lists. Koin must be started before shared() is called or an instance is built.
 */
package com.seldaro.commerce.feature.inventory.binAssignment.handler

import com.seldaro.commerce.feature.inventory.binAssignment.repository.BinAssignmentRepository
import com.seldaro.core.feature.inventory.location.model.BinAssignment
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class BinAssignmentHandler : DomainHandler<Any>() {

    companion object {
        fun shared(): BinAssignmentHandler = KoinPlatform.getKoin().get<BinAssignmentHandler>()
    }

    val repository = KoinPlatform.getKoin().get<BinAssignmentRepository>()

    /**
     * Returns the first entry whose isPrimary is 1, or null if none is flagged.
     */
    fun primaryAssignmentForProduct(assignments: List<BinAssignment>): BinAssignment? = assignments.firstOrNull { it.isPrimary == 1 }
    /**
     * An empty list sums to 0.
     */
    fun totalQuantity(assignments: List<BinAssignment>): Long = assignments.sumOf { it.quantity }
}
