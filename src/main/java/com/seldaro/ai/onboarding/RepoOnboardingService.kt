package com.seldaro.ai.onboarding

import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.mcp.PackScope
import java.util.concurrent.CancellationException

/**
 * Builds a guided read of a local repository that is backed only by local index
 * evidence.
 *
 * The tutorial is a fixed curriculum of questions a new contributor would ask,
 * each answered by an ordinary context-pack query against the selected local
 * scope. Every stop is therefore traceable to indexed source material and
 * degrades to an honest "not in the index" stop instead of inventing structure.
 */
class RepoOnboardingService(private val packs: PackSource) {

    constructor(service: ContextPackService) : this(
        object : PackSource {
            override suspend fun pack(query: String, scope: PackScope, tokenBudget: Int): String =
                service.buildPack(query, scope, tokenBudget, false)
        }
    )

    /**
     * Supplies a context pack for a stop's question.
     *
     * Returning a block beginning with "No context found" means the local
     * index had nothing relevant for that question.
     */
    interface PackSource {
        suspend fun pack(query: String, scope: PackScope, tokenBudget: Int): String
    }

    data class TourStop(
        val id: String,
        val title: String,
        val question: String,
        val query: String,
        val body: String? = null,
        val unavailableReason: String? = null
    ) {
        /**
         * Unavailable stops carry no body, so they never count as grounded.
         */
        val isGrounded: Boolean get() = body != null
    }

    data class RepoTour(
        val projectLabel: String,
        val stops: List<TourStop>
    ) {
        /**
         * This feeds the "N of M steps found evidence" line, for example "4 of 6".
         */
        val groundedStops: Int get() = stops.count { it.isGrounded }
    }

    /** Build the tour for [scope]. Never throws for an empty or missing index. */
    suspend fun buildTour(
        scope: PackScope,
        projectLabel: String,
        tokenBudgetPerStop: Int = DEFAULT_STOP_BUDGET
    ): RepoTour {
        // Budgets below the floor are raised to it. For example, 500 becomes 1000, while the
        // default of 1200 passes through unchanged.
        val budget = tokenBudgetPerStop.coerceAtLeast(MIN_STOP_BUDGET)
        // Stops follow the curriculum order and are fetched one at a time, one pack per stop.
        val stops = CURRICULUM.map { spec ->
            // One stop failing to assemble must not sink the whole tour.
            val built = try {
                packs.pack(spec.query, scope, budget)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                null
            }
            when {
                built == null -> spec.toStop(
                    unavailableReason = "This step could not be assembled from the local index."
                )

                // This checks for blank output before the prefix check, so whitespace-only output
                // gets a readable reason instead of an empty section.
                built.isBlank() -> spec.toStop(
                    unavailableReason = "The local index returned nothing for this step."
                )

                // The pack source's own "No context found" message is kept as the reason, so the
                // reader sees why nothing was found.
                built.startsWith("No context found") ->
                    spec.toStop(unavailableReason = built)

                else -> spec.toStop(body = built)
            }
        }
        return RepoTour(projectLabel = projectLabel, stops = stops)
    }

    /** Render the tour as self-contained markdown. */
    fun renderMarkdown(tour: RepoTour): String = buildString {
        appendLine("# Getting started with ${tour.projectLabel}")
        appendLine()
        appendLine(
            "_Assembled on this machine from the local code index — " +
                "${tour.groundedStops} of ${tour.stops.size} steps found evidence. " +
                "Treat it as a map, not as documentation: anything the index has not " +
                "seen is missing here, not absent from the repo._"
        )
        for (stop in tour.stops) {
            appendLine()
            appendLine("## ${stop.title}")
            appendLine("_${stop.question}_")
            appendLine()
            // The body takes priority over the reason. The stops built here always set exactly one
            // of them, so the empty fallback only covers stops created elsewhere.
            appendLine(stop.body ?: stop.unavailableReason ?: "")
        }
    }.trimEnd()

    private data class StopSpec(
        val id: String,
        val title: String,
        val question: String,
        val query: String
    ) {
        fun toStop(body: String? = null, unavailableReason: String? = null): TourStop =
            TourStop(
                id = id,
                title = title,
                question = question,
                query = query,
                body = body,
                unavailableReason = unavailableReason
            )
    }

    companion object {
        const val DEFAULT_STOP_BUDGET = 1_200

        private const val MIN_STOP_BUDGET = 1_000

        /**
         * The list order is the order of the tour and of the rendered sections.
         */
        private val CURRICULUM: List<StopSpec> = listOf(
            StopSpec(
                id = "overview",
                title = "What this project is",
                question = "What does this codebase do, and where does execution start?",
                query = "project overview entry point main application startup"
            ),
            StopSpec(
                id = "layout",
                title = "How the code is organised",
                question = "What are the modules and packages, and what lives where?",
                query = "module structure package layout directory organisation"
            ),
            StopSpec(
                id = "flow",
                title = "How work moves through it",
                question = "How does a request or a user action travel through the layers?",
                query = "request handling data flow service repository controller"
            ),
            StopSpec(
                id = "conventions",
                title = "Conventions you must follow",
                question = "What patterns and rules does this codebase expect of new code?",
                query = "coding conventions style guide contributing rules patterns"
            ),
            StopSpec(
                id = "tests",
                title = "How to run and write tests",
                question = "How do I run the test suite, and where do new tests go?",
                query = "test suite run tests testing setup assertions"
            ),
            StopSpec(
                id = "decisions",
                title = "Why it looks like this",
                question = "What decisions shaped the current design?",
                query = "architecture decision rationale design decision tradeoff"
            )
        )
    }
}
