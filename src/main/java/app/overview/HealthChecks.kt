package app.overview

import com.altatix.client.response.HealthEvidence

/*
  Evidence for the repository-level health checks. Each check reads the
  repository's own rule files, CI runs, CODEOWNERS file or git history,
  and returns null when the repository doesn't show what it looks for.
 */
object HealthChecks {

  fun ruleFileEvidence(scope: ProjectScope): HealthEvidence? {
    val file = ruleFiles(scope).firstOrNull() ?: return null
    val subject = AiGuideScanner.classify(file)?.first ?: "agents"
    return HealthEvidence(file, 1, "rules for $subject")
  }

  /*
    Whether the rule files cover the repository: a rule file that resolves
    to no globs applies everywhere; otherwise every app that isn't tests
    has to fall under one of the globs.
  */
  fun ruleCoverageEvidence(scope: ProjectScope): HealthEvidence? {
    val files = ruleFiles(scope)
    if (files.isEmpty()) return null
    val covered = files.associateWith {
      GlobRuleResolver.resolveGlobs(it, scope.files::findFiles)
    }

    covered.entries.firstOrNull { it.value.isEmpty() }?.let { (file) ->
      return HealthEvidence(file, 1, "applies to the whole repository")
    }

    val apps = scope.apps.filter { it.kind != "tests" }
    val uncovered = apps.filter { app ->
      covered.values.none { globs ->
        globs.any { glob -> app.path == glob || app.path.startsWith("$glob/") || glob.startsWith("${app.path}/") }
      }
    }
    // With no apps there is nothing to cover, so there is no evidence.
    if (apps.isEmpty() || uncovered.isNotEmpty()) return null
    return HealthEvidence(files.first(), 1, "every app is in a rule's scope")
  }

  /*
    The first backticked command in a rule file whose step is one of
    [skipStepIds], with the line it was written on.
  */
  fun namedShellCommandEvidence(scope: ProjectScope): HealthEvidence? {
    for (file in ruleFiles(scope)) {
      for ((index, line) in scope.files.findFiles(file).withIndex()) {
        for (code in extractBacktickNames(line)) {
          val commands = BashCommandExtractor.parseBashCommands(code)
          val named = commands.firstOrNull { command ->
            StepClassifier.stepForCommand(command)?.id in skipStepIds
          } ?: continue
          // Lines are reported 1-based.
          return HealthEvidence(file, index + 1, "names `${named.written}`")
        }
      }
    }
    return null
  }

  /*
    The non-blank spans between pairs of backticks on a line.
  */
  private fun extractBacktickNames(text: String): List<String> {
    val names = mutableListOf<String>()
    var open = text.indexOf('`')
    while (open >= 0) {
      val close = text.indexOf('`', open + 1)
      if (close < 0) break
      text.substring(open + 1, close).takeIf { it.isNotBlank() }?.let { names.add(it) }
      // Searching after the closing backtick keeps pairs from overlapping, and an unpaired
      // backtick is ignored.
      open = text.indexOf('`', close + 1)
    }
    return names
  }

  /*
    The step ids whose commands a rule file is expected to name.
  */
  private val skipStepIds = setOf("tests", "lint")

  /*
    Where a CODEOWNERS file may live, in the order they are checked.
  */
  val codeownersPaths: List<String> = listOf(".github/CODEOWNERS", "CODEOWNERS", "docs/CODEOWNERS")

  /*
    Whether the CODEOWNERS file gives an owner to everything, through a
    catch-all pattern, or else to every app that isn't tests.
  */
  fun codeownersEvidence(scope: ProjectScope): HealthEvidence? {
    val file = codeownersPaths.firstOrNull { scope.files.exists(it) } ?: return null
    val owned = scope.files.findFiles(file).withIndex().mapNotNull { (index, line) ->
      val tokens = line.substringBefore('#').trim().split(' ', '\t').filter { it.isNotEmpty() }
      // A rule needs a pattern and at least one owner.
      if (tokens.size < 2) return@mapNotNull null
      val pattern = tokens.first().trim('/').removeSuffix("/**").removeSuffix("/*")
      index + 1 to pattern
    }
    owned.firstOrNull { it.second == "*" || it.second == "**" || it.second.isEmpty() }?.let {
      return HealthEvidence(file, it.first, "an owner for everything")
    }
    val apps = scope.apps.filter { it.kind != "tests" && it.path.isNotEmpty() }
    val uncovered = apps.filter { app -> owned.none { (_, pattern) -> app.path == pattern || app.path.startsWith("$pattern/") } }
    if (apps.isEmpty() || uncovered.isNotEmpty()) return null
    // owned can't be empty here, since every app matched some entry.
    return HealthEvidence(file, owned.first().first, "an owner for every app")
  }

  /*
    Of the mainline commits in the 90 days up to the newest commit, how
    many came from a pull request, and how many there were in all.
    Null when there is no history or the history has no commits.
  */
  fun recentPullRequestCounts(scope: ProjectScope): Pair<Int, Int>? {
    val history = scope.history ?: return null
    val newest = history.commits.maxOfOrNull { it.time } ?: return null
    // The L makes this Long arithmetic: 90 days is 7,776,000,000 ms, past Int's maximum. The
    // window ends at the newest commit, not the current time.
    val cutoff = newest - 90L * 24 * 60 * 60 * 1000
    val recent = history.commits.filter { it.mainline && it.time >= cutoff }
    return recent.count { parsePullRequestNumber(it.subject) != null } to recent.size
  }

  /*
    The pull request number in a commit subject, from a leading
    `Merge pull request #N` or a trailing `(#N)`; null otherwise.
  */
  fun parsePullRequestNumber(text: String): Int? {
    if (text.startsWith("Merge pull request #")) {
      // "Merge pull request #42 from x" gives 42.
      return text.removePrefix("Merge pull request #")
        .takeWhile { it.isDigit() }
        .toIntOrNull()
    }
    val trimmed = text.trimEnd()
    if (!trimmed.endsWith(")")) return null
    // "Fix (#123)" gives 123. Without "(#" the default "" yields null, as does "(#)".
    return trimmed.substringAfterLast("(#", "").removeSuffix(")")
      .takeIf { it.isNotEmpty() && it.all { c -> c.isDigit() } }?.toIntOrNull()
  }

  /*
    Whether at least ninety percent of the recent mainline commits came
    through a pull request.
  */
  fun pullRequestEvidence(scope: ProjectScope): HealthEvidence? {
    val (merged, total) = recentPullRequestCounts(scope) ?: return null
    // Integer form of merged/total >= 0.9: 9 of 10 gives 90 >= 90 and passes, 8 of 9 gives 80 >=
    // 81 and fails. Without the zero check, 0 of 0 would pass.
    if (total != 0 && merged * 10 >= total * 9) {
      val branch = scope.history?.branch ?: "the branch"
      return HealthEvidence(".git", null, "$merged of $total commits on $branch in 90 days came from a pull request")
    }
    return null
  }

  /*
    The first CI run that happens before a change is merged.
  */
  fun ciRunBeforeMerge(scope: ProjectScope): HealthEvidence? {
    val run = scope.ciRuns.firstOrNull { it.beforeMerge } ?: return null
    return HealthEvidence(run.file, run.line, "`${run.workflow}` runs before a change lands")
  }

  fun ruleFiles(scope: ProjectScope): List<String> {
    return scope.files.files
      .filter { AiGuideScanner.classify(it)?.second == "rules" }
      .sortedWith(compareBy<String> { it.count { c -> c == '/' } }.thenBy { it })
  }
}
