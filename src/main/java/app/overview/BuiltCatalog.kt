/*
 * Holds three fixed tables tied together only by topic id strings. The topics give a title, a
 * category and a one-line summary; the rules name the declarations, identifiers and imports that
 * point to a topic; and the links say where to learn each one. A new topic therefore needs
 * matching entries added to each table by hand. TopicResolver, RuleCatalog and ReferenceCatalog
 * expose the tables. ReferenceCatalog also decides when an import lies under a rule's prefix, and
 * adds Gradle guides for files that import the Gradle API.
 */
package app.overview

import com.altatix.codemap.inspect.built.BuiltRule
import com.altatix.codemap.inspect.built.Topic
import com.altatix.codemap.inspect.references.LearnLink

/*
 * What "How it's built" knows: the topics (patterns and techniques), the rules that find them in
 * a file's declarations, identifiers and imports, and where to learn each one.
 */

private val topics = listOf(
    Topic("repository", "Repository", "pattern", "Storage sits behind one interface, so the rest of the code does not know how data is kept and tests can swap it."),
    Topic("factory", "Factory", "pattern", "Creation is in one place, so callers do not depend on the concrete classes they get."),
    Topic("builder", "Builder", "pattern", "An object is put together step by step, so optional parts stay optional and constructors stay small."),
    Topic("observer", "Observer", "pattern", "Parts react to events without the source knowing who listens; the order and thread of the calls is easy to lose track of."),
    Topic("strategy", "Strategy", "pattern", "One behaviour is chosen among interchangeable ones at run time, without branching where it is used."),
    Topic("adapter", "Adapter", "pattern", "One interface is made to fit another, so the code on each side stays as it is."),
    Topic("dependency-injection", "Dependency injection", "pattern", "Parts are handed what they need instead of making it, so they can be wired differently and tested alone."),
    Topic("graph-algorithms", "Graph algorithms", "algorithm", "Paths, cycles and clusters come from a graph library; its cost grows with the nodes and edges."),
    Topic("memoization", "Caching", "algorithm", "Results are kept and reused; a stale or unbounded cache is the usual way this goes wrong."),
    Topic("hashing", "Hashing", "algorithm", "Content is reduced to a digest to compare or key it; the digest changes whenever any input byte does."),
    Topic("llm-client", "Calls to a language model", "ai", "Answers come from a model over the network: slow, paid per token, and not the same twice."),
    Topic("machine-learning", "Machine learning", "ai", "A model is trained or run on data; what it does depends on that data as much as on the code."),
    Topic("orm", "Object-relational mapping", "data", "Rows become objects through a mapping library, which writes the SQL and decides when it runs."),
    Topic("json", "JSON serialization", "data", "Objects are written to and read from JSON; a renamed field silently changes the format."),
    Topic("dataframes", "Dataframes", "data", "Data is handled as whole tables and columns at once instead of row by row."),
    Topic("concurrency", "Concurrency", "systems", "Work runs at the same time on threads or coroutines; shared state and cancellation need care."),
    Topic("processes", "Running other programs", "systems", "Another program is started and its output read; it depends on what the machine has installed."),
    Topic("http-server", "HTTP server", "web", "Requests arrive on routes and are answered; each handler is an entry point from outside."),
    Topic("http-client", "HTTP client", "web", "Other services are called over HTTP; timeouts, retries and failures decide how this behaves."),
    Topic("cryptography", "Cryptography", "security", "Secrets are hashed, signed or encrypted; the algorithm, key handling and randomness all matter."),
    Topic("tokens", "Token authentication", "security", "Callers prove who they are with signed tokens; expiry and signature checks are what keep it safe."),
    Topic("logging", "Logging", "infra", "What happens is written to logs; what is logged decides what can be found later, and what leaks."),
    Topic("cloud-sdk", "Cloud services", "infra", "A cloud provider's services are called through its SDK, with its credentials and regions."),
    Topic("react", "React components", "ui", "The UI is a tree of components re-rendered from state."),
    Topic("compose", "Jetpack Compose", "ui", "The UI is written as composable functions that redraw when their state changes."),
    Topic("swiftui", "SwiftUI", "ui", "The UI is declared as views that follow their state."),
    Topic("unit-tests", "Unit tests", "testing", "The code is checked by tests that run it directly; they show how it is meant to be called."),
    Topic("mocking", "Mocks", "testing", "Collaborators are replaced by mocks in tests; the tests then check calls rather than results."),
)

