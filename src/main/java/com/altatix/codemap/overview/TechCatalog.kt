/*
 * Maps what a project depends on or declares to Tech records: package coordinates by ecosystem,
 * container image references, infrastructure provider names and language keys. Package lookups go
 * through one ordered rule list, where the first rule whose ecosystem and name pattern both match
 * wins. Because of that, specific patterns must stay above broader ones. Techs that several rules
 * or lookups share are held in private vals, so every path returns the same instance for them. The
 * other lookups use plain string checks, and some of their branches build a new Tech on each call.
 */
package com.altatix.codemap.overview

import app.overview.GlobMatcher

/**
 * A singleton whose properties initialise in declaration order. The shared Tech vals therefore
 * have to stay above ruleList and above anything that reads them during initialisation; if one
 * moved below, ruleList would capture null for it.
 */
object TechCatalog {
    /**
     * Two Techs are equal when all five fields match, since this is a data class. The id does not
     * have to be unique: "react" is used for both React and React Native, and "langchain" for both
     * LangChain4j and LangChain. The icon is null when a Tech has no icon, and external is true
     * only for records built through externalTech.
     */
    data class Tech(val id: String, val name: String, val role: String, val icon: String?, val external: Boolean = false)

    /**
     * Every role string passed to tech or externalTech in this object, including the
     * techForLanguage fallback, is one of these entries.
     */
    val categories = listOf(
        "language", "framework", "ui", "data", "realtime", "messaging",
        "ai", "cloud", "service", "observability", "infra", "build", "test",
    )

    /**
     * These are created once and referenced from several rules or lookups. For example,
     * postgresTech is reached from maven, npm, pypi and go rules and from techForImage, so every
     * match yields this same instance.
     */
    private val postgresTech = externalTech("postgresql", "PostgreSQL", "data")
    private val mysqlTech = externalTech("mysql", "MySQL", "data")
    private val sqliteTech = externalTech("sqlite", "SQLite", "data")
    private val mongoTech = externalTech("mongodb", "MongoDB", "data")
    private val redisTech = externalTech("redis", "Redis", "data")
    private val elasticsearchTech = externalTech("elasticsearch", "Elasticsearch", "data")
    private val openAiTech = externalTech("openai", "OpenAI", "ai")
    private val anthropicTech = externalTech("anthropic", "Anthropic", "ai")
    private val geminiTech = externalTech("googlegemini", "Gemini", "ai")
    private val livekitTech = externalTech("livekit", "LiveKit", "realtime")
    private val stripeTech = externalTech("stripe", "Stripe", "service")
    private val sentryTech = externalTech("sentry", "Sentry", "observability")
    private val datadogTech = externalTech("datadog", "Datadog", "observability")
    private val openTelemetryTech = tech("opentelemetry", "OpenTelemetry", "observability")
    private val kafkaTech = externalTech("apachekafka", "Kafka", "messaging")
    private val rabbitmqTech = externalTech("rabbitmq", "RabbitMQ", "messaging")
    private val s3Tech = externalTech("awss3", "Amazon S3", "cloud")
    private val sqsTech = externalTech("awssqs", "Amazon SQS", "messaging")
    private val dynamoDbTech = externalTech("awsdynamodb", "DynamoDB", "data")
    private val playwrightTech = tech("playwright", "Playwright", "test")
    /**
     * Passing null overrides the helper's default, so Centrifugo gets no icon instead of an icon
     * named after its id.
     */
    private val centrifugoTech = externalTech("centrifugo", "Centrifugo", "realtime", null)
    private val temporalTech = externalTech("temporal", "Temporal", "messaging")
    private val firebaseTech = externalTech("firebase", "Firebase", "service")
    private val supabaseTech = externalTech("supabase", "Supabase", "data")
    private val deepgramTech = externalTech("deepgram", "Deepgram", "ai")
    private val elevenLabsTech = externalTech("elevenlabs", "ElevenLabs", "ai")
    private val grpcTech = tech("grpc", "gRPC", "framework")
    private val graphqlTech = tech("graphql", "GraphQL", "framework")
    private val docuSignTech = externalTech("docusign", "DocuSign", "service", null)
    private val twilioTech = externalTech("twilio", "Twilio", "service")
    private val sendGridTech = externalTech("sendgrid", "SendGrid", "service", null)
    /**
     * The icon key differs from the id here, so lookups by icon use "amazonwebservices" while the
     * id stays "aws".
     */
    private val awsTech = externalTech("aws", "AWS", "cloud", "amazonwebservices")
    private val googleCloudTech = externalTech("googlecloud", "Google Cloud", "cloud")
    private val azureTech = externalTech("azure", "Azure", "cloud")

