/*
 * Pure functions that turn agent state into what the activation and summary screens show.
 * resolveActivationStep picks the step from the provisioning and agent flags plus the furthest
 * step reached. buildSummaryDisplay combines formatEstHours, windowWord and formatMinor into the
 * summary sentence and the comparison label. No state is shared, so the calls can run in any
 * order.
 */
package com.seldaro.ai.commerce

/**
 * Resolves the activation step to show from the provisioning state, the agent state
 * and the furthest step reached so far.
 */
fun resolveActivationStep(
    isProvisioned: Boolean,
    isAgentOn: Boolean,
    furthest: ActivationStep,
): ActivationStep = when {
    // An agent that is on always wins, even over an unprovisioned account.
    isAgentOn -> ActivationStep.Done
    !isProvisioned -> ActivationStep.Activate
    // Once provisioned, Activate moves to Preview, and Done with the agent off falls back to
    // TurnOn; Preview and TurnOn stay as they are.
    furthest == ActivationStep.Activate -> ActivationStep.Preview
    furthest == ActivationStep.Done -> ActivationStep.TurnOn
    else -> furthest
}

/** Maps a [CommerceAgentSummary] to its display form. */
fun buildSummaryDisplay(summary: CommerceAgentSummary): SummaryDisplay {
    // estMinutesSaved is left out, so minutes saved alone do not make the summary non-empty.
    val isEmpty = summary.ordersHandled == 0L && summary.actionsExecuted == 0L &&
        summary.actionsPending == 0L && summary.autoMovedMinor == 0L &&
        summary.heldForApprovalMinor == 0L

    val emptySummaryText = if (isEmpty) {
        "Nothing yet — your agent will start working once you turn on a trigger."
    } else {
        "This ${windowWord(summary.window)} your agent handled " +
            "${summary.ordersHandled} order${if (summary.ordersHandled == 1L) "" else "s"} · " +
            "${formatEstHours(summary.estMinutesSaved)} · " +
            "${formatMinor(summary.autoMovedMinor)} under management · " +
            "${summary.actionsPending} waiting for you"
    }

    // A zero delta counts as missing, so comparisonText is null and the positive flag is false.
    val delta = summary.prevWindowComparison?.actionsExecutedDelta?.takeIf { it != 0L }
    val comparisonText = delta?.let {
        val sign = if (it > 0) "+" else ""
        "$sign$it vs last ${windowWord(summary.window)}"
    }

    return SummaryDisplay(
        summary.ordersHandled,
        summary.actionsPending,
        summary.autoMovedMinor,
        summary.heldForApprovalMinor,
        formatEstHours(summary.estMinutesSaved),
        isEmpty,
        emptySummaryText,
        comparisonText,
        (delta ?: 0L) > 0,
    )
}

fun formatEstHours(minutes: Long): String = when {
    minutes <= 0 -> "~0m est."
    minutes < 60 -> "~${minutes}m est."
    else -> {
        // The hours are truncated, not rounded, to tenths: 95 minutes gives 15 tenths and "~1.5h
        // est.", and 120 gives "~2h est.".
        val tenths = (minutes / 60.0 * 10.0).toLong()
        val whole = tenths / 10
        val frac = tenths % 10
        "~${if (frac == 0L) "$whole" else "$whole.$frac"}h est."
    }
}

/**
 * Matching ignores case, and any unknown window reads as "week".
 */
private fun windowWord(window: String): String = when (window.lowercase()) {
    "24h" -> "day"
    "30d" -> "month"
    else -> "week"
}

/** Activation onboarding is shown only while the agent is off. */
fun shouldShowActivationOnboarding(isAgentOn: Boolean): Boolean = !isAgentOn
