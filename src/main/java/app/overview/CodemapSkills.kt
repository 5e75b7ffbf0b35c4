package app.overview

/**
 * Where the codemap flow's prompts live: the bundled skills under
 * `codemap/skills/<name>`.
 */
internal object CodemapSkills {

    /**
     * Only this skill declares a variable, `audience`. The other three declare none.
     */
    val overview: PromptTemplate<String> =
        ResourceSkill(
            name = "overview",
            id = "codemap-overview",
            resourcePath = "codemap/skills/overview.md",
            variables = setOf("audience"),
            override = { it },
        )

    val domains: PromptTemplate<String> =
        ResourceSkill(
            name = "domains",
            id = "codemap-domains",
            resourcePath = "codemap/skills/domains.md",
            override = { it },
        )

    val layers: PromptTemplate<String> =
        ResourceSkill(
            name = "layers",
            id = "codemap-layers",
            resourcePath = "codemap/skills/layers.md",
            override = { it },
        )

    val knowledge: PromptTemplate<String> =
        ResourceSkill(
            name = "knowledge",
            id = "codemap-knowledge",
            resourcePath = "codemap/skills/knowledge.md",
            override = { it },
        )
}