    /**
     * Order matters because findTech returns the first match. The S3, SQS, DynamoDB, SES, SNS,
     * EventBridge, Secrets Manager and Bedrock rules sit above the "software.amazon.awssdk*"
     * catch-all. So "software.amazon.awssdk:s3" resolves to Amazon S3, while
     * "software.amazon.awssdk:lambda" falls through to AWS. Likewise, "*vertexai*" sits above
     * "com.google.cloud*", so "com.google.cloud:google-cloud-vertexai" resolves to Gemini. The
     * "*langchain4j-open-ai*" rule precedes "dev.langchain4j*", so the OpenAI artifact resolves to
     * OpenAI, not LangChain4j. Maven patterns are written as group:artifact.
     */
    private val ruleList = listOf(
        mavenRule(tech("ktor", "Ktor", "framework"), "io.ktor:ktor-server*"),
        mavenRule(tech("micronaut", "Micronaut", "framework"), "io.micronaut*"),
        mavenRule(tech("springboot", "Spring Boot", "framework"), "org.springframework.boot*"),
        mavenRule(tech("quarkus", "Quarkus", "framework"), "io.quarkus*"),
        mavenRule(tech("eclipsevertdotx", "Vert.x", "framework"), "io.vertx*"),
        mavenRule(tech("jetpackcompose", "Compose Multiplatform", "ui"), "org.jetbrains.compose*"),
        mavenRule(tech("exposed", "Exposed", "data"), "org.jetbrains.exposed*"),
        mavenRule(tech("hibernate", "Hibernate", "data"), "org.hibernate*"),
        mavenRule(tech("jooq", "jOOQ", "data", null), "org.jooq*"),
        mavenRule(tech("flyway", "Flyway", "data"), "org.flywaydb*"),
        mavenRule(tech("liquibase", "Liquibase", "data"), "org.liquibase*"),
        mavenRule(postgresTech, "org.postgresql:*", "com.impossibl.pgjdbc*", "*r2dbc-postgresql*", "io.vertx:vertx-pg-client*"),
        mavenRule(sqliteTech, "org.xerial:sqlite-jdbc*"),
        mavenRule(mysqlTech, "mysql:*", "com.mysql:*"),
        mavenRule(mongoTech, "org.mongodb*"),
        mavenRule(redisTech, "redis.clients:*", "io.lettuce:*", "org.redisson:*"),
        mavenRule(tech("apachelucene", "Lucene", "data"), "org.apache.lucene*"),
        mavenRule(elasticsearchTech, "co.elastic*", "org.elasticsearch*", "org.opensearch*"),
        mavenRule(s3Tech, "software.amazon.awssdk:s3*", "com.amazonaws:aws-java-sdk-s3*"),
        mavenRule(sqsTech, "software.amazon.awssdk:sqs*", "com.amazonaws:aws-java-sdk-sqs*"),
        mavenRule(dynamoDbTech, "software.amazon.awssdk:dynamodb*"),
        mavenRule(externalTech("awsses", "Amazon SES", "service"), "software.amazon.awssdk:ses*"),
        mavenRule(externalTech("awssns", "Amazon SNS", "messaging"), "software.amazon.awssdk:sns*"),
        mavenRule(externalTech("awseventbridge", "EventBridge", "messaging"), "software.amazon.awssdk:eventbridge*", "software.amazon.awssdk:scheduler*"),
        mavenRule(externalTech("awssecretsmanager", "Secrets Manager", "cloud"), "software.amazon.awssdk:secretsmanager*"),
        mavenRule(externalTech("bedrock", "Amazon Bedrock", "ai"), "software.amazon.awssdk:bedrock*"),
        mavenRule(awsTech, "software.amazon.awssdk*", "com.amazonaws*"),
        mavenRule(geminiTech, "com.google.genai*", "*vertexai*"),
        mavenRule(googleCloudTech, "com.google.cloud*"),
        mavenRule(azureTech, "com.azure*"),
        mavenRule(openAiTech, "com.openai*", "com.aallam.openai*", "*langchain4j-open-ai*"),
        mavenRule(anthropicTech, "com.anthropic*", "*langchain4j-anthropic*"),
        mavenRule(geminiTech, "*langchain4j-google-ai-gemini*", "*langchain4j-vertex-ai-gemini*"),
        mavenRule(tech("langchain", "LangChain4j", "ai"), "dev.langchain4j*"),
        mavenRule(livekitTech, "io.livekit*"),
        mavenRule(temporalTech, "io.temporal*"),
        mavenRule(kafkaTech, "org.apache.kafka*"),
        mavenRule(rabbitmqTech, "com.rabbitmq*"),
        mavenRule(grpcTech, "io.grpc*"),
        mavenRule(graphqlTech, "com.graphql-java*", "com.expediagroup:graphql*"),
        mavenRule(stripeTech, "com.stripe*"),
        mavenRule(docuSignTech, "com.docusign*"),
        mavenRule(twilioTech, "com.twilio*"),
        mavenRule(sendGridTech, "com.sendgrid*"),
        mavenRule(sentryTech, "io.sentry*"),
        mavenRule(datadogTech, "com.datadoghq*"),
        mavenRule(openTelemetryTech, "io.opentelemetry*"),
        mavenRule(playwrightTech, "com.microsoft.playwright*"),
        mavenRule(tech("selenium", "Selenium", "test"), "org.seleniumhq*"),
        mavenRule(tech("junit5", "JUnit", "test"), "org.junit*"),
        mavenRule(tech("kotest", "Kotest", "test", null), "io.kotest*"),
        mavenRule(tech("mockk", "MockK", "test", null), "io.mockk*"),
        mavenRule(tech("testcontainers", "Testcontainers", "test", null), "org.testcontainers*"),
        mavenRule(tech("pdfbox", "PDFBox", "framework", null), "org.apache.pdfbox*"),

        npmRule(tech("nextdotjs", "Next.js", "framework"), "next"),
        npmRule(tech("react", "React", "ui"), "react"),
        npmRule(tech("vuedotjs", "Vue", "ui"), "vue"),
        npmRule(tech("svelte", "Svelte", "ui"), "svelte", "@sveltejs/kit"),
        npmRule(tech("angular", "Angular", "ui"), "@angular/core"),
        npmRule(tech("astro", "Astro", "framework"), "astro"),
        npmRule(tech("react", "React Native", "ui"), "react-native"),
        npmRule(tech("expo", "Expo", "framework"), "expo"),
        npmRule(tech("electron", "Electron", "framework"), "electron"),
        npmRule(tech("tauri", "Tauri", "framework"), "@tauri-apps/*"),
        npmRule(tech("express", "Express", "framework"), "express"),
        npmRule(tech("fastify", "Fastify", "framework"), "fastify"),
        npmRule(tech("nestjs", "NestJS", "framework"), "@nestjs/core"),
        npmRule(tech("hono", "Hono", "framework"), "hono"),
        npmRule(tech("vite", "Vite", "build"), "vite"),
        npmRule(tech("webpack", "webpack", "build"), "webpack"),
        npmRule(tech("tailwindcss", "Tailwind CSS", "ui"), "tailwindcss"),
        npmRule(tech("radixui", "Radix UI", "ui"), "@radix-ui/*"),
        npmRule(tech("reactquery", "TanStack Query", "ui"), "@tanstack/react-query"),
        npmRule(tech("tanstack", "TanStack Router", "ui"), "@tanstack/react-router", "@tanstack/router*"),
        npmRule(tech("reactrouter", "React Router", "ui"), "react-router", "react-router-dom"),
        npmRule(tech("redux", "Redux", "ui"), "@reduxjs/toolkit", "redux"),
        npmRule(tech("zustand", "Zustand", "ui", null), "zustand"),
        npmRule(tech("reacthookform", "React Hook Form", "ui"), "react-hook-form"),
        npmRule(tech("framer", "Motion", "ui"), "framer-motion", "motion"),
        npmRule(tech("threedotjs", "Three.js", "ui"), "three", "@react-three/*"),
        npmRule(tech("d3", "D3", "ui"), "d3"),
        npmRule(tech("reactflow", "React Flow", "ui", null), "@xyflow/react", "reactflow"),
        npmRule(tech("codemirror", "CodeMirror", "ui"), "@codemirror/*", "codemirror"),
        npmRule(tech("mermaid", "Mermaid", "ui"), "mermaid"),
        npmRule(tech("zod", "Zod", "framework"), "zod"),
        npmRule(tech("prisma", "Prisma", "data"), "@prisma/client", "prisma"),
        npmRule(tech("drizzle", "Drizzle", "data"), "drizzle-orm"),
        npmRule(postgresTech, "pg", "postgres"),
        npmRule(mongoTech, "mongoose", "mongodb"),
        npmRule(redisTech, "ioredis", "redis"),
        npmRule(externalTech("socketdotio", "Socket.IO", "realtime"), "socket.io", "socket.io-client"),
        npmRule(centrifugoTech, "centrifuge"),
        npmRule(livekitTech, "livekit-client", "@livekit/*"),
        npmRule(graphqlTech, "graphql", "@apollo/client"),
        npmRule(stripeTech, "stripe", "@stripe/*"),
        npmRule(firebaseTech, "firebase", "firebase-admin"),
        npmRule(supabaseTech, "@supabase/*"),
        npmRule(openAiTech, "openai"),
        npmRule(anthropicTech, "@anthropic-ai/sdk"),
        npmRule(geminiTech, "@google/genai", "@google/generative-ai"),
        npmRule(s3Tech, "@aws-sdk/client-s3"),
        npmRule(awsTech, "@aws-sdk/*"),
        npmRule(sentryTech, "@sentry/*"),
        npmRule(externalTech("posthog", "PostHog", "observability"), "posthog-js", "posthog-node"),
        npmRule(playwrightTech, "@playwright/test", "playwright", "playwright-core"),
        npmRule(tech("vitest", "Vitest", "test"), "vitest"),
        npmRule(tech("jest", "Jest", "test"), "jest"),
        npmRule(tech("storybook", "Storybook", "test"), "@storybook/*"),
        npmRule(tech("cypress", "Cypress", "test"), "cypress"),

        pypiRule(tech("fastapi", "FastAPI", "framework"), "fastapi"),
        pypiRule(tech("django", "Django", "framework"), "django"),
        pypiRule(tech("flask", "Flask", "framework"), "flask"),
        pypiRule(livekitTech, "livekit*"),
        pypiRule(tech("sqlalchemy", "SQLAlchemy", "data"), "sqlalchemy"),
        pypiRule(postgresTech, "psycopg*", "asyncpg"),
        pypiRule(redisTech, "redis"),
        pypiRule(tech("pydantic", "Pydantic", "framework"), "pydantic"),
        pypiRule(tech("celery", "Celery", "messaging"), "celery"),
        pypiRule(openAiTech, "openai"),
        pypiRule(anthropicTech, "anthropic"),
        pypiRule(geminiTech, "google-genai", "google-generativeai"),
        pypiRule(tech("langchain", "LangChain", "ai"), "langchain*"),
        pypiRule(deepgramTech, "deepgram*"),
        pypiRule(elevenLabsTech, "elevenlabs*"),
        pypiRule(awsTech, "boto3", "aioboto3"),
        pypiRule(tech("numpy", "NumPy", "framework"), "numpy"),
        pypiRule(tech("pandas", "pandas", "framework"), "pandas"),
        pypiRule(tech("pytorch", "PyTorch", "ai"), "torch"),
        pypiRule(tech("pytest", "pytest", "test"), "pytest"),
        pypiRule(sentryTech, "sentry-sdk"),

        goRule(tech("gin", "Gin", "framework"), "*github.com/gin-gonic/gin*"),
        goRule(tech("echo", "Echo", "framework", null), "*github.com/labstack/echo*"),
        goRule(tech("chi", "chi", "framework", null), "*github.com/go-chi/chi*"),
        goRule(tech("gorm", "GORM", "data", null), "*gorm.io/gorm*"),
        goRule(postgresTech, "*github.com/jackc/pgx*", "*github.com/lib/pq*"),
        goRule(grpcTech, "*google.golang.org/grpc*"),

        cargoRule(tech("tokio", "Tokio", "framework", null), "tokio"),
        cargoRule(tech("axum", "axum", "framework", null), "axum"),
        cargoRule(tech("actix", "Actix", "framework", null), "actix-web"),
        cargoRule(tech("sqlx", "SQLx", "data", null), "sqlx"),

        swiftRule(livekitTech, "*livekit*"),
        swiftRule(firebaseTech, "*firebase*"),
        swiftRule(tech("alamofire", "Alamofire", "framework", null), "*alamofire*"),
        swiftRule(externalTech("posthog", "PostHog", "observability"), "*posthog*"),
        swiftRule(datadogTech, "*datadog*"),
        swiftRule(sentryTech, "*sentry*"),
        swiftRule(stripeTech, "*stripe*"),
        swiftRule(tech("kingfisher", "Kingfisher", "ui", null), "*kingfisher*"),
        swiftRule(tech("lottie", "Lottie", "ui", null), "*lottie*"),
    )

