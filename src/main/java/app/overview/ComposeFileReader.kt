/*
 * Turns the text of a Compose file into a ComposePicture of its services and top-level volumes,
 * and checks each path the file names against the FilePathIndex. resolve collects every service
 * name and every declared volume name before any service is read, so that parseService can check
 * depends_on and named volumes against the whole file. All findings go into one mutable list that
 * parseService and addFinding fill, and resolve sorts it by line at the end. Paths resolve from
 * the Compose file's folder, except the dockerfile, which resolves from the build context.
 */
package app.overview

import com.altatix.client.fileview.ComposeDependency
import com.altatix.client.fileview.ComposePicture
import com.altatix.client.fileview.ComposeService
import com.altatix.client.fileview.ComposeVolume
import com.altatix.client.fileview.FileFinding

/** Reading a Docker Compose file against the rest of the working tree. */
class ComposeFileReader(private val files: FilePathIndex) : Resolver<ComposePicture> {

    override fun resolve(relativePath: String, content: String): ComposePicture {
        val root = YamlTreeParser.parse(content)
        // Input that does not parse, or whose root is not a mapping, gives an empty picture marked
        // parsed = false instead of failing.
        if (root == null || !root.isMapping) return ComposePicture(emptyList(), emptyList(), emptyList(), parsed = false)
        val dir = FilePathIndex.parentOf(relativePath)
        val problems = mutableListOf<FileFinding>()

        // Entries under services that have no name are dropped.
        val rawServices = root.findChild("services")?.children
            ?.mapNotNull { node -> node.name?.let { it to node } } ?: emptyList()
        // The name set is built before parsing, so a depends_on that points to a service declared
        // further down is still accepted.
        val serviceNames = rawServices.map { it.first }.toSet()
        val declaredVolumes = root.findChild("volumes")?.children
            ?.mapNotNull { node -> node.name?.let { it to node.line } }?.toMap() ?: emptyMap()

        val services = rawServices.map { (name, node) ->
            parseService(name, node, dir, serviceNames, declaredVolumes.keys, problems)
        }
        val volumes = declaredVolumes.map { (name, line) ->
            ComposeVolume(name, line, services.filter { svc -> svc.volumes.any { it.substringBefore(':') == name } }.map { it.name })
        }
        // sortedBy is stable, so findings on the same line keep the order they were found in.
        return ComposePicture(services, volumes, problems.sortedBy { it.line })
    }

