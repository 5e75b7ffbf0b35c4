package com.altatix.codemap.overview.line

/** Where an overview field comes from: computed from the folder, read from files, or worded by the model. */
enum class Origin { COMPUTED, READ, WORDED }

/** One overview [field], its [origin], and the part (or fact) that fills it. */
data class Line(val field: String, val origin: Origin, val part: String)
