/*
 * Turns plist text into a PlistPicture for the file view. The text goes through PlistParser, and
 * resolve then picks one of three shapes by file name and keys. An entitlements file gets a single
 * Capabilities group. A root with any key InfoPlistLabels recognises is sorted into labelled
 * sections and checked for findings. Anything else becomes one unlabelled Keys group, with
 * buildGroup and buildEntry building the entry tree recursively.
 */
package app.overview

import com.altatix.client.fileview.FileFinding
import com.altatix.client.fileview.PlistEntry
import com.altatix.client.fileview.PlistGroup
import com.altatix.client.fileview.PlistPicture
import com.altatix.codemap.fileview.plist.PlistValue

/**
 * Reads a plist (or `.entitlements`) into the file-view [PlistPicture].
 *
 * Info.plist keys are grouped and labelled through [InfoPlistLabels].
 * Unparseable content collapses to an empty picture rather than throwing.
 */
class PlistFileInspector : Resolver<PlistPicture> {

    override fun resolve(fileName: String, text: String): PlistPicture {
        // runCatching turns any parser exception into null, the same result the parser gives for
        // XML with no root element.
        val parsed = runCatching { PlistParser.parse(text) }.getOrNull()
        val isEntitlements = fileName.endsWith(".entitlements", ignoreCase = true)

        // empty is true only for blank text, which tells a blank file apart from a non-blank one
        // that failed to parse.
        if (parsed == null) {
            return PlistPicture(
                kind = if (isEntitlements) "entitlements" else "plist",
                groups = emptyList(),
                findings = emptyList(),
                empty = text.isBlank(),
            )
        }

        // A non-dict root is wrapped as one entry with an empty key, so the code below always
        // works on a single key-value list.
        val root = if (parsed.type == "dict") parsed.children else listOf("" to parsed)

        return when {
            isEntitlements -> PlistPicture(
                kind = "entitlements",
                groups = listOfNotNull(
                    buildGroup("Capabilities", root) { key -> InfoPlistLabels.describeEntitlement(key) },
                ),
                findings = emptyList(),
            )
            // One recognised key is enough to treat the whole file as an Info.plist.
            root.any { (key, _) -> InfoPlistLabels.describeKey(key) != null } -> buildInfoPicture(root)
            else -> PlistPicture(
                kind = "plist",
                groups = listOfNotNull(
                    buildGroup("Keys", root) { null },
                ),
                findings = emptyList(),
            )
        }
    }

    private fun buildInfoPicture(root: List<Pair<String, PlistValue>>): PlistPicture {
        // A linked map keeps the file order of keys within each section; keys InfoPlistLabels does
        // not know go under "Other".
        val grouped = linkedMapOf<String, MutableList<Pair<String, PlistValue>>>()
        root.forEach { (key, value) ->
            val section = InfoPlistLabels.describeKey(key)?.first ?: "Other"
            grouped.getOrPut(section) { mutableListOf() } += key to value
        }

        // Groups come out in sectionNames order, not file order, and a section name missing from
        // sectionNames produces no group.
        val groups = InfoPlistLabels.sectionNames.mapNotNull { section ->
            val entries = grouped[section] ?: return@mapNotNull null
            buildGroup(section, entries) { key -> InfoPlistLabels.describeKey(key)?.second }
        }

        return PlistPicture(
            kind = "info",
            groups = groups,
            findings = collectFindings(root),
        )
    }

    private fun buildGroup(
        name: String,
        entries: List<Pair<String, PlistValue>>,
        label: (String) -> String?,
    ): PlistGroup? {
        // Returning null lets listOfNotNull drop the group, so an empty dict yields no groups at
        // all.
        if (entries.isEmpty()) return null
        return PlistGroup(
            name = name,
            entries = entries.map { (key, value) -> buildEntry(key, label(key), value, key) },
        )
    }

    /**
     * [parentKey] is the top-level key the entry sits under; every nested
     * entry is labelled against it.
     */
    private fun buildEntry(key: String, label: String?, value: PlistValue, parentKey: String): PlistEntry {
        // Only the first reference is kept, so "$(PRODUCT_NAME)" gives PRODUCT_NAME.
        val variable = value.text?.let { extractVariableName(it) }
        val children = value.children.map { (childKey, childValue) ->
            // An array item has an empty key, so its label comes from its value
            // under the parent key.
            val childLabel = if (childKey.isEmpty()) {
                childValue.text?.let { text -> InfoPlistLabels.describeEntitlementValue(parentKey, text) }
            } else {
                InfoPlistLabels.describeNestedKey(parentKey, childKey)
            }
            // parentKey is passed on unchanged, so grandchildren are still labelled against the
            // top-level key.
            buildEntry(childKey, childLabel, childValue, parentKey)
        }
        return PlistEntry(
            key = key,
            label = label,
            line = value.line,
            type = value.type,
            value = value.text,
            variable = variable,
            children = children,
        )
    }

    /** Findings from the plist's own keys: arbitrary loads under ATS and permission keys with no reason text. */
    private fun collectFindings(root: List<Pair<String, PlistValue>>): List<FileFinding> {
        val findings = mutableListOf<FileFinding>()

        val ats = root.firstOrNull { (key, _) -> key == "NSAppTransportSecurity" }?.second
        val allowsArbitraryLoads = ats?.at("NSAllowsArbitraryLoads")
        // Both parser paths store a true boolean as the text "true", so XML and dd-plist input
        // match alike.
        if (allowsArbitraryLoads != null && allowsArbitraryLoads.text == "true") {
            findings += FileFinding(
                line = allowsArbitraryLoads.line,
                kind = "security",
                key = "NSAllowsArbitraryLoads",
                detail = "Lets the app load any site over plain HTTP; App Review asks for the reason",
            )
        }

        root.forEach { (key, value) ->
            val label = InfoPlistLabels.describeKey(key)?.first
            // Only string-typed permission keys with null or blank text are flagged; a key of
            // another type is not.
            if (label == "Permissions" && value.type == "string" && value.text.isNullOrBlank()) {
                findings += FileFinding(
                    line = value.line,
                    kind = "permission",
                    key = key,
                    detail = "No reason given: the prompt asks with nothing to say why, and App Review rejects it",
                )
            }
        }

        return findings
    }

    private companion object {
        // Matches $(NAME) and ${NAME}, with an optional :modifier, capturing NAME
        private val regex = Regex("\\$[({]([A-Za-z_][A-Za-z0-9_]*)(?::[^)}]*)?[)}]")

        fun extractVariableName(text: String): String? {
            // find scans the whole text, so "${NAME:lower}.app" yields NAME.
            val match = regex.find(text) ?: return null
            return match.groupValues[1]
        }
    }
}