/**
 * Import prefixes are matched as whole segments, so a short prefix stays narrow: ai matches ai and
 * ai/react but not aiohttp, and sync matches sync and sync/atomic but not syncdata. One import can
 * meet several rules: java.security.MessageDigest lies under both the hashing and the cryptography
 * prefixes. A rule can give any mix of the three lists, and every id used here is in the topic
 * list.
 */
private val rules = listOf(
    BuiltRule("repository", declared = listOf("Repository", "Repo", "Dao", "DAO")),
    BuiltRule("factory", declared = listOf("Factory")),
    BuiltRule("builder", declared = listOf("Builder")),
    BuiltRule("observer", declared = listOf("Listener", "Observer", "Subscriber"), imports = listOf("java.util.EventListener", "rxjs", "io.reactivex")),
    BuiltRule("strategy", declared = listOf("Strategy")),
    BuiltRule("adapter", declared = listOf("Adapter")),
    BuiltRule(
        "dependency-injection",
        imports = listOf("javax.inject", "jakarta.inject", "dagger", "com.google.inject", "org.koin", "org.springframework.beans.factory", "injector", "@angular/core"),
    ),
    BuiltRule("graph-algorithms", imports = listOf("org.jgrapht", "com.google.common.graph", "networkx", "graphlib", "petgraph")),
    BuiltRule(
        "memoization",
        declared = listOf("Cache"),
        identifiers = setOf("lru_cache", "memoize", "useMemo"),
        imports = listOf("com.github.benmanes.caffeine", "com.google.common.cache", "cachetools", "lru-cache"),
    ),
    BuiltRule("hashing", imports = listOf("java.security.MessageDigest", "hashlib", "crypto/sha256", "crypto/md5", "sha2", "xxhash")),
    BuiltRule(
        "llm-client",
        imports = listOf("dev.langchain4j", "com.openai", "com.anthropic", "openai", "anthropic", "langchain", "langchain_core", "@anthropic-ai/sdk", "ai"),
    ),
    BuiltRule("machine-learning", imports = listOf("torch", "tensorflow", "sklearn", "keras", "transformers", "org.tensorflow", "ai.djl")),
    BuiltRule(
        "orm",
        imports = listOf(
            "org.jetbrains.exposed", "javax.persistence", "jakarta.persistence", "org.hibernate", "org.jooq", "sqlalchemy", "django.db",
            "typeorm", "@prisma/client", "sequelize", "gorm.io/gorm", "diesel", "androidx.room",
        ),
    ),
    BuiltRule(
        "json",
        imports = listOf("com.fasterxml.jackson", "tools.jackson", "kotlinx.serialization.json", "com.google.gson", "com.squareup.moshi", "encoding/json", "serde_json"),
    ),
    BuiltRule("dataframes", imports = listOf("pandas", "polars", "numpy", "org.jetbrains.kotlinx.dataframe")),
    BuiltRule(
        "concurrency",
        imports = listOf("kotlinx.coroutines", "java.util.concurrent", "asyncio", "threading", "concurrent.futures", "tokio", "async_std", "rayon", "sync"),
    ),
    BuiltRule("processes", identifiers = setOf("ProcessBuilder"), imports = listOf("subprocess", "os/exec", "child_process", "execa", "std::process")),
    BuiltRule(
        "http-server",
        declared = listOf("Controller"),
        imports = listOf(
            "io.ktor.server", "org.springframework.web", "jakarta.ws.rs", "javax.ws.rs", "io.javalin", "express", "fastify", "koa",
            "flask", "fastapi", "django.http", "django.urls", "actix_web", "axum", "github.com/gin-gonic/gin",
        ),
    ),
    BuiltRule(
        "http-client",
        imports = listOf("okhttp3", "java.net.http", "io.ktor.client", "retrofit2", "requests", "httpx", "aiohttp", "axios", "reqwest", "Alamofire"),
    ),
    BuiltRule("cryptography", imports = listOf("javax.crypto", "java.security", "org.bouncycastle", "cryptography", "bcrypt", "crypto", "ring", "CryptoKit")),
    BuiltRule("tokens", imports = listOf("io.jsonwebtoken", "com.auth0.jwt", "com.nimbusds.jose", "jwt", "jsonwebtoken", "jose", "github.com/golang-jwt/jwt")),
    BuiltRule("logging", imports = listOf("org.slf4j", "mu", "io.github.oshai.kotlinlogging", "org.apache.logging.log4j", "java.util.logging", "logging", "winston", "pino", "log/slog", "tracing")),
    BuiltRule("cloud-sdk", imports = listOf("software.amazon.awssdk", "com.amazonaws", "boto3", "botocore", "@aws-sdk", "com.google.cloud", "google.cloud", "com.azure", "azure")),
    BuiltRule("react", imports = listOf("react", "react-dom", "next")),
    BuiltRule("compose", imports = listOf("androidx.compose")),
    BuiltRule("swiftui", imports = listOf("SwiftUI")),
    BuiltRule(
        "unit-tests",
        imports = listOf("org.junit", "kotlin.test", "io.kotest", "org.testng", "pytest", "unittest", "vitest", "@jest/globals", "mocha", "testing", "XCTest"),
    ),
    BuiltRule("mocking", imports = listOf("io.mockk", "org.mockito", "unittest.mock", "sinon", "github.com/stretchr/testify/mock")),
)

