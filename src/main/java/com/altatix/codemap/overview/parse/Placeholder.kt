package com.altatix.codemap.overview.parse

/** A `${NAME}` placeholder of a config file; [optional] when it has a default. */
data class Placeholder(val name: String, val line: Int, val optional: Boolean)