    /**
     * Entries carry no leading dot, so callers must compare against a bare, lowercase extension.
     */
    val textExtensions = setOf(
        "html", "css", "scss", "sass", "less", "json", "yaml", "xml", "markdown",
        "toml", "svg", "graphql", "proto",
    )

    /**
     * The public vals here are exposed for callers outside this object, unlike the private shared
     * Techs above.
     */
    val dockerTech = tech("docker", "Docker", "infra")
    val terraformTech = tech("terraform", "Terraform", "infra")
    private val githubActionsTech = tech("githubactions", "GitHub Actions", "infra")
    private val kubernetesTech = tech("kubernetes", "Kubernetes", "infra")
    private val helmTech = tech("helm", "Helm", "infra")
    val gradleTech = tech("gradle", "Gradle", "build")
    /**
     * The icon is "swift", not the id, so SwiftUI shares the Swift icon.
     */
    val swiftUiTech = tech("swiftui", "SwiftUI", "ui", "swift")
    val xcodeTech = tech("xcode", "Xcode", "build")

    /**
     * The icon defaults to the id. Passing null explicitly gives a record with no icon, and
     * external stays false.
     */
    private fun tech(id: String, name: String, role: String, icon: String? = id) =
        Tech(id, name, role, icon)
    /**
     * This is the same as tech, except it sets external to true; the icon defaults and null
     * handling behave identically.
     */
    private fun externalTech(id: String, name: String, role: String, icon: String? = id) =
        Tech(id, name, role, icon, external = true)

