/*
 * Removes feed posts by handing the id to a Koin-resolved FeedRepository.
 */
package com.seldaro.communication.feed.handler

import com.seldaro.communication.feed.repository.FeedRepository
import org.koin.mp.KoinPlatform

class FeedHandler : IFeedHandler {
    
    companion object {
        fun shared(): FeedHandler {
            return KoinPlatform.getKoin().get<FeedHandler>()
        }
    }
    
    /**
     * Resolved at construction, so Koin must already provide FeedRepository when this handler is
     * built.
     */
    val repository = KoinPlatform.getKoin().get<FeedRepository>()

    // MARK: - Delete Post
    override fun removePost(id: String) {
        repository.removePost(id)
    }
}
