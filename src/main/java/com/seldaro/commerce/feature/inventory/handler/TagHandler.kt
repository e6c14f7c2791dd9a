/*
 * Gives tag screens a DomainHandler with the tag repository, resolved from Koin at construction;
 * shared returns the handler Koin provides.
 */
package com.seldaro.commerce.feature.inventory.handler

import com.seldaro.commerce.feature.inventory.repository.TagRepository
import com.seldaro.commerce.feature.inventory.viewModel.tag.TagViewModel
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class TagHandler : DomainHandler<TagViewModel>() {
    val repository: TagRepository = KoinPlatform.getKoin().get()

    companion object {
        fun shared(): TagHandler = KoinPlatform.getKoin().get()
    }
}
