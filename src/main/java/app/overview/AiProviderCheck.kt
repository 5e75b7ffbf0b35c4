/*
 * Reports whether a provider string exactly equals the lowercase "ai".
 */
package app.overview

internal object AiProviderCheck {
    fun isAi(provider: String): Boolean = provider == "ai"
}
