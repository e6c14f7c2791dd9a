package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * RatioAnalysisReport
 * Financial ratio analysis with trends and benchmarks.
 */
@Serializable
data class RatioAnalysisReport(
    val businessId: String 	= "",
    val fiscalPeriodId: String 	= "",
    val fromDate: String 	= "",
    val toDate: String 	= "",
    
    // Ratios
    val ratios: Map<String, Double> 	= mapOf(), // key = ratio name, value = calculated ratio
    
    // Trends
    val trends: Map<String, List<Double>> 	= mapOf(), // key = ratio name, value = series of values
    
    // Benchmarks
    val benchmarks: Map<String, Double> 	= mapOf() // key = ratio name
) : BaseDataClass()