    /**
     * findTech compares ecosystem with exact string equality, so callers must pass exactly
     * "maven", "npm", "pypi", "go", "swift" or "cargo". A rule bundles one Tech with a matcher
     * built from one or more patterns, and it matches if any of those patterns accepts the name.
     */
    private data class Rule(val ecosystem: String, val names: GlobMatcher, val tech: Tech)
    /**
     * The vararg patterns are spread into GlobMatcher.create. Matching here stays case-sensitive,
     * so "Org.Postgresql:x" would not hit "org.postgresql:*".
     */
    private fun mavenRule(tech: Tech, vararg names: String) = Rule("maven", GlobMatcher.create(*names), tech)
    private fun npmRule(tech: Tech, vararg names: String) = Rule("npm", GlobMatcher.create(*names), tech)
    /**
     * pypi rules, like swift rules, pass ignoreCase = true, unlike the other ecosystems.
     */
    private fun pypiRule(tech: Tech, vararg names: String) = Rule("pypi", GlobMatcher.create(*names, ignoreCase = true), tech)
    /**
     * Go patterns carry a leading and a trailing *, so a module path still matches when it sits
     * inside a longer string.
     */
    private fun goRule(tech: Tech, vararg names: String) = Rule("go", GlobMatcher.create(*names), tech)
    /**
     * Swift patterns are wrapped in * and compared case-insensitively. Any package name containing
     * the word in any case matches, so "FirebaseAnalytics" resolves to Firebase.
     */
    private fun swiftRule(tech: Tech, vararg names: String) = Rule("swift", GlobMatcher.create(*names, ignoreCase = true), tech)
    private fun cargoRule(tech: Tech, vararg names: String) = Rule("cargo", GlobMatcher.create(*names), tech)

