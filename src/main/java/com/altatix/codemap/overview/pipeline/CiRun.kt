package com.altatix.codemap.overview.pipeline

import com.altatix.codemap.overview.parse.ShellCommand

/**
 * One command a CI job runs (or a note on what it does), with its workflow and job, whether it
 * runs before a change is merged, and the build targets of the job.
 */
data class CiRun(
    val file: String,
    val line: Int,
    val workflow: String,
    val job: String,
    val command: ShellCommand?,
    val note: String?,
    val beforeMerge: Boolean,
    val buildTargets: List<String>,
) {
    /** The command as written, else the note. */
    val written: String get() = command?.written ?: note.orEmpty()
}
