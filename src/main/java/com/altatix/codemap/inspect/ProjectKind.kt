package com.altatix.codemap.inspect

/** The kind of project a folder is ("gradle", "node", ...), as shown, and the build file that says so. */
data class ProjectKind(val id: String, val label: String, val buildFile: String)
