package com.altatix.codemap.overview.read

/** A statement the model wrote that was not kept, and why. */
data class Dropped(val text: String = "", val reason: String = "")
