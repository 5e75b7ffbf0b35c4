package app.overview

import com.altatix.codemap.health.catalog.CatalogFile
import com.altatix.codemap.health.catalog.Weed

/**
 * The Health weed catalog: the weeds of every probe group's catalog file, loaded once on first use.
 */
object WeedCatalog {

    /**
     * The catalog files are read on the first call only, and every later call gets the same list.
     */
    val weeds: List<Weed> by lazy { loadWeeds() }

    fun weedsForLanguage(language: String): List<Weed> =
        weeds.filter { language in it.languages }

    private fun loadWeeds(): List<Weed> = ProbeRegistry.probeGroups
        .flatMap { group -> CatalogFile.readCatalog(group).weeds }
}
