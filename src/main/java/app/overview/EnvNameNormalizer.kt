/*
 * Turns a free-form environment label into canonical names. The label is cut into letter-or-digit
 * words, each word is mapped through a fixed alias table, unknown words are dropped, and
 * duplicates are removed in first-seen order. Example: "prod-eu/production" gives prod, eu,
 * production, which becomes ["prod"].
 */
package app.overview

object EnvNameNormalizer {

    fun normalizedEnvNames(environment: String): List<String> =
        splitWords(environment).mapNotNull(::normalizeEnvName).distinct()

    fun normalizeEnvName(raw: String): String? = when (raw.lowercase()) {
        "dev", "development", "develop" -> "dev"
        "staging", "stage", "stg" -> "staging"
        "qa" -> "qa"
        "uat" -> "uat"
        "sandbox" -> "sandbox"
        "preview" -> "preview"
        "canary" -> "canary"
        "prod", "production", "prd" -> "prod"
        else -> null
    }

    private fun splitWords(input: String): List<String> {
        val result = mutableListOf<String>()
        val current = StringBuilder()
        for (char in input) {
            if (char.isLetterOrDigit()) {
                current.append(char)
            } else if (current.isNotEmpty()) {
                result.add(current.toString())
                current.clear()
            }
        }
        if (current.isNotEmpty()) result.add(current.toString())
        return result
    }
}
