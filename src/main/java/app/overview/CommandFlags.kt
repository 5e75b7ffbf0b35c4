package app.overview

import com.altatix.codemap.overview.parse.ShellCommand

/**
 * The values given to any of the [names] flags in [command]: the following
 * argument for a bare flag (`npm publish --tag alpha`) and the inline value for
 * a `=` form (`npm publish --tag=alpha`).
 */
internal fun flagValues(command: ShellCommand, vararg names: String): List<String> {
    val arguments = command.arguments
    return arguments.indices.flatMap { index ->
        val argument = arguments[index]
        when {
            // A bare flag as the last argument has no value and adds nothing.
            argument in names -> listOfNotNull(arguments.getOrNull(index + 1))
            // Only the first '=' splits, so "--tag=a=b" gives "a=b".
            names.any { argument.startsWith("$it=") } -> listOf(argument.substringAfter('='))
            else -> emptyList()
        }
    }
}
