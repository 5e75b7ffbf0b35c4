/*
 * Maps a source language and a set of project dependencies to documentation links. Two fixed
 * tables drive it: a map from language id to links, and an ordered list of rules, each pairing a
 * package ecosystem and a name pattern with one link. linkForDependency returns the link of the
 * first rule whose ecosystem equals the dependency's and whose pattern fits its name, using
 * matches for exact or prefix comparison. linksForLanguageAndDependencies joins both lookups and
 * drops repeated URLs. The object holds no mutable state, and both tables are only read after
 * initialization.
 */
package app.overview

import com.altatix.codemap.inspect.references.Dependency
import com.altatix.codemap.inspect.references.LearnLink

/**
 * Curated links to official documentation, keyed by language and ecosystem.
 */
object LearnLinkCatalog {

    /**
     * Keys are compared exactly, so callers must pass these lowercase ids; "TypeScript" or "C#"
     * would find nothing. The "tsx" entry repeats the TypeScript handbook link and adds the JSX
     * page, so tsx gets two links.
     */
    private val languageLinks: Map<String, List<LearnLink>> = mapOf(
        "kotlin" to listOf(
            LearnLink("Kotlin documentation", "Kotlin", "https://kotlinlang.org/docs/home.html"),
        ),
        "java" to listOf(
            LearnLink("Java documentation", "Oracle", "https://docs.oracle.com/en/java/javase/21/"),
        ),
        "typescript" to listOf(
            LearnLink("The TypeScript Handbook", "TypeScript", "https://www.typescriptlang.org/docs/handbook/intro.html"),
        ),
        "tsx" to listOf(
            LearnLink("The TypeScript Handbook", "TypeScript", "https://www.typescriptlang.org/docs/handbook/intro.html"),
            LearnLink("JSX in TypeScript", "TypeScript", "https://www.typescriptlang.org/docs/handbook/jsx.html"),
        ),
        "javascript" to listOf(
            LearnLink("JavaScript guide", "MDN", "https://developer.mozilla.org/en-US/docs/Web/JavaScript/Guide"),
        ),
        "python" to listOf(
            LearnLink("Python documentation", "Python", "https://docs.python.org/3/"),
        ),
        "go" to listOf(
            LearnLink("Go documentation", "Go", "https://go.dev/doc/"),
            LearnLink("Effective Go", "Go", "https://go.dev/doc/effective_go"),
        ),
        "rust" to listOf(
            LearnLink("The Rust Programming Language", "Rust", "https://doc.rust-lang.org/book/"),
        ),
        "swift" to listOf(
            LearnLink("The Swift Programming Language", "Swift", "https://docs.swift.org/swift-book/documentation/the-swift-programming-language/"),
        ),
        "ruby" to listOf(
            LearnLink("Ruby documentation", "Ruby", "https://www.ruby-lang.org/en/documentation/"),
        ),
        "csharp" to listOf(
            LearnLink("C# documentation", "Microsoft Learn", "https://learn.microsoft.com/en-us/dotnet/csharp/"),
        ),
        "scala" to listOf(
            LearnLink("Scala documentation", "Scala", "https://docs.scala-lang.org/"),
        ),
        "php" to listOf(
            LearnLink("PHP manual", "PHP", "https://www.php.net/manual/en/"),
        ),
        "dart" to listOf(
            LearnLink("Dart documentation", "Dart", "https://dart.dev/guides"),
        ),
        "html" to listOf(
            LearnLink("HTML reference", "MDN", "https://developer.mozilla.org/en-US/docs/Web/HTML"),
        ),
        "css" to listOf(
            LearnLink("CSS reference", "MDN", "https://developer.mozilla.org/en-US/docs/Web/CSS"),
        ),
        "sql" to listOf(
            LearnLink("SQL tutorial", "PostgreSQL", "https://www.postgresql.org/docs/current/tutorial-sql.html"),
        ),
    )

