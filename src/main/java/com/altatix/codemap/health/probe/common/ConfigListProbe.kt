/*
 * Reports where a YAML config lists a given item under a given section. It tries each candidate
 * file name in order, parses the first matching file as a tree, walks down the key path and looks
 * for a child named `item`. The first hit returns evidence at that child's line. `Factory` builds
 * the probe from JSON fields, with the list of names read from the "files" field.
 */
package com.altatix.codemap.health.probe.common

import app.overview.HealthFinder
import app.overview.HealthProbe
import app.overview.JsonFields
import app.overview.ProjectScope
import app.overview.YamlTreeParser
import com.altatix.client.response.HealthEvidence

data class ConfigListProbe(
   val names: List<String>,
   val path: List<String>,
   val item: String,
   override val looksFor: String
) : HealthFinder {
   override fun find(scope: ProjectScope): HealthEvidence? {
      // A name is skipped if its file is missing, the file fails to parse, the section is absent
      // or the item is absent. Only when every name is skipped does the method return null.
      for (name in names) {
         val file = scope.findFirstFile(name) ?: continue
         val tree = YamlTreeParser.parse(scope.files.readFile(file)) ?: continue
         val section = tree.findDescendant(*path.toTypedArray()) ?: continue
         val entry = section.children.firstOrNull { it.name == item } ?: continue
         // For example, path ["a","b"] and item "x" give the text "`x` in a.b".
         return HealthEvidence(file, entry.line, "`$item` in ${path.joinToString(".")}")
      }
      return null
   }

   object Factory : HealthProbe {
      override val id: String = "config-list"

      override fun probe(fields: JsonFields): HealthFinder =
         ConfigListProbe(
            fields.requiredStringList("files"),
            fields.requiredStringList("path"),
            fields.requiredString("item"),
            fields.requiredString("looksFor")
         )
   }
}