/**
 * Keyed by topic id. Every topic has an entry, concurrency and unit-tests have two links each, and
 * http-server and http-client share the same one.
 */
private val links = mapOf(
    "repository" to listOf(LearnLink("Repository", "Martin Fowler", "https://martinfowler.com/eaaCatalog/repository.html")),
    "factory" to listOf(LearnLink("Factory Method", "Refactoring.Guru", "https://refactoring.guru/design-patterns/factory-method")),
    "builder" to listOf(LearnLink("Builder", "Refactoring.Guru", "https://refactoring.guru/design-patterns/builder")),
    "observer" to listOf(LearnLink("Observer", "Refactoring.Guru", "https://refactoring.guru/design-patterns/observer")),
    "strategy" to listOf(LearnLink("Strategy", "Refactoring.Guru", "https://refactoring.guru/design-patterns/strategy")),
    "adapter" to listOf(LearnLink("Adapter", "Refactoring.Guru", "https://refactoring.guru/design-patterns/adapter")),
    "dependency-injection" to listOf(LearnLink("Inversion of Control Containers and the Dependency Injection pattern", "Martin Fowler", "https://martinfowler.com/articles/injection.html")),
    "graph-algorithms" to listOf(LearnLink("JGraphT user guide", "JGraphT", "https://jgrapht.org/guide/UserOverview")),
    "memoization" to listOf(LearnLink("Memoization", "Wikipedia", "https://en.wikipedia.org/wiki/Memoization")),
    "hashing" to listOf(LearnLink("Cryptographic hash function", "Wikipedia", "https://en.wikipedia.org/wiki/Cryptographic_hash_function")),
    "llm-client" to listOf(LearnLink("LangChain4j documentation", "LangChain4j", "https://docs.langchain4j.dev/intro")),
    "machine-learning" to listOf(LearnLink("scikit-learn user guide", "scikit-learn", "https://scikit-learn.org/stable/user_guide.html")),
    "orm" to listOf(LearnLink("Object-relational mapping", "Wikipedia", "https://en.wikipedia.org/wiki/Object%E2%80%93relational_mapping")),
    "json" to listOf(LearnLink("Introducing JSON", "json.org", "https://www.json.org/json-en.html")),
    "dataframes" to listOf(LearnLink("pandas user guide", "pandas", "https://pandas.pydata.org/docs/user_guide/index.html")),
    "concurrency" to listOf(
        LearnLink("Coroutines guide", "Kotlin", "https://kotlinlang.org/docs/coroutines-guide.html"),
        LearnLink("Concurrency", "Oracle", "https://docs.oracle.com/javase/tutorial/essential/concurrency/"),
    ),
    "processes" to listOf(LearnLink("subprocess", "Python", "https://docs.python.org/3/library/subprocess.html")),
    "http-server" to listOf(LearnLink("An overview of HTTP", "MDN", "https://developer.mozilla.org/en-US/docs/Web/HTTP/Overview")),
    "http-client" to listOf(LearnLink("An overview of HTTP", "MDN", "https://developer.mozilla.org/en-US/docs/Web/HTTP/Overview")),
    "cryptography" to listOf(LearnLink("Cryptographic Storage Cheat Sheet", "OWASP", "https://cheatsheetseries.owasp.org/cheatsheets/Cryptographic_Storage_Cheat_Sheet.html")),
    "tokens" to listOf(LearnLink("Introduction to JSON Web Tokens", "jwt.io", "https://jwt.io/introduction")),
    "logging" to listOf(LearnLink("Logging Cheat Sheet", "OWASP", "https://cheatsheetseries.owasp.org/cheatsheets/Logging_Cheat_Sheet.html")),
    "cloud-sdk" to listOf(LearnLink("AWS SDKs and Tools reference guide", "AWS", "https://docs.aws.amazon.com/sdkref/latest/guide/overview.html")),
    "react" to listOf(LearnLink("Learn React", "React", "https://react.dev/learn")),
    "compose" to listOf(LearnLink("Jetpack Compose", "Android Developers", "https://developer.android.com/develop/ui/compose/documentation")),
    "swiftui" to listOf(LearnLink("SwiftUI", "Apple", "https://developer.apple.com/documentation/swiftui")),
    "unit-tests" to listOf(
        LearnLink("JUnit user guide", "JUnit", "https://docs.junit.org/current/user-guide/"),
        LearnLink("pytest documentation", "pytest", "https://docs.pytest.org/en/stable/"),
    ),
    "mocking" to listOf(LearnLink("Mocks Aren't Stubs", "Martin Fowler", "https://martinfowler.com/articles/mocksArentStubs.html")),
)

