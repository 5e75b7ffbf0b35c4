/*
 * Response types for a property-list view, grouped, with entries nested through children.
 */
package com.altatix.client.fileview

/** A property list by group: [kind] is plist, entitlements or info. */
data class PlistPicture(val kind: String, val groups: List<PlistGroup>, val findings: List<FileFinding>, val empty: Boolean = false)

/**
 * One named group of entries.
 */
data class PlistGroup(val name: String, val entries: List<PlistEntry>)

/**
 * One entry; a container holds its nested entries in children.
 */
data class PlistEntry(
    val key: String,
    val label: String?,
    val line: Int,
    val type: String,
    val value: String?,
    val variable: String?,
    val children: List<PlistEntry>,
)
