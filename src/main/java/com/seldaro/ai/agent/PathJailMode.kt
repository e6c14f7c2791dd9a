package com.seldaro.ai.agent

/** Access intent of the call being jailed — Write additionally refuses writing to a root itself and
 * canonicalize-checks the parent directory. */
enum class PathJailMode { Read, Write }
