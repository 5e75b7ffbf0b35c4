/*
 * Searches Xcode project files for a build setting whose value equals the expected one, ignoring
 * case, and returns the first place it is found. Every scoped .pbxproj is checked before any
 * .xcconfig. For project files, settings() collects the parsed values and a separate text scan
 * supplies the line number. .xcconfig files are scanned line by line instead. The factory builds
 * the probe from the required key and value fields and applies an optional looksFor override.
 */
package com.altatix.codemap.health.probe.swift

import app.overview.HealthFinder
import app.overview.HealthProbe
import app.overview.JsonFields
import app.overview.ProjectScope
import com.altatix.client.response.HealthEvidence
import com.dd.plist.ASCIIPropertyListParser
import com.dd.plist.NSDictionary

/**
 * Finds an Xcode build setting with a given value, either in a `.pbxproj` file (read as an
 * ASCII property list through [com.dd.plist.ASCIIPropertyListParser]) or in an `.xcconfig` file.
 */
internal data class XcodeSettingProbe(
    val key: String,
    val value: String,
    override val looksFor: String = "`$key = $value` in the Xcode build settings",
) : HealthFinder {

    override fun find(at: ProjectScope): HealthEvidence? {
        for (pbxproj in at.scopedFiles.filter { it.endsWith(".pbxproj") }) {
            // A value of the key from any build configuration can match.
            val found = settings(at.files.readFile(pbxproj)).firstOrNull {
                it.equals(value, ignoreCase = true)
            }
            if (found != null) {
                // The reported line is the first 1-based line whose trimmed text starts with key.
                // It is not necessarily the line holding the matched value, and it is null when no
                // line qualifies.
                val line = at.files.findFiles(pbxproj).indexOfFirst {
                    it.trimStart().trimStart('"').startsWith(key)
                }.takeIf { it >= 0 }?.plus(1)
                return HealthEvidence(pbxproj, line, "`$key = $found`")
            }
        }

        for (xcconfig in at.scopedFiles.filter { it.endsWith(".xcconfig") }) {
            at.files.findFiles(xcconfig).forEachIndexed { index, raw ->
                val parts = raw.substringBefore("//").split('=', limit = 2)
                if (parts.size != 2) return@forEachIndexed
                val k = parts[0].trim()
                val v = parts[1].trim().trim('"')
                // A bracketed conditional suffix on the key is ignored when names are compared.
                if (k.substringBefore('[') == key && v.equals(value, ignoreCase = true)) {
                    return HealthEvidence(xcconfig, index + 1, "`$key = $v`")
                }
            }
        }
        return null
    }

    /** Reads [key] from every XCBuildConfiguration's `buildSettings`. */
    private fun settings(text: String): List<String> {
        // Text that fails to parse, or a root that is not a dictionary, yields no values, so that
        // project file never matches.
        val root = runCatching {
            ASCIIPropertyListParser.parse(text.toByteArray()) as? NSDictionary
        }.getOrNull() ?: return emptyList()
        val objects = root.objectForKey("objects") as? NSDictionary ?: return emptyList()
        // Conditional keys such as key[sdk=iphoneos*] count as the same setting, and values from
        // all configurations are gathered together.
        return objects.allKeys().mapNotNull { objects.objectForKey(it) as? NSDictionary }
            .filter { it.objectForKey("isa")?.toString() == "XCBuildConfiguration" }
            .mapNotNull { it.objectForKey("buildSettings") as? NSDictionary }
            .flatMap { build ->
                build.allKeys()
                    .filter { it.substringBefore('[') == key }
                    .mapNotNull { build.objectForKey(it)?.toString() }
            }
    }

    /** The build files this probe reads; falls back to the default when there are none. */
    override fun looked(at: ProjectScope): List<String> =
        at.scopedFiles.filter { it.endsWith(".pbxproj") || it.endsWith(".xcconfig") }
            .ifEmpty { super.looked(at) }

    /** Factory for the Xcode-setting probe. */
    object XcodeSettingFactory : HealthProbe {
        override val id = "xcode-setting"
        /**
         * The value is stored as given; the comparison in find ignores case.
         */
        override fun probe(fields: JsonFields): HealthFinder =
            XcodeSettingProbe(fields.requiredString("key"), fields.requiredString("value")).let {
                fields.optionalString("looksFor")?.let { looksFor -> it.copy(looksFor = looksFor) } ?: it
            }
    }
}