    fun findTech(ecosystem: String, name: String): Tech? =
        ruleList.firstOrNull { it.ecosystem == ecosystem && it.names.matches(name) }?.tech

    /**
     * Uses plain substring checks rather than the rule patterns, and the micronaut check runs
     * first. "org.jetbrains.compose.ui" contains both "compose" and "jetbrains", so it returns
     * Compose Multiplatform. The returned Tech is taken from ruleList itself, so it is the same
     * instance findTech gives. The call first throws NoSuchElementException if no rule with that
     * id remains.
     */
    fun techForArtifact(artifact: String): Tech? = when {
        artifact.contains("micronaut") -> ruleList.first { it.tech.id == "micronaut" }.tech
        artifact.contains("compose") && artifact.contains("jetbrains") ->
            ruleList.first { it.tech.id == "jetpackcompose" }.tech
        else -> null
    }

    /**
     * Strips everything from the first colon, keeps the last path segment and lowercases it. For
     * example, "bitnami/redis:7.2" gives the name "redis", so it returns Redis. The branches are
     * checked top to bottom, and the first true one wins.
     */
    fun techForImage(image: String): Tech? {
        val name = image.substringBefore(':').substringAfterLast('/').lowercase()
        val full = image.lowercase()
        return when {
            // pgvector is tested against the whole lowercased reference rather than the last
            // segment, so a pgvector repository anywhere in the path counts. For example,
            // "pgvector/pgvector:pg16" returns PostgreSQL.
            full.contains("pgvector") || name == "postgres" || name.startsWith("postgis") -> postgresTech
            // Valkey images map to the shared Redis Tech.
            name.contains("redis") || name.contains("valkey") -> redisTech
            name == "mysql" || name == "mariadb" -> mysqlTech
            name.startsWith("mongo") -> mongoTech
            name.contains("elasticsearch") || name.contains("opensearch") -> elasticsearchTech
            name == "localstack" -> awsTech
            name.startsWith("centrifugo") -> centrifugoTech
            // Cloudflare Tunnel, nginx and MinIO build a new Tech on each call. Callers get equal
            // but distinct instances.
            name == "cloudflared" -> tech("cloudflare", "Cloudflare Tunnel", "infra")
            name == "nginx" -> tech("nginx", "nginx", "infra")
            name.contains("rabbitmq") -> rabbitmqTech
            name.contains("kafka") -> kafkaTech
            name == "minio" -> externalTech("minio", "MinIO", "data")
            name.startsWith("livekit") -> livekitTech
            name.contains("temporal") -> temporalTech
            else -> null
        }
    }