    private fun parseService(name: String, node: SyntaxTreeNode, dir: String,
                             serviceNames: Set<String>, volumeNames: Set<String>,
                             problems: MutableList<FileFinding>): ComposeService {
        val build = node.findChild("build")
        // build is either a plain scalar (the context itself) or a mapping with a context key.
        val context = build?.let { it.scalarValue() ?: it.findChild("context")?.scalarValue() }
        val buildLine = build?.line ?: node.line

        // Build: the folder to build from
        context?.let { addFinding(dir, it, buildLine, "build", problems) { p -> missingBuildFolder(p) } }
        // Falls back to the Compose file's own folder when the context is isInnerClass or does not
        // resolve.
        val contextDir = if (context != null && !FilePathIndex.isInnerClass(context))
            files.resolvePath(dir, context) ?: dir else dir

        // Build: the Dockerfile to build from
        val dockerfileNode = build?.findChild("dockerfile")
        val dockerfile = dockerfileNode?.scalarValue()
        if (dockerfile != null) {
            // dockerfile is non-null here only when dockerfileNode exists.
            addFinding(contextDir, dockerfile, dockerfileNode!!.line, "dockerfile", problems) { p -> missingDockerfile(p) }
        } else if (context != null && !FilePathIndex.isInnerClass(context)) {
            files.resolvePath(dir, context)?.let { buildDir ->
                if (files.containsDirectory(buildDir) && !files.containsFile(if (buildDir.isEmpty()) "Dockerfile" else "$buildDir/Dockerfile"))
                    problems.add(FileFinding(buildLine, "dockerfile", context, "$buildDir has no Dockerfile."))
            }
        }

        // Which services it needs, and condition
        val dependsNode = node.findChild("depends_on")
        val dependsOn = when {
            dependsNode == null -> emptyList()
            // The list form carries no condition, while the mapping form reads condition under
            // each service name.
            dependsNode.isList -> dependsNode.children.mapNotNull { item -> item.scalarValue()?.let { Triple(it, null, item.line) } }
            else -> dependsNode.children.mapNotNull { item ->
                item.name?.let { Triple(it, item.findChild("condition")?.scalarValue(), item.line) }
            }
        }
        for ((target, _, line) in dependsOn) {
            if (target !in serviceNames)
                problems.add(FileFinding(line, "service", target, "There is no service \"$target\" in this file."))
        }

        // Volumes: paths mounted on this service
        val volumeNodes = node.findChild("volumes")?.children?.mapNotNull { item ->
            val source = item.scalarValue() ?: item.findChild("source")?.scalarValue()
                ?.let { it + ":" + (item.findChild("target")?.scalarValue() ?: "") }
            source?.let { it to item.line }
        } ?: emptyList()
        for ((spec, line) in volumeNodes) {
            val source = spec.substringBefore(':')
            // A source starting with "." is a host path such as "./data" and is checked against
            // the tree.
            if (source.startsWith(".")) {
                addFinding(dir, source, line, "volume", problems) { p -> missingVolume(p) }
            } else if (spec.contains(':') && '/' !in source && !FilePathIndex.isInnerClass(source) && source !in volumeNames) {
                problems.add(FileFinding(line, "volume", source, "The volume \"$source\" is not declared under the file's volumes."))
            }
        }

        // Env files
        val envFilesNode = node.findChild("env_file")
        val envFileItems = when {
            envFilesNode == null -> emptyList()
            // A single scalar env_file is treated as a one-item list.
            envFilesNode.scalarValue() != null -> listOf(envFilesNode)
            else -> envFilesNode.children
        }
        val envFiles = envFileItems.mapNotNull { item ->
            (item.scalarValue() ?: item.findChild("path")?.scalarValue())?.let { it to item.line }
        }
        for ((envFile, line) in envFiles) addFinding(dir, envFile, line, "env_file", problems) { p -> missingEnvFile(p) }

        // Environment: variable names
        val envNode = node.findChild("environment")
        val envVars = when {
            envNode == null -> emptyList()
            // "KEY=value" keeps "KEY", and an entry without "=" is kept whole.
            envNode.isList -> envNode.children.mapNotNull { it.scalarValue()?.substringBefore('=') }
            else -> envNode.children.mapNotNull { it.name }
        }

        // Short ports stay as written. Long ports become "published:target", or just the target
        // when published is absent.
        val ports = node.findChild("ports")?.children?.mapNotNull { item ->
            item.scalarValue() ?: item.findChild("published")?.scalarValue()?.let { published ->
                published + ":" + (item.findChild("target")?.scalarValue() ?: "")
            } ?: item.findChild("target")?.scalarValue()
        } ?: emptyList()

        return ComposeService(
            name = name,
            line = node.line,
            image = node.findChild("image")?.scalarValue(),
            build = context,
            dockerfile = dockerfile,
            ports = ports,
            dependsOn = dependsOn.map { (n, c, _) -> ComposeDependency(n, c) },
            volumes = volumeNodes.map { it.first },
            envFiles = envFiles.map { it.first },
            envVars = envVars,
            profiles = node.findChild("profiles")?.values ?: emptyList(),
            hasHealthcheck = node.findChild("healthcheck") != null
        )
    }

    private fun addFinding(relativeTo: String, file: String, line: Int, name: String,
                           problems: MutableList<FileFinding>, finding: (String) -> String) {
        // Nothing is reported for an isInnerClass file or a path that does not resolve. The
        // finding records the file as written, while its message shows the resolved path.
        if (FilePathIndex.isInnerClass(file)) return
        val path = files.resolvePath(relativeTo, file) ?: return
        if (!files.containsPath(path)) problems.add(FileFinding(line, name, file, finding(path)))
    }

    private companion object {
        fun missingBuildFolder(path: String) = "There is no folder $path to build from."
        fun missingDockerfile(path: String) = "There is no Dockerfile $path."
        fun missingVolume(path: String) = "There is no $path to mount."
        fun missingEnvFile(path: String) = "There is no $path: an env file each machine makes for itself, or one that moved."
    }
}
