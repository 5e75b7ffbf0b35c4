package app.overview

import java.security.MessageDigest

/**
 * hashKey yields 32 hex chars; slugify("Hello, World!") gives "hello-world".
 */
object TextHasher {
    /** Hex of the first 16 bytes of the text's SHA-256 digest. */
    fun hashKey(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .take(16).joinToString("") { "%02x".format(it) }

    /** Lowercase, dash-separated slug of at most 40 characters. */
    fun slugify(text: String): String =
        text.lowercase().replace(Regex("[^a-z0-9]+"), "-").take(40).trim('-')
}
