package com.seldaro.ai.mcp

/** The host OS family. */
enum class OsId { MACOS, WINDOWS, LINUX, OTHER }
