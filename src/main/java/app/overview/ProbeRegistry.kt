package app.overview

/**
 * The probe groups of every ecosystem, and all their probes by id. A reused
 * id fails loud instead of letting one probe silently shadow another.
 */
internal object ProbeRegistry {

  /** The ecosystem probe groups, in order. */
  val probeGroups: List<HealthCatalog> = listOf(
    RepositoryEcosystem,
    TypeScriptEcosystem,
    KotlinEcosystem,
    JavaEcosystem,
    GoEcosystem,
    PythonCatalog,
    SwiftEcosystem,
    RustEcosystem,
    CppEcosystem,
    PhpCatalog,
    RubyEcosystem,
    DotnetEcosystem,
    ScalaEcosystem,
    DartEcosystem,
    LuaCatalog,
  )

  /**
   * probe kind id -> probe, across the common probes and every ecosystem
   * group.
   */
  val probesById: Map<String, HealthProbe> = run {
    // distinct() lets one probe listed in both the common probes and a group pass, so only
    // different probes sharing an id clash.
    val probes = (CommonProbes.probes + probeGroups.flatMap { it.probes }).distinct()
    val byId = probes.groupBy { it.id }
    // This throws while the object initializes, on first access, naming every clashing id.
    require(byId.values.all { it.size == 1 }) {
      "Probe kinds share an id: ${byId.filterValues { it.size > 1 }.keys.joinToString()}"
    }
    // Ids are unique here, so associateBy drops nothing.
    probes.associateBy { it.id }
  }
}
