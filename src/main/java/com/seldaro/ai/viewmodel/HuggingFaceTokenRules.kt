package com.seldaro.ai.viewmodel

/**
 * The Hugging Face access-token rules for selecting a real model.
 *
 * The token is configured by the user in the remote's env file.
 */
public object HuggingFaceTokenRules {
  /** The variable the token is configured under, on the remote. */
  public const val ENV_NAME: String = "HUGGINGFACE_TOKEN"

  /** The env file, ON THE REMOTE, the token is read from. */
  public const val REMOTE_ENV_FILE: String = "~/.config/seldaro/seldaro.env"

  /**
   * A token's SHAPE: `hf_` followed by enough characters for a total of at least 23, none of
   * them whitespace. A token with a space in it does not pass.
   */
  public fun looksLikeToken(value: String): Boolean {
    val token = value.trim()
    // Trimming first lets a pasted value with a trailing newline pass. Inner whitespace still
    // fails. 23 is "hf_" plus at least 20 characters.
    return token.startsWith("hf_") && token.length >= 23 && token.all { !it.isWhitespace() }
  }

  /**
   * The line to add to [REMOTE_ENV_FILE] for [ENV_NAME] — a PLACEHOLDER, never a secret.
   */
  public fun envFileLine(): String = "$ENV_NAME=<your Hugging Face token>"
}