/** The topics "How it's built" can name. */
object TopicResolver {
    // Built once from the list; associateBy would keep the last topic if an id were repeated, but
    // every id in the list is distinct.
    private val byId = topics.associateBy { it.id }

    // Null for any id not in the topic list.
    fun resolve(id: String): Topic? = byId[id]

    // The list in its written order, which groups topics by category: pattern, algorithm, ai,
    // data, systems, web, security, infra, ui, testing.
    fun topics(): List<Topic> = topics
}

/** The rules that find the topics in a file. */
object RuleCatalog {
    /**
     * Only the topic rules; allRules below is a separate list, made by building each of the four
     * analyzers anew on every call and joining their rules in that order.
     */
    fun rules(): List<BuiltRule> = rules

    /** Every rule the Health analyzers check (the repository's own linter rules aside), for the catalogs to name. */
    fun allRules(): List<AnalyzerRule> =
        listOf(TextPatternAnalyzer(), SyntaxAnalyzer(), OpenGrepAnalyzer(), AstGrepAnalyzer()).flatMap { it.rules }
}

/** Where to learn each topic, and how an import is matched to a rule's import prefix. */
object ReferenceCatalog {
    /**
     * The same map as the links table. In matches below, the character at prefix.length always
     * exists, because startsWith with unequal strings means import is longer. tokio::sync counts
     * as under tokio because ':' is a separator, while kotlinx.coroutinesx does not count as under
     * kotlinx.coroutines.
     */
    val learnLinks: Map<String, List<LearnLink>> = links

    /** [import] is [prefix] itself or lies under it ("kotlinx.coroutines.flow", "net/http/httptest", "tokio::sync"). */
    fun matches(import: String, prefix: String): Boolean =
        import == prefix || (import.startsWith(prefix) && import[prefix.length] in "./:")

    /**
     * Gradle's guides for code written against its API ([ruleNames] are the file's imports,
     * [symbolNames] its identifiers): plugins, task types, or the API reference; null for code
     * that does not import Gradle.
     */
    fun gradleLinksForPlugins(ruleNames: List<String>, symbolNames: Set<String>): List<LearnLink>? {
        // Uses matches, so org.gradle.api.Plugin counts and org.gradlex.x does not; a file with no
        // such import gets null rather than an empty list.
        if (ruleNames.none { matches(it, "org.gradle") }) return null
        // Plugin brings the plugin guide, and DefaultTask or TaskAction brings the task guide;
        // both can appear. When neither is among the identifiers, the API reference is the only
        // link, so a non-null result is never empty.
        return listOfNotNull(
            LearnLink("Developing custom Gradle plugins", "Gradle", "https://docs.gradle.org/current/userguide/custom_plugins.html")
                .takeIf { "Plugin" in symbolNames },
            LearnLink("Developing custom Gradle task types", "Gradle", "https://docs.gradle.org/current/userguide/custom_tasks.html")
                .takeIf { "DefaultTask" in symbolNames || "TaskAction" in symbolNames },
        ).ifEmpty { listOf(LearnLink("Gradle API reference", "Gradle", "https://docs.gradle.org/current/javadoc/")) }
    }
}
