package com.seldaro.ai.agent

import com.seldaro.ai.model.AgentMessage

/** Receives checkpoints of the working transcript. */
interface TranscriptCheckpointSink {
    /**
     * seq tags the checkpoint, and messages is the transcript at that point.
     */
    suspend fun checkpoint(seq: Long, messages: List<AgentMessage>)
}