    // (ecosystem, name pattern, link) rules; first match wins, so more specific rules come first.
    private val dependencyLinks: List<Triple<String, String, LearnLink>> = listOf(
        // Kotlin / JVM
        Triple("maven", "org.jetbrains.kotlinx:kotlinx-coroutines", LearnLink("Coroutines guide", "Kotlin", "https://kotlinlang.org/docs/coroutines-guide.html")),
        Triple("maven", "org.jetbrains.kotlinx:kotlinx-serialization", LearnLink("Serialization guide", "Kotlin", "https://kotlinlang.org/docs/serialization.html")),
        Triple("maven", "io.ktor:", LearnLink("Ktor documentation", "Ktor", "https://ktor.io/docs/welcome.html")),
        Triple("maven", "org.springframework.boot:", LearnLink("Spring Boot reference", "Spring", "https://docs.spring.io/spring-boot/index.html")),
        Triple("maven", "org.springframework", LearnLink("Spring Framework reference", "Spring", "https://docs.spring.io/spring-framework/reference/")),
        Triple("maven", "org.jetbrains.exposed:", LearnLink("Exposed documentation", "JetBrains", "https://www.jetbrains.com/help/exposed/home.html")),
        Triple("maven", "com.fasterxml.jackson", LearnLink("Jackson documentation", "GitHub", "https://github.com/FasterXML/jackson-docs")),
        Triple("maven", "tools.jackson", LearnLink("Jackson documentation", "GitHub", "https://github.com/FasterXML/jackson-docs")),
        Triple("maven", "org.junit", LearnLink("JUnit 5 user guide", "JUnit", "https://junit.org/junit5/docs/current/user-guide/")),
        Triple("maven", "dev.langchain4j:", LearnLink("LangChain4j documentation", "LangChain4j", "https://docs.langchain4j.dev/")),
        Triple("maven", "org.apache.lucene:", LearnLink("Lucene documentation", "Apache", "https://lucene.apache.org/core/documentation.html")),
        Triple("maven", "org.eclipse.jgit:", LearnLink("JGit user guide", "Eclipse", "https://wiki.eclipse.org/JGit/User_Guide")),
        Triple("maven", "org.jgrapht:", LearnLink("JGraphT user guide", "JGraphT", "https://jgrapht.org/guide/UserOverview")),
        Triple("maven", "org.flywaydb:", LearnLink("Flyway documentation", "Redgate", "https://documentation.red-gate.com/fd")),

        // Node / npm
        Triple("npm", "react-dom", LearnLink("React DOM APIs", "React", "https://react.dev/reference/react-dom")),
        Triple("npm", "react", LearnLink("React reference", "React", "https://react.dev/reference/react")),
        Triple("npm", "@xyflow/react", LearnLink("React Flow guide", "React Flow", "https://reactflow.dev/learn")),
        Triple("npm", "@codemirror/", LearnLink("CodeMirror reference", "CodeMirror", "https://codemirror.net/docs/ref/")),
        Triple("npm", "vite", LearnLink("Vite guide", "Vite", "https://vite.dev/guide/")),
        Triple("npm", "next", LearnLink("Next.js documentation", "Next.js", "https://nextjs.org/docs")),
        Triple("npm", "vue", LearnLink("Vue guide", "Vue", "https://vuejs.org/guide/introduction.html")),
        Triple("npm", "express", LearnLink("Express guide", "Express", "https://expressjs.com/en/guide/routing.html")),
        Triple("npm", "@playwright/test", LearnLink("Playwright documentation", "Playwright", "https://playwright.dev/docs/intro")),
        Triple("npm", "elkjs", LearnLink("ELK layout options", "Eclipse", "https://eclipse.dev/elk/reference.html")),

        // Python / PyPI
        Triple("pypi", "django", LearnLink("Django documentation", "Django", "https://docs.djangoproject.com/en/stable/")),
        Triple("pypi", "flask", LearnLink("Flask documentation", "Pallets", "https://flask.palletsprojects.com/")),
        Triple("pypi", "fastapi", LearnLink("FastAPI documentation", "FastAPI", "https://fastapi.tiangolo.com/")),
        Triple("pypi", "requests", LearnLink("Requests documentation", "Read the Docs", "https://requests.readthedocs.io/en/latest/")),
        Triple("pypi", "pytest", LearnLink("pytest documentation", "pytest", "https://docs.pytest.org/en/stable/")),
        Triple("pypi", "numpy", LearnLink("NumPy documentation", "NumPy", "https://numpy.org/doc/stable/")),
        Triple("pypi", "pandas", LearnLink("pandas documentation", "pandas", "https://pandas.pydata.org/docs/")),

        // Go
        Triple("go", "github.com/gin-gonic/gin", LearnLink("Gin documentation", "Gin", "https://gin-gonic.com/en/docs/")),

        // Rust / Cargo
        Triple("cargo", "tokio", LearnLink("Tokio tutorial", "Tokio", "https://tokio.rs/tokio/tutorial")),
        Triple("cargo", "serde", LearnLink("Serde guide", "Serde", "https://serde.rs/")),
    )

    /**
     * A null or unknown language finds no entry, and orEmpty turns the missing value into an empty
     * list, so callers never receive null.
     */
    fun linksForLanguage(language: String?): List<LearnLink> = languageLinks[language].orEmpty()

    fun linkForDependency(dependency: Dependency): LearnLink? =
        dependencyLinks
            .firstOrNull { (ecosystem, name, _) ->
                ecosystem == dependency.ecosystem && matches(ecosystem, name, dependency.name)
            }
            ?.third

    /** Language links plus any dependency-specific links, de-duplicated by URL. */
    fun linksForLanguageAndDependencies(language: String?, dependencies: Collection<Dependency>): List<LearnLink> {
        // A mutable list keeps language links ahead of dependency links until de-duplication runs.
        val result = mutableListOf<LearnLink>()
        // Language links go in first, so when a URL clashes, distinctBy keeps this copy.
        result += linksForLanguage(language)
        // mapNotNull drops dependencies that fit no rule. The remaining links follow the
        // collection's iteration order.
        dependencies.mapNotNull { linkForDependency(it) }.forEach { result += it }
        // distinctBy keeps the first link for each URL. For example, "io.ktor:ktor-server-core"
        // and "io.ktor:ktor-client-core" both map to the Ktor page, so it appears once. A
        // "com.fasterxml.jackson" artifact and a "tools.jackson" artifact share one Jackson URL
        // and also collapse to one entry. With an unknown language and no matching dependencies,
        // the result is empty.
        return result.distinctBy { it.url }
    }

    // Exact name match, or a prefix match for Maven rules and patterns ending with ':' or '/'.
    private fun matches(ecosystem: String, pattern: String, name: String): Boolean =
        name == pattern ||
            (ecosystem == "maven" || pattern.endsWith(":") || pattern.endsWith("/")) &&
            name.startsWith(pattern)
}
