/*
 * Maps the state strings of an explain status onto an enum; fromId falls back to IDLE, so an
 * unknown id never throws.
 */
package com.altatix.codemap

/** The states of "Explain this codebase", by the [id] its status carries. */
enum class ExplainState(val id: String) {
    IDLE("idle"),
    RUNNING("running"),
    DONE("done"),
    STOPPED("stopped"),
    FAILED("failed");

    companion object {
        /** An unknown id reads as idle. */
        fun fromId(id: String): ExplainState = entries.firstOrNull { it.id == id } ?: IDLE
    }
}
