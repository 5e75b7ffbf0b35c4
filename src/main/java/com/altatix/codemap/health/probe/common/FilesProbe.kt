/*
 * Reports the first existing file or directory among the given names. Each name is checked by its
 * form. A name ending in "/" matches a directory prefix searched through the scope's ancestor
 * directories. A name containing "/" must exist at exactly that path. Any other name goes through
 * `findFirstFile`. `Factory` reads "names" and may override the generated `looksFor` description.
 */
package com.altatix.codemap.health.probe.common

import app.overview.HealthFinder
import app.overview.HealthProbe
import app.overview.JsonFields
import app.overview.FileClassifier
import app.overview.ProjectScope
import com.altatix.client.response.HealthEvidence

data class FilesProbe(
   val names: List<String>,
   override val looksFor: String = names.joinToString(" or ") { "`$it`" }
) : HealthFinder {
   override fun find(scope: ProjectScope): HealthEvidence? {
      for (name in names) {
         val hit =
            when {
               // "dirname/" → first file under it, in this or an ancestor directory.
               name.endsWith("/") ->
                  scope.ancestorPaths.firstNotNullOfOrNull { dir ->
                     val prefix = "${if (dir.isEmpty()) "" else "$dir/"}$name"
                     // The directory is matched by prefix, so the hit is the first listed file
                     // under it. For example, dir "src" with name "docs/" gives prefix
                     // "src/docs/", and the root (empty dir) gives "docs/". An empty directory
                     // yields nothing.
                     scope.files.files.firstOrNull { it.startsWith(prefix) }
                  }

               // The whole name is treated as an exact path and is not searched for elsewhere.
               name.contains('/') -> name.takeIf { scope.files.exists(it) }

               else -> scope.findFirstFile(name)
            } ?: continue

         return HealthEvidence(hit, line = 1, text = "`${FileClassifier.fileName(hit.trimEnd('/'))}` is here")
      }
      return null
   }

   object Factory : HealthProbe {
      override val id: String = "files"

      override fun probe(fields: JsonFields): HealthFinder =
         FilesProbe(fields.requiredStringList("names")).let {
            // When "looksFor" is absent, the default stays, such as "`a` or `b`" for names a and
            // b.
            fields.optionalString("looksFor")?.let { custom -> it.copy(looksFor = custom) }?:it
         }
   }
}
