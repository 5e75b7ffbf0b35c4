package com.altatix.codemap.health

/** A ruling on a health card: the verdict, a note, where it points, the evidence it was made on, who made it and when. */
data class StoredRuling(
    val card: String,
    val verdict: String,
    val note: String?,
    val file: String?,
    val line: Int?,
    val evidence: String,
    val by: String?,
    val at: Long,
)
