/*
 * One shortlog entry: author name, email and number of commits.
 */
package com.seldaro.ai.indexer

data class GitContributor(val name: String, val email: String, val commitCount: Int)
