package com.altatix.codemap.health.catalog

import app.overview.HealthFinder
import app.overview.ProjectScope
import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.HealthLayerKind
import com.altatix.codemap.health.Stage

/** @param kinds limits it to matching toolchains (null = all). */
data class Guardrail(
   val id: String,
   val ecosystem: Ecosystem,
   val layer: HealthLayerKind,
   val title: String,
   val prevents: String,
   val configured: List<HealthFinder> = emptyList(),
   val ci: CiMatch? = null,
   val add: Map<Stage, String> = emptyMap(),
   val kinds: Set<String>? = null,
   val stack: Set<String> = emptySet(), // applies only when one of these is present (empty = always)
   val roles: Set<String> = emptySet(), // applies only when the module is one of these (empty = always)
   val history: Boolean = false, // applies only when the scope has history
   val effort: Int = 1,
) {
   /**
    * A guardrail with a CI match can reach REQUIRED; without one its highest stage is CONFIGURED.
    */
   val top: Stage get() = if (ci != null) Stage.REQUIRED else Stage.CONFIGURED
   /**
    * Every filter must pass: null kinds, an empty stack or roles, and history set to false each
    * leave their filter open.
    */
   fun applies(scope: ProjectScope): Boolean =
      (kinds == null || scope.toolchain in kinds)
         && (stack.isEmpty() || stack.any { it in scope.stackIds })
         && (roles.isEmpty() || roles.any { it in scope.roles })
         && (!history || scope.history != null)
}
