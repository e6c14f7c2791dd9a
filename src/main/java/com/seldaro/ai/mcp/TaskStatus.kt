/*
 * States of a task; TaskRegistry sets NEW, DONE and FAILED.
 */
package com.seldaro.ai.mcp

enum class TaskStatus { NEW, RUNNING, DONE, FAILED }