    /**
     * The provider is lowercased before matching, so "AWS" and "aws" both return the shared AWS
     * Tech. The GitHub, Vercel, Cloudflare, Helm and Kubernetes branches build a new record each
     * time, and an unknown provider gives null.
     */
    fun techForProvider(provider: String): Tech? = when (provider.lowercase()) {
        "github" -> tech("github", "GitHub", "infra")
        "google", "google-beta" -> googleCloudTech
        "vercel" -> tech("vercel", "Vercel", "infra")
        "azuread", "azurerm" -> azureTech
        "cloudflare" -> tech("cloudflare", "Cloudflare", "infra")
        "aws" -> awsTech
        "helm" -> tech("helm", "Helm", "infra")
        "kubernetes" -> tech("kubernetes", "Kubernetes", "infra")
        "datadog" -> datadogTech
        else -> null
    }

    /**
     * Unlike techForProvider, this matches the key case-sensitively and never returns null.
     * Unknown keys fall back to a language Tech with no icon whose id is the key and whose name
     * has its first letter uppercased. For example, "haskell" gives Tech("haskell", "Haskell",
     * "language", null). The "terraform" and "hcl" keys return an infra Tech equal to
     * terraformTech, since all of its fields match. C# uses the id "dotnet", and Java uses the
     * icon "openjdk".
     */
    fun techForLanguage(language: String): Tech = when (language) {
        "typescript", "tsx" -> tech("typescript", "TypeScript", "language")
        "javascript", "jsx" -> tech("javascript", "JavaScript", "language")
        "python" -> tech("python", "Python", "language")
        "java" -> tech("java", "Java", "language", "openjdk")
        "kotlin" -> tech("kotlin", "Kotlin", "language")
        "go" -> tech("go", "Go", "language")
        "rust" -> tech("rust", "Rust", "language")
        "ruby" -> tech("ruby", "Ruby", "language")
        "scala" -> tech("scala", "Scala", "language")
        "php" -> tech("php", "PHP", "language")
        "csharp", "c_sharp" -> tech("dotnet", "C#", "language")
        "swift" -> tech("swift", "Swift", "language")
        "bash", "sh", "shell" -> tech("gnubash", "Bash", "language")
        "c" -> tech("c", "C", "language")
        "cpp" -> tech("cplusplus", "C++", "language")
        "dart" -> tech("dart", "Dart", "language")
        "sql" -> tech("sql", "SQL", "language", null)
        "elixir" -> tech("elixir", "Elixir", "language")
        "terraform", "hcl" -> tech("terraform", "Terraform", "infra")
        else -> tech(language, language.replaceFirstChar { it.uppercase() }, "language", null)
    }
}
