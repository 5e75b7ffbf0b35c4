/*
 * Lists the layers of the Health score with their ids, titles and weights; the weights 25, 25, 30,
 * 10 and 10 sum to 100.
 */
package com.altatix.codemap.health

/** The layers of the Health score, with their weights (they add up to 100). */
enum class HealthLayerKind(val id: String, val title: String, val weight: Int) {
    CODEBASE("codebase", "Codebase", 25),
    STATIC("static", "Static analysis", 25),
    VERIFICATION("verification", "Verification", 30),
    PROSE("prose", "Prose", 10),
    REVIEW("review", "Human review", 10),
}
