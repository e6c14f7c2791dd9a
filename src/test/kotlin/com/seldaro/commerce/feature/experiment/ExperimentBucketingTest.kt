/*
 * Checks ExperimentHandler's variant assignment and feature-flag gating against hash arithmetic
 * that the test computes itself. A variant is taken from the hash code of the user id followed by
 * the experiment key, read as unsigned and reduced modulo the variant count. A flag is off when
 * disabled and on for listed users. For any other user it is on when that user's unsigned hash
 * modulo 100 falls below the rollout percentage.
 */
package com.seldaro.commerce.feature.experiment

import com.seldaro.commerce.feature.experiment.handler.ExperimentHandler
import com.seldaro.commerce.feature.experiment.repository.ExperimentRepository
import com.seldaro.commerce.feature.experiment.repository.IExperimentRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class ExperimentBucketingTest {
    private lateinit var handler: ExperimentHandler

    @Before
    fun setUp() {
        startKoin { modules(module { single<IExperimentRepository> { ExperimentRepository() } }) }
        handler = ExperimentHandler()
    }

    @After
    fun tearDown() = stopKoin()

    @Test
    fun variantIsStableAndFollowsTheUnsignedHash() {
        val variants = listOf("A", "B", "C")
        // toUInt keeps a negative hashCode from producing a negative index; the hashed string is
        // the user id first, then the experiment key.
        val expected = variants[("u1" + "exp").hashCode().toUInt().rem(3u).toInt()]
        assertEquals(expected, handler.assignVariant("u1", "exp", variants))
        // A second call with the same inputs gives the same variant; an empty variant list gives
        // the empty string.
        assertEquals(expected, handler.assignVariant("u1", "exp", variants))
        assertEquals("", handler.assignVariant("u1", "exp", emptyList()))
    }

    @Test
    fun flagRolloutGates() {
        // A disabled flag stays off even at 100% for a listed user, while a listed user gets an
        // enabled flag even at 0%.
        assertFalse(handler.evaluateFlag(false, 100.0, listOf("u1"), "u1"))
        assertTrue(handler.evaluateFlag(true, 0.0, listOf("u1"), "u1"))
        assertFalse(handler.evaluateFlag(true, 0.0, emptyList(), "u2"))
        val bucket = ("u2".hashCode().toUInt() % 100u).toInt()
        // bucket + 1 lets u2 in and bucket itself keeps u2 out, so the bucket must be strictly
        // below the percentage.
        assertTrue(handler.evaluateFlag(true, bucket + 1.0, emptyList(), "u2"))
        assertFalse(handler.evaluateFlag(true, bucket.toDouble(), emptyList(), "u2"))
    }
}
