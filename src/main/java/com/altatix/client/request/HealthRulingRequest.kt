package com.altatix.client.request

/** A ruling on one Health card: the verdict (or `clear`), a note, and for `another-way` the file and line that do it. */
data class HealthRulingRequest(
    val card: String,
    val verdict: String,
    val note: String? = null,
    val file: String? = null,
    val line: Int? = null,
)
