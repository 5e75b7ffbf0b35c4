/*
 * Holds the codemap flow's four prompt templates as fixed values, each a bundled skill pointing at
 * its resource path under a codemap-prefixed purpose; every one takes a String context and passes
 * it through unchanged with an identity renderer.
 */
package app.overview

/**
 * Where the codemap flow's prompts live: the bundled skills under
 * `codemap/skills/<name>`.
 */
internal object CodemapSkills {

    /**
     * This is the only skill here that is given a tag, audience; the three below pass no tags
     * argument.
     */
    val overview: PromptTemplate<String> =
        ResourceSkill(
            name = "overview",
            purpose = "codemap-overview",
            resourcePath = "codemap/skills/overview.md",
            tags = setOf("audience"),
            renderer = { it },
        )

    val domains: PromptTemplate<String> =
        ResourceSkill(
            name = "domains",
            purpose = "codemap-domains",
            resourcePath = "codemap/skills/domains.md",
            renderer = { it },
        )

    val layers: PromptTemplate<String> =
        ResourceSkill(
            name = "layers",
            purpose = "codemap-layers",
            resourcePath = "codemap/skills/layers.md",
            renderer = { it },
        )

    val knowledge: PromptTemplate<String> =
        ResourceSkill(
            name = "knowledge",
            purpose = "codemap-knowledge",
            resourcePath = "codemap/skills/knowledge.md",
            renderer = { it },
        )
}
