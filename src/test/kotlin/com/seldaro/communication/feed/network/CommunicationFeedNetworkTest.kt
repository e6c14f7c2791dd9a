/*
 * Checks CommunicationFeedNetwork's retrieve, like and create calls against a test server keyed by
 * "METHOD path". A separate case checks what happens when the caller's callback throws.
 */
package com.seldaro.communication.feed.network

import com.seldaro.communication.support.CommunicationTestServer
import com.seldaro.communication.support.callback
import com.seldaro.core.feature.feed.network.CreateFeedPostRequest
import com.seldaro.core.feature.feed.network.LikeFeedPostRequest
import com.seldaro.core.feature.feed.network.RetrieveFeedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.coroutines.runBlocking

class CommunicationFeedNetworkTest {

    @Test
    fun theFeedOfAChannelIsRetrievedAndARejectedLikeIsNull() = CommunicationTestServer {
        if (it == "POST /api/feed/retrieve") """{"status":"SUCCESS","payload":[{"_id":"p1","content":"hello","reactionCounts":{"heart":3}}]}""" else null
    }.use { server ->
        val network = CommunicationFeedNetwork()
        val posts = callback { network.retrieve(RetrieveFeedRequest("me", "news"), it) }!!.payload
        // The reply's heart reaction count reads back as the post's heartCount of 3.
        assertEquals(3, posts.single().heartCount)
        assertEquals("""{"userId":"me","channel":"news"}""", server.bodies["POST /api/feed/retrieve"])
        // The like key has no reply, so the callback receives null.
        assertNull(callback { network.likePost(LikeFeedPostRequest("p1", "me"), it) })
    }

    @Test
    fun aCallbackThatThrowsIsCalledOnceAndItsExceptionReachesTheCaller() = CommunicationTestServer {
        when (it) {
            "POST /api/feed/create" -> """{"status":"SUCCESS","payload":{"_id":"p1","content":"hello"}}"""
            "POST /api/feed/retrieve" -> """{"status":"SUCCESS","payload":[]}"""
            else -> null
        }
    }.use {
        val network = CommunicationFeedNetwork()
        val received = mutableListOf<Any?>()
        // Each callback records its result and then throws. runCatching around runBlocking catches
        // what reaches the caller.
        val create = runCatching { runBlocking { network.createPost(CreateFeedPostRequest("me")) { r -> received += r; error("caller failed") } } }
        val retrieve = runCatching { runBlocking { network.retrieve(RetrieveFeedRequest("me", "news")) { r -> received += r; error("caller failed") } } }
        assertEquals("caller failed", create.exceptionOrNull()?.message)
        assertEquals("caller failed", retrieve.exceptionOrNull()?.message)
        // Two results mean each callback ran once, even though it threw. Both results were
        // non-null, so neither call reported failure after the exception.
        assertEquals(2, received.size)
        assertTrue(received.all { r -> r != null })
    }
}
