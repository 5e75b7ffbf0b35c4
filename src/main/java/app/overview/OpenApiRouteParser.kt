package app.overview

import com.altatix.codemap.overview.parse.OpenApiRoute

/**
 * Extracts the HTTP operations an OpenAPI/Swagger spec declares.
 * Works off the [YamlTreeParser] tree; a spec whose document lacks
 * an `openapi:`/`swagger:` version marker is not treated as
 * OpenAPI, keeping random YAML out.
 */
object OpenApiRouteParser {

    /**
     * Keys under a path item that are not one of these methods, such as `parameters` or `x-`
     * extensions, are not operations and are skipped.
     */
    private val HTTP_METHODS =
        setOf("get", "put", "post", "delete", "patch", "head", "options", "trace")
    private val SPEC_EXTENSIONS = setOf("yaml", "yml", "json")

    /** Is this a candidate spec file by extension? */
    fun isSpecFileExtension(path: String): Boolean {
        // A path with no dot yields an empty extension, which never matches.
        val ext = path.substringAfterLast('.', "").lowercase()
        return ext in SPEC_EXTENSIONS
    }

    /** Looks like an OpenAPI/Swagger spec by filename convention. */
    fun isOpenApiFileName(path: String): Boolean {
        val name = path.substringAfterLast('/').lowercase()
        return "openapi" in name || "swagger" in name
    }

    fun parseRoutes(content: String): List<OpenApiRoute> {
        val root = YamlTreeParser.parse(content) ?: return emptyList()
        // Require a version marker so stray YAML is not misread as a spec.
        if (root.findChild("openapi") == null && root.findChild("swagger") == null) {
            return emptyList()
        }
        // The trailing slash is trimmed so "/api/" + "/users" gives "/api/users". With no
        // basePath, the template is used as is.
        val basePath = root.findChild("basePath")?.value?.trimEnd('/') ?: ""
        val paths = root.findChild("paths")?.children ?: emptyList()
        return paths.flatMap { pathNode ->
            val template = pathNode.name ?: return@flatMap emptyList<OpenApiRoute>()
            pathNode.children.mapNotNull { op ->
                val method = op.name ?: return@mapNotNull null
                if (method.lowercase() !in HTTP_METHODS) return@mapNotNull null
                // The method is normalised to upper case, e.g. "get" becomes "GET".
                OpenApiRoute(method.uppercase(), basePath + template, op.line)
            }
        }
    }
}
