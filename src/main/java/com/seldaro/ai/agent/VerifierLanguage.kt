package com.seldaro.ai.agent

/** The language a verified file resolved to — which verifier checks it. */
enum class VerifierLanguage { JSON, JS, TS, PYTHON, RUBY, BASH, GO, RUST }
