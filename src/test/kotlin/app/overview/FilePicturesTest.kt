/*
 * Checks the picture built for each kind of project file against a small temporary folder:
 * manifests, Dockerfiles, compose, nginx, app config, Makefiles, gitignore, plist and
 * editorconfig. The folder is written once per class from the files map. A FolderWorkspace over it
 * gives FilePictureFactory its file list, its byte reads, a CodeUseFinder and the root. Each test
 * hands one file's text to a picture method and checks two things: what the text declares, and
 * what it names that the rest of the folder lacks or uses.
 */
package app.overview

import com.altatix.client.fileview.EditorConfigPreviewRequest
import com.altatix.client.fileview.FileText
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * One instance serves every test, so the temporary folder and its files are written once and
 * shared rather than recreated per test.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FilePicturesTest {
    /**
     * Created while the instance is built, before the init block below writes into it, because
     * property initializers and init blocks run in declaration order.
     */
    private val dir: Path = Files.createTempDirectory("pictures")

    /**
     * Tests get their expected text back through text(), so a file's text on disk and in the map
     * are always the same. The one-character files give the gitignore rules something to match:
     * dist/out.js for dist/, a.log and keep.log for *.log and its negation, and web/b.tmp for a
     * nested *.tmp rule.
     */
    private val files = mapOf(
        "package.json" to """{"name": "web", "scripts": {"build": "vite build"}, "dependencies": {"lodash": "^4.0.0"}}""",
        "app/build.gradle.kts" to "plugins { kotlin(\"jvm\") version \"2.0.0\"; application }\n" +
            "dependencies { implementation(project(\":core\")); implementation(\"com.squareup.okhttp3:okhttp:4.12.0\"); implementation(kotlin(\"reflect\")) }\n",
        "pom.xml" to "<project><properties><v>1.11.0</v></properties><dependencies><dependency>" +
            "<groupId>g</groupId><artifactId>a</artifactId><version>\${v}</version></dependency></dependencies></project>",
        "src/app.js" to "import _ from 'lodash'\nconsole.log(process.env.API_URL)\n",
        "web/Dockerfile" to "FROM node:20 AS build\nCOPY missing.txt /app/\nCOPY src /app/src\nFROM nginx\nCOPY --from=build /app /srv\nEXPOSE 80\n",
        "docker-compose.yml" to "services:\n  web:\n    image: web\n    depends_on: [db, cache]\n    volumes:\n      - data:/var/lib\nvolumes:\n  other: {}\n",
        "deploy/nginx.conf" to "http {\n  upstream api { server api:8080; }\n  server {\n    listen 443 ssl;\n    server_name example.org;\n    location /api { proxy_pass http://api; }\n    location /old { proxy_pass http://legacy; }\n  }\n}\n",
        "application.yml" to "server:\n  port: 8080\napi:\n  url: \${API_URL}\n",
        "Makefile" to "# Build it\nbuild: deps src/app.js\n\tnpm run build\n\tnpm run missing\ndeps:\n\tnpm install\nOUT := dist\n",
        ".gitignore" to "dist/\n*.log\n!keep.log\n",
        "Info.plist" to "<?xml version=\"1.0\"?>\n<plist version=\"1.0\"><dict>\n<key>NSCameraUsageDescription</key><string></string>\n<key>CFBundleName</key><string>\$(PRODUCT_NAME)</string>\n</dict></plist>\n",
        "empty.plist" to "",
        "dist/out.js" to "x", "a.log" to "x", "keep.log" to "x", "web/b.tmp" to "x",
    )

    init {
        // Parent folders are created first because paths such as app/build.gradle.kts are nested.
        // This block must come before workspace so the files are on disk when FolderWorkspace is
        // built.
        files.forEach { (path, text) -> dir.resolve(path).also { it.parent.createDirectories() }.writeText(text) }
    }

    private val workspace = FolderWorkspace(dir)
    /**
     * The factory gets functions, not values, so each call lists the tree and reads bytes when it
     * runs. String(ByteArray) decodes with the platform default charset.
     */
    private val pictures = FilePictureFactory({ workspace.tree().files }, { String(workspace.readBytes(it)) }, CodeUseFinder { workspace }, { dir })

    /**
     * getValue throws for a path not in files, so a test can only hand over a file that is also on
     * disk.
     */
    private fun text(path: String) = FileText(path, files.getValue(path))

    @Test
    fun `a Dockerfile shows its stages and a COPY of a path that isn't there`() = runBlocking {
        val picture = pictures.dockerfilePicture(text("web/Dockerfile"))
        assertEquals(listOf("node:20", "nginx"), picture.stages.map { it.image })
        // --from=build names the alias of the first stage, so the nginx stage records index 0.
        assertEquals(listOf(0), picture.stages[1].copiesFrom)
        assertEquals(listOf("80"), picture.stages[1].exposes)
        // Only the COPY of missing.txt is reported. COPY src and the copy from the build stage
        // give no finding.
        assertEquals(listOf("missing.txt"), picture.findings.map { it.key })
    }

    @Test
    fun `a compose file shows its services and the services and volumes it doesn't declare`() = runBlocking {
        val picture = pictures.composePicture(text("docker-compose.yml"))
        assertEquals(listOf("web"), picture.services.map { it.name })
        // db and cache come from depends_on and data from a volume mount, and none is declared.
        // The top-level volumes block declares only other. Findings keep the order in which they
        // appear.
        assertEquals(listOf("db", "cache", "data"), picture.findings.map { it.key })
    }

    @Test
    fun `an nginx config shows its servers and a proxy to an unknown upstream`() = runBlocking {
        val picture = pictures.nginxPicture(text("deploy/nginx.conf"))
        assertEquals(listOf("api"), picture.upstreams.map { it.name })
        // listen 443 ssl marks the one server as TLS.
        assertTrue(picture.servers.single().tls)
        assertEquals(listOf("/api", "/old"), picture.servers.single().locations.map { it.path })
        assertEquals(listOf("legacy"), picture.findings.map { it.key })
    }

    @Test
    fun `a manifest shows its dependencies with their uses and its scripts`() = runBlocking {
        val picture = pictures.dependencyPicture(text("package.json"))
        val lodash = picture.groups.single().items.single()
        assertEquals("lodash", lodash.name)
        // lodash is linked to src/app.js through its import line there.
        assertEquals(listOf("src/app.js"), lodash.usages.map { it.file })
        assertEquals(listOf("build"), picture.scripts.map { it.name })
        val gradle = pictures.dependencyPicture(text("app/build.gradle.kts")).groups
        // kotlin("jvm") is read as the plugin id org.jetbrains.kotlin.jvm with its version.
        // application has no version, so it pairs with null.
        assertEquals(listOf("org.jetbrains.kotlin.jvm" to "2.0.0", "application" to null), gradle[0].items.map { it.name to it.version })
        // The project(":core") entry is not among the dependency items, and kotlin("reflect") is
        // expanded to org.jetbrains.kotlin:kotlin-reflect.
        assertEquals(listOf("com.squareup.okhttp3:okhttp", "org.jetbrains.kotlin:kotlin-reflect"), gradle[1].items.map { it.name })
        val maven = BuildFileReader.readBuildFile("pom.xml", files.getValue("pom.xml"), emptyMap()).dependencies.single()
        // The ${v} version is resolved from the v property to 1.11.0, and the scope is the name of
        // the section the dependency sits in.
        assertEquals("1.11.0" to "dependencies", maven.version to maven.scope)
    }

    @Test
    fun `an app config shows its keys and placeholders with where the code reads them`() = runBlocking {
        val picture = pictures.configPicture(text("application.yml"))
        // Nested YAML keys are flattened with dots: port under server becomes server.port.
        assertEquals(listOf("server.port", "api.url"), picture.keys.map { it.name })
        // The ${API_URL} placeholder is linked to src/app.js, which reads process.env.API_URL.
        assertEquals(listOf("src/app.js"), picture.placeholders.single().uses.map { it.file })
    }

    @Test
    fun `a Makefile shows its rules and variables and a command that names no script`() = runBlocking {
        val picture = pictures.makefilePicture(text("Makefile"))
        assertEquals(listOf("build", "deps"), picture.rules.map { it.name })
        // The comment line right above build becomes its comment, without the leading #.
        assertEquals("Build it", picture.rules[0].comment)
        assertEquals(listOf("OUT"), picture.variables.map { it.name })
        // npm run build names the build script in package.json and npm install runs no script, so
        // only npm run missing is reported.
        assertEquals(listOf("npm run missing"), picture.findings.map { it.key })
    }

    @Test
    fun `a gitignore shows what each rule ignores and what a negation brings back`() = runBlocking {
        val picture = pictures.gitignorePicture(text(".gitignore"))
        // dist/ matches dist/out.js (1), *.log matches a.log and keep.log (2), and !keep.log
        // matches keep.log (1).
        assertEquals(listOf(1, 2, 1), picture.rules.map { it.files })
        assertEquals(listOf("keep.log"), picture.unignored)
        // Of the two tracked files, keep.log is brought back by the negation, so only a.log is
        // tracked yet ignored.
        assertEquals(listOf("a.log"), IgnoreReportBuilder(dir).build(".gitignore", files.getValue(".gitignore"), listOf("a.log", "keep.log")).trackedIgnored)
        // A gitignore under web/ matches paths inside web only, so *.tmp catches web/b.tmp while
        // a.log at the root stays unreported.
        assertEquals(listOf("web/b.tmp"), IgnoreReportBuilder(dir).build("web/.gitignore", "*.tmp\n", listOf("a.log", "web/b.tmp")).trackedIgnored)
    }

    @Test
    fun `a plist shows its entries and a permission with no reason, an empty one is marked empty`() = runBlocking {
        val picture = pictures.plistPicture(text("Info.plist"))
        assertEquals("info", picture.kind)
        // The camera usage key has an empty string as its reason, which makes it the one finding.
        assertEquals(listOf("NSCameraUsageDescription"), picture.findings.map { it.key })
        // $(PRODUCT_NAME) in the bundle name is read as a variable reference.
        assertTrue(picture.groups.flatMap { it.entries }.any { it.variable == "PRODUCT_NAME" })
        assertTrue(pictures.plistPicture(text("empty.plist")).empty)
    }

    @Test
    fun `the editorconfig preview gives the sections and settings that apply to a path, the last match winning`() = runBlocking {
        val text = "root = true\n[*]\nindent_size = 4\n[*.js]\nindent_size = 2\n[Makefile]\nindent_style = tab\n"
        val preview = pictures.editorConfigPreview(EditorConfigPreviewRequest(".editorconfig", text, "src/app.js"))
        // src/app.js matches [*] and [*.js] but not [Makefile].
        assertEquals(listOf(true, true, false), preview.sections.map { it.matches })
        assertEquals(listOf(Triple("indent_size", "2", 5)), preview.settings.map { Triple(it.key, it.value, it.line) })
        assertEquals("true", preview.root?.value)
    }

    @Test
    fun `an env file shows its keys with the comment above each, a commented-out one too`() = runBlocking {
        val picture = pictures.configPicture(FileText(".env.example", "# Port to listen on\nPORT=3000\n\n# DATABASE_URL=postgres://db\n"))
        // The comment directly above PORT becomes its note. The commented-out DATABASE_URL line is
        // still read as a key, and it gets no note because a blank line, not a comment, sits above
        // it.
        assertEquals(listOf("PORT" to "Port to listen on", "DATABASE_URL" to null), picture.keys.map { it.name to it.note })
    }
}
