package com.seldaro.mesh

/** Thrown when no provider node can be selected for a routing request. */
class MeshNoNodeException(val reason: String) : Exception("No mesh node available: $reason")
