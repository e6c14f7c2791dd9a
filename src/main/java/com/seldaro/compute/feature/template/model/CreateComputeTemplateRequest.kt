/*
 * Holds the data a client sends to create a compute template, from command, arguments and Docker
 * image to resource defaults, parameters and tags.
 */
package com.seldaro.compute.feature.template.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that lacks any key,
 * filling in values such as category UTILITY or jobType COMMAND.
 */
@Serializable
data class CreateComputeTemplateRequest(
    val name: String = "",
    val description: String = "",
    val category: String = "UTILITY",
    val icon: String = "",
    val jobType: String = "COMMAND",
    val commandTemplate: String = "",
    val argsTemplate: List<String> = emptyList(),
    val dockerImage: String = "",
    val envTemplate: Map<String, String> = emptyMap(),
    val defaultTimeout: Long = 300_000,
    val defaultCpu: Int = 1,
    val defaultMemoryMb: Int = 512,
    val requiredLabels: List<String> = emptyList(),
    val parameters: List<ComputeTemplateParameter> = emptyList(),
    val tags: List<String> = emptyList(),
)
