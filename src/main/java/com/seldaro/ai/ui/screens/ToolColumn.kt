/*
 * Column headers, with display labels, for a table of per-tool call metrics.
 */
package com.seldaro.ai.ui.screens

private enum class ToolColumn(val label: String) { NAME("Tool"), TOTAL_CALLS("Calls"), AVG_LATENCY("Avg Latency"), P95_LATENCY("P95 Latency"), ERROR_RATE("Error Rate") }
