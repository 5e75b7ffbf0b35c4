package com.altatix.codemap.fileview

/** One nginx directive: its name, arguments, line, and the directives of its block when it has one. */
data class NginxDirective(val name: String, val args: List<String>, val line: Int, val block: List<NginxDirective>? = null) {
    /** The directives named [name] directly in this one's block. */
    fun all(name: String): List<NginxDirective> = block.orEmpty().filter { it.name == name }

    /** The arguments of the first directive named [name] in this one's block, or null. */
    fun first(name: String): List<String>? = all(name).firstOrNull()?.args
}
