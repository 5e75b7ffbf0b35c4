/*
 * Describes a background job to show the person, and where opening its notice leads. Link holds a
 * target name, or null for none, and is built through the companion's factories.
 */
package com.altatix.notification

/** A piece of background work shown to the person: the feature, its title, the folder it runs for and where it leads. */
data class Work(val app: String, val title: String, val key: String, val link: Link)

/** Where a notification leads when it is opened. */
data class Link(val target: String?) {
    companion object {
        fun none(): Link = Link(null)

        /** The code map of the folder. */
        fun codeMap(): Link = Link("codemap")
    }
}
