/*
 * Pins down the low-level parsers the overview builds on: the Dockerfile, Makefile, shell command,
 * YAML and import readers, plus the check for which grammars this build carries. Each test feeds a
 * literal text to one parser and checks what it returns, with lines counted from 1, so no folder
 * or workspace is needed.
 */
package app.overview

import com.altatix.codemap.overview.parse.ShellCommand
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SyntaxLayerTest {
    @Test
    fun `a Dockerfile gives its image through stage aliases and its copied sources`() {
        val dockerfile = """
            FROM node:20 AS build
            COPY ./src ./lib /app/
            COPY --from=build /app/dist /srv
            FROM build AS final
            EXPOSE 8080
            ENTRYPOINT ["node", "server.js"]
        """.trimIndent()
        // ./src and ./lib lose their ./ prefix. The --from copy reads from another stage, so its
        // path is not a source, and /app/ is a destination.
        assertEquals(listOf("src", "lib"), DockerfileParser.copySourcePaths(dockerfile))
        val image = DockerfileParser.parseDockerImage(dockerfile)!!
        assertEquals("node:20", image.name)
        assertEquals(1, image.line)
        assertEquals(listOf("8080"), image.exposedPorts)
        assertEquals("node server.js", image.command)
        assertEquals(6, image.commandLine)
    }

    @Test
    fun `a Makefile gives its targets with their recipes and the comment above`() {
        val makefile = "# Build it all\nbuild: deps\n\tgo build ./...\n\tgo vet ./...\n\ntest:\n\tgo test ./...\n.PHONY: build test\n"
        // Targets are read from the make syntax tree. .PHONY is not listed as a target. The
        // tab-indented lines form the recipe. The comment right above build becomes its note,
        // while test has a blank line above it and gets none.
        val targets = MakeTargetParser.parseTargets(CommandFactory.parse("make", makefile))
        assertEquals(listOf("build", "test"), targets.map { it.name })
        assertEquals(2, targets[0].line)
        assertEquals(listOf("go build ./...", "go vet ./..."), targets[0].recipe)
        assertEquals("Build it all", targets[0].note)
        assertNull(targets[1].note)
    }

    @Test
    fun `a shell line gives its commands with wrappers stripped`() {
        val commands = BashCommandExtractor.parseBashCommands("sudo env FOO=1 /usr/bin/node app.js && npm run build\ngcloud run deploy api")
        assertEquals(
            listOf(
                ShellCommand("node", listOf("app.js"), 1, "/usr/bin/node"),
                ShellCommand("npm", listOf("run", "build"), 1, "npm"),
                ShellCommand("gcloud", listOf("run", "deploy", "api"), 2, "gcloud"),
            ),
            commands,
        )
        assertTrue(commands[2].has("run", "deploy"))
        // verb is the first argument, here run for npm run build; has checks leading arguments in
        // order.
        assertEquals("run", commands[1].verb)
        // A pure wrapper records nothing.
        assertEquals(emptyList<ShellCommand>(), BashCommandExtractor.parseBashCommands("sudo -i"))
    }

    @Test
    fun `a YAML document gives a tree with lines, lists and merged keys`() {
        val yaml = """
            base: &base
              image: app
            jobs:
              test:
                <<: *base
                image: override
                steps: [lint, unit]
        """.trimIndent()
        val root = YamlTreeParser.parse(yaml)!!
        val test = root.findDescendant("jobs", "test")!!
        assertEquals(4, test.line)
        // <<: *base merges image: app from the anchor, and the later image: override replaces it,
        // so test keeps a single image child.
        assertEquals(listOf("image", "steps"), test.children.map { it.name })
        assertEquals("override", test.findChild("image")!!.scalarValue())
        val steps = test.findChild("steps")!!
        assertTrue(steps.isList)
        // A flow list [lint, unit] becomes a list node whose values are its items.
        assertEquals(listOf("lint", "unit"), steps.values)
        assertEquals(2, YamlTreeParser.parseAll("a: 1\n---\nb: 2\n").size)
        // --- separates two documents for parseAll, while an empty text parses to null rather than
        // to an empty tree.
        assertNull(YamlTreeParser.parse(""))
    }

    @Test
    fun `imports are read per language and relative or root paths dropped`() {
        assertEquals(
            listOf("kotlinx.coroutines.flow", "java.nio.file.Path"),
            ImportFilter.extractImports("kotlin", "import kotlinx.coroutines.flow.*\nimport java.nio.file.Path\nfun main() {}"),
        )
        assertEquals(
            listOf("react", "lodash"),
            ImportFilter.extractImports("typescript", "import React from 'react'\nimport x from './x'\nconst l = require(\"lodash\")\nexport function f() { console.log(\"loading\") }"),
        )
        // std and crate paths are dropped, leaving only serde.
        assertEquals(listOf("serde"), ImportFilter.extractImports("rust", "use std::fmt;\nuse serde::Serialize;\nuse crate::a;"))
        // A language with no import rules gives an empty list, not an error.
        assertEquals(emptyList<String>(), ImportFilter.extractImports("cobol", "anything"))
    }

    @Test
    fun `a grammar this build lacks is reported and refused`() {
        // Only the names with no grammar are returned; bash, dotenv, vue and proto pass.
        assertEquals(listOf("cobol"), ExtensionFilter.unavailable(listOf("bash", "dotenv", "vue", "proto", "cobol")))
        assertThrows<IllegalArgumentException> { CommandFactory.parse("cobol", "DISPLAY 'A'.") }
        // Parsing in a missing language fails with IllegalArgumentException. Registering a list
        // that contains one fails with IllegalStateException.
        assertThrows<IllegalStateException> { ExtensionFilter.register(listOf("groovy", "cobol")) }
    }
}
