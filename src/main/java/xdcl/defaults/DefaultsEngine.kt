/*
 * Builds the per-scope defaults environment by turning each contribution's rules into candidates,
 * grouping them by activation path and property name, and resolving every property of every scope
 * into one cell. Candidates at a path compete with candidates from the paths that the scope's
 * properSuffixes() yields; those are demoted by PATH_DEMOTION per level of distance. A cell is
 * chosen by stratum precedence first, then by lowest rank within each contributor, then by the
 * authority order between contributors. Containers are composed by ContainerCellComposer. Any
 * disagreement that survives all three becomes a PoisonedCell plus a W-DEFAULT-CONFLICT warning.
 * Inherited poisons are added last and only fill names that no resolution produced.
 */
package xdcl.defaults

import xdcl.data.ast.NamedBlock
import xdcl.defaults.DefaultsEntryResolver.EntryValue
import xdcl.eval.ActivationOrigin
import xdcl.eval.ActivationPath
import xdcl.eval.ContainerOrigin
import xdcl.eval.ContainerPoison
import xdcl.eval.DefaultsCell
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.EffectiveDefaultsEntry
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveValue
import xdcl.eval.EvalError
import xdcl.eval.ExtensibleScope
import xdcl.eval.ListComposedCell
import xdcl.eval.MapComposedCell
import xdcl.eval.NoopRemove
import xdcl.eval.PoisonContributor
import xdcl.eval.PoisonPathStep
import xdcl.eval.PoisonedCell
import xdcl.eval.PrefabResolver
import xdcl.eval.RecordPresenceCell
import xdcl.eval.RegistryWarning
import xdcl.eval.ResolvedDefault
import xdcl.eval.SchemaRegistry
import xdcl.eval.UnionCell
import xdcl.eval.noPrefabs
import xdcl.eval.renderPoisonPath
import xdcl.eval.renderPrimitiveLiteral
import xdcl.eval.relatedLocations
import xdcl.eval.getKindLabel
import xdcl.eval.renderTypeName
import xdcl.eval.valueKey
import xdcl.eval.sameFullDescriptor

/**
 * Build a [DefaultsEnvironment] from parsed defaults contributions under one stratification
 * and authority order. The engine resolves each cell by stratum precedence and
 * authority, and surfaces every incomparability as a poison cell plus a diagnostic.
 */
class DefaultsEngine(
    private val registry: SchemaRegistry,
    private val strata: Strata,
    private val authority: AuthorityOrder,
    private val prefabResolver: PrefabResolver = noPrefabs,
) {

    /**
     * Works in three phases that must run in this order: gather candidates from all contributions,
     * resolve each visited scope, and only then adopt inherited poisons. Adoption depends on
     * knowing which names already resolved.
     */
    fun run(contributions: List<Contribution>): EnvironmentResult {
        val errors = mutableListOf<EvalError>()
        // Each entry's source rule maps to its effective entry; if a rule shows up again, the
        // later entry overwrites the earlier one.
        val effectiveByRule = identityMapOf<NamedBlock, EffectiveDefaultsEntry>(contributions.size)
        // Group resolved contributions by scope path then property name.
        val candidates = HashMap<ActivationPath, HashMap<String, MutableList<Cand>>>()
        // Declared-extension activation origins per path.
        val activationOrigins = HashMap<ActivationPath, MutableList<ActivationOrigin>>()
        // Inherited poisons per path and property; adopted only where no ordinary cell resolves.
        val inheritedPoisons = HashMap<ActivationPath, HashMap<String, DefaultsCell>>()
        for (c in contributions) {
            // A new resolver is built per contribution because it carries that contribution's
            // stratum label.
            val resolver = DefaultsEntryResolver(registry, c.stratum.label, prefabResolver)
            val list = resolver.resolveRuleList(c.documentName, c.rules)
            errors.addAll(list.errors)
            // Every target of every entry contribution gets its own Cand with the same stratum,
            // contributor, rank, value, key label and plane, so one rule can compete in several
            // scopes.
            for (entry in list.entries) {
                effectiveByRule[entry.sourceRule] = entry.effective
                for (contribution in entry.contributions) {
                    for (target in contribution.targets) {
                        val cand = Cand(c.stratum, c.contributor, entry.rank, contribution.value, entry.keyLabel, contribution.plane)
                        candidates.getOrPut(target.path) { HashMap() }
                            .getOrPut(contribution.name) { mutableListOf() }
                            .add(cand)
                    }
                }
                // Activation origins are only collected here and passed through to the
                // environment; they take no part in cell resolution.
                for (activation in entry.extActivations) {
                    activationOrigins
                        .getOrPut(activation.path) { mutableListOf() }
                        .add(ActivationOrigin(activation.documentName, activation.loc, activation.endLoc, activation.stratum))
                }
                // For a given path and name, a later inherited poison replaces an earlier one.
                for (poison in entry.inheritedPoisons) for (target in poison.targets) {
                    inheritedPoisons.getOrPut(target.path) { HashMap() }[poison.name] = poison.cell
                }
            }
        }

        // Per-scope cell resolution; diagnostics are collected here as warnings.
        val warnings = mutableListOf<RegistryWarning>()
        // The linked set keeps discovery order, so scopes are resolved in that order and the first
        // scope needing a memo key is the one that fills it.
        val scopesWithAny = linkedSetOf<ActivationPath>()
        // Close the visited scope set over every prefix of each path that holds rules,
        // activations or inherited poisons.
        for (scope in candidates.keys) closeOverPrefixes(scope, scopesWithAny)
        // Activation-only and poison-only paths also join the set so that they get an environment
        // entry, even an empty one.
        for (scope in activationOrigins.keys) closeOverPrefixes(scope, scopesWithAny)
        for (scope in inheritedPoisons.keys) closeOverPrefixes(scope, scopesWithAny)
        // Every visited scope gets exactly one entry, either an empty map or its resolved cells.
        val environment = HashMap<ActivationPath, Map<String, DefaultsCell>>(scopesWithAny.size)
        // Memo for a name WITHOUT its own rules: its cell comes from exactly one
        // contributing prefix, so it is a pure function of (prefix, name) — resolve it
        // once per provided name and reuse. Own-or-multi-prefix names keep the general
        // per-scope resolution below.
        val inheritedCells = HashMap<Pair<ActivationPath, String>, DefaultsCell>()
        // Paths are resolved independently: own candidates keep their rank and provided ones are
        // demoted, so a rule's reach shrinks in strength with distance.
        for (scope in scopesWithAny) {
            val own = candidates[scope]
            // Proper-suffix rules, each with its distance from this scope.
            val provided = ArrayList<Pair<Int, HashMap<String, MutableList<Cand>>>>(scope.size)
            // Only paths that actually carry candidates are kept, each paired with its distance;
            // that distance scales the rank demotion below.
            for ((distance, suffix) in scope.properSuffixes()) {
                val rules = candidates[suffix]
                if (rules != null) provided.add(distance to rules)
            }
            // Anything to resolve at all?
            val names = LinkedHashSet<String>()
            if (own != null) names.addAll(own.keys)
            for ((_, rules) in provided) names.addAll(rules.keys)
            // A scope with only activations or inherited poisons, or one that just lies on a
            // prefix chain, resolves nothing here; adoptInheritedPoisons may still fill it later.
            if (names.isEmpty()) {
                environment[scope] = emptyMap()
                continue
            }
            // The innermost scope only feeds warning text, through its kind label and last
            // qualified name.
            val scopeNode = scope.innermost  // ExtensibleScope

            val byProp = HashMap<String, DefaultsCell>(names.size)
            for (name in names) {
                val ownCands = own?.get(name)
                // The shortcut applies only when this scope has no own rule for the name and
                // exactly one provided path defines it. With two or more providers, the general
                // arena below mixes their demoted candidates.
                if (ownCands == null) {
                    val providing = provided.filter { it.second.containsKey(name) }
                    if (providing.size == 1) {
                        val (distance, rules) = providing[0]
                        // This lookup assumes the properSuffixes() entry at index distance - 1 is
                        // the one whose distance is distance, so the key names the providing path
                        // itself.
                        val key = scope.properSuffixes()[distance - 1].second to name
                        // The cell is computed once per (providing path, name) and reused by every
                        // later scope. Its warnings are therefore emitted once, on first
                        // computation. All candidates are shifted by the same amount, so their
                        // rank order relative to each other stays the same.
                        val cell = inheritedCells.getOrPut(key) {
                            // Demote each candidate by its distance from this scope.
                            val demoted = rules.getValue(name).map {
                                // Example: rank 3 seen from distance 2 becomes 3 + 100 * 2 = 203.
                                // It then loses the lowest-rank contest to any own rank 5 from the
                                // same contributor in the top stratum.
                                Cand(it.stratum, it.contributor, it.rank + PATH_DEMOTION * distance, it.value, it.keyLabel, it.plane)
                            }
                            resolveCell(scopeNode, name, demoted, warnings)
                        }
                        byProp[name] = cell
                        continue
                    }
                }
                // The candidate list is copied so that adding demoted candidates never changes the
                // lists stored in candidates, which other scopes read.
                val list = ArrayList(ownCands ?: emptyList<Cand>())
                // Prefix rules join the arena one demotion block below per level of distance.
                for ((distance, rules) in provided) {
                    // Paths that don't define this name add nothing; names from other paths don't
                    // leak in.
                    val pushed = rules[name] ?: continue
                    for (e in pushed) {
                        list.add(Cand(e.stratum, e.contributor, e.rank + PATH_DEMOTION * distance, e.value, e.keyLabel, e.plane))
                    }
                }
                // Own and demoted candidates share one arena. Stratum precedence is still compared
                // before rank, so a provided candidate in a higher stratum beats an own one.
                byProp[name] = resolveCell(scopeNode, name, list, warnings)
            }
            environment[scope] = byProp
        }
        // Adoption runs after every scope is resolved, so a resolved cell always takes precedence
        // over an inherited poison for the same name.
        adoptInheritedPoisons(inheritedPoisons, environment)
        // Duplicate warnings, such as the same conflict reached from several scopes, are collapsed
        // by equality before they are published.
        return EnvironmentResult(
            DefaultsEnvironment.ofPaths(environment, errors, warnings.distinct(), activationOrigins),
            effectiveByRule,
        )
    }

    /** Adds [scope] and its prefixes to [into], stopping at the first one already present. */
    private fun closeOverPrefixes(scope: ActivationPath, into: MutableSet<ActivationPath>) {
        // Stopping at the first path already present is enough because every path in the set was
        // added along with all of its parents, which keeps the set closed under prefixes.
        var cur: ActivationPath? = scope
        while (cur != null && into.add(cur)) cur = cur.parent()
    }

    /** Adds each inherited poison to its path's cells unless that property already has a resolved cell. */
    private fun adoptInheritedPoisons(
        poisonsByPath: Map<ActivationPath, Map<String, DefaultsCell>>,
        cellsByPath: HashMap<ActivationPath, Map<String, DefaultsCell>>,
    ) {
        // Every poison path was closed into the visited set, so a matching environment entry
        // normally exists; the empty-map fallback covers the rest.
        for ((scope, poisons) in poisonsByPath) {
            val current = cellsByPath[scope] ?: emptyMap()
            // Inherited poisons only fill gaps and never replace a cell computed in run.
            val adopted = poisons.filterKeys { it !in current }
            // A new map is stored instead of mutating the current one, which may be the shared
            // empty map.
            if (adopted.isNotEmpty()) cellsByPath[scope] = current + adopted
        }
    }

    /**
     * Resolve one cell: report redundant contributions, then dispatch on the shape of
     * the first written candidate (or the first candidate when none is written).
     */
    private fun resolveCell(scope: ExtensibleScope, prop: String, cands: List<Cand>, warnings: MutableList<RegistryWarning>): DefaultsCell {
        // Redundancy is reported over all candidates before resolution, independently of which
        // shape or winner is chosen.
        reportRedundant(scope, prop, cands, warnings)
        // Written candidates decide the shape, so an inherited candidate listed first can't route
        // the cell into the wrong resolver. The list must be non-empty, and every call site
        // guarantees that.
        return when (writtenOrFirst(cands).value) {
            is EntryValue.ListContribution -> resolveListCell(scope, prop, cands, warnings)
            is EntryValue.MapContribution -> resolveMapCell(scope, prop, cands, warnings)
            is EntryValue.RecordPresence -> resolveRecordPresenceCell(cands)
            is EntryValue.UnionBranch -> resolveUnionCell(scope, prop, cands, warnings)
            is EntryValue.Whole -> resolveScalarCell(scope, prop, cands, warnings)
        }
    }

    /**
     * Flags written contributions that repeat an identical value from the same contributor,
     * stratum and rank; repeats at different specificity are not reported.
     */
    private fun reportRedundant(scope: ExtensibleScope, prop: String, rawCands: List<Cand>, warnings: MutableList<RegistryWarning>) {
        // When any inherited candidate is present, only written ones are compared, so inheritance
        // never counts as a repeat.
        val cands = writtenOnly(rawCands)
        if (cands.size < 2) return
        val groups = cands.groupBy { Triple(it.contributor, it.stratum, it.rank) }
        for (group in groups.values) {
            if (group.size < 2) continue
            val kept = mutableListOf<Cand>()
            for (cand in group) {
                // The first copy is kept and each later identical copy is warned. Example: values
                // 1, 1, 2 in one group warn once, for the second 1, and keep 1 and 2.
                if (kept.any { redundantWith(it.value, cand.value) }) warnings.add(redundantWarning(scope, prop, cand)) else kept.add(cand)
            }
        }
    }

    /**
     * Values of different kinds are never redundant. Record presence also falls into the else
     * branch, so it is never reported as redundant.
     */
    private fun redundantWith(a: EntryValue, b: EntryValue): Boolean = when {
        // Whole defaults are compared by value key, not by object identity.
        a is EntryValue.Whole && b is EntryValue.Whole -> valueKey(a.default.value) == valueKey(b.default.value)
        // Two union branch selections repeat each other only when both the branch and the optional
        // scalar match.
        a is EntryValue.UnionBranch && b is EntryValue.UnionBranch -> a.branch == b.branch && sameOptionalValue(a.scalarValue, b.scalarValue)
        a is EntryValue.ListContribution && b is EntryValue.ListContribution -> sameFullDescriptor(a.descriptor, b.descriptor)
        a is EntryValue.MapContribution && b is EntryValue.MapContribution -> sameFullDescriptor(a.descriptor, b.descriptor)
        else -> false
    }

    /**
     * Two absent scalars match; an absent one never matches a present one.
     */
    private fun sameOptionalValue(a: EffectiveValue?, b: EffectiveValue?): Boolean =
        if (a == null || b == null) a == null && b == null else valueKey(a) == valueKey(b)

    /**
     * The warning is placed at the source span of the repeated candidate itself, not at the one it
     * repeats.
     */
    private fun redundantWarning(scope: ExtensibleScope, prop: String, cand: Cand): RegistryWarning {
        val anchor = anchorOf(cand)
        return RegistryWarning(
            anchor.loc,
            anchor.documentName,
            "redundant default for property '$prop' on ${getKindLabel(scope)} '${scope.qname.last}': ${redundantLabel(cand)} repeats an identical contribution at the same specificity (W-DEFAULT-REDUNDANT)",
            anchor.endLoc,
            "W-DEFAULT-REDUNDANT",
        )
    }

    /**
     * Whole values show their key label plus any primitive literal; the other kinds show only the
     * key label.
     */
    private fun redundantLabel(cand: Cand): String = when (cand.value) {
        is EntryValue.Whole -> label(cand, false)
        else -> cand.keyLabel
    }

    /**
     * Each value kind stores its source span in its own fields, and this gathers it into one
     * Anchor shape for warnings.
     */
    private fun anchorOf(cand: Cand): Anchor = when (val value = cand.value) {
        is EntryValue.Whole -> Anchor(value.default.documentName, value.default.loc, value.default.endLoc)
        is EntryValue.ListContribution -> Anchor(value.documentName, value.loc, value.endLoc)
        is EntryValue.MapContribution -> Anchor(value.documentName, value.loc, value.endLoc)
        is EntryValue.RecordPresence -> Anchor(value.documentName, value.loc, value.endLoc)
        is EntryValue.UnionBranch -> Anchor(value.documentName, value.loc, value.endLoc)
    }

    /**
     * Presence never conflicts: the first antichain survivor wins outright. A displayStratum on
     * the value overrides the winner's own stratum label.
     */
    private fun resolveRecordPresenceCell(cands: List<Cand>): RecordPresenceCell {
        val winner = monotonicWinner(cands)
        val presence = winner.value as EntryValue.RecordPresence
        return RecordPresenceCell(
            presence.scope,
            presence.documentName,
            presence.loc,
            presence.endLoc,
            presence.displayStratum ?: winner.stratum.label,
            presence.prefab,
        )
    }

    /**
     * Conflicts are checked at two levels: first the choice of branch, then, within the single
     * agreed branch, the scalar payload.
     */
    private fun resolveUnionCell(scope: ExtensibleScope, prop: String, cands: List<Cand>, warnings: MutableList<RegistryWarning>): DefaultsCell {
        val winning = antichainSurvivors(cands)
        val branches = winning.map { (it.value as EntryValue.UnionBranch).branch }.distinct()
        // Surviving incomparable candidates that select different branches poison the cell, and
        // the labels name each branch.
        if (branches.size > 1) {
            return unionPoison(scope, prop, winning, "incomparable branch switch", warnings, nameBranch = true)
        }
        val branch = branches.first()
        // Only one branch remains at this point, so this keeps every winning candidate.
        val branchCands = winning.filter { (it.value as EntryValue.UnionBranch).branch == branch }
        val header = monotonicWinner(branchCands)
        val headerValue = header.value as EntryValue.UnionBranch
        // Scalars are compared only when the header has one; every candidate of the branch is then
        // expected to carry a scalar as well.
        if (headerValue.scalarValue != null) {
            val values = branchCands.map { (it.value as EntryValue.UnionBranch).scalarValue!! }
            if (values.map(::valueKey).distinct().size > 1) {
                return unionPoison(scope, prop, branchCands, "incomparable — neither depends on the other", warnings)
            }
        }
        // The header candidate supplies the location, prefab and stratum label, and the
        // displayStratum override applies as it does for presence.
        return UnionCell(
            branch,
            headerValue.scalarValue,
            headerValue.scope,
            headerValue.documentName,
            headerValue.loc,
            headerValue.endLoc,
            headerValue.displayStratum ?: header.stratum.label,
            headerValue.prefab,
        )
    }

    /**
     * Builds the conflict cell and warning for union candidates. The caller passes at least two
     * candidates, because it found two branches or two scalar values.
     */
    private fun unionPoison(scope: ExtensibleScope, prop: String, cands: List<Cand>, detail: String, warnings: MutableList<RegistryWarning>, nameBranch: Boolean = false): PoisonedCell {
        val crossContributor = cands.distinctBy { it.contributor }.size > 1
        // When every candidate comes from one contributor, the caller's detail is replaced, since
        // that contributor simply defined two values at the same rank.
        val actualDetail = if (crossContributor) detail else "defined at the same specificity"
        val contributors = cands.map { cand ->
            val value = cand.value as EntryValue.UnionBranch
            PoisonContributor(
                unionBranchLabel(cand, crossContributor, nameBranch),
                value.documentName,
                value.loc,
                value.endLoc,
                (value.scalarValue as? EffectivePrimitive)?.let { renderPrimitiveLiteral(it.value) },
            )
        }
        // The warning points at the second candidate's span; every candidate also appears in the
        // related locations.
        val anchor = cands[1].value as EntryValue.UnionBranch
        warnings.add(
            RegistryWarning(
                anchor.loc,
                anchor.documentName,
                "conflicting defaults for property '$prop' on ${getKindLabel(scope)} '${scope.qname.last}': ${contributors.joinToString(" and ") { it.label }} ($actualDetail)",
                anchor.endLoc,
                "W-DEFAULT-CONFLICT",
                relatedLocations(contributors),
            )
        )
        return PoisonedCell(prop, contributors, "($actualDetail)")
    }

    /**
     * Labels name the contributor when several are involved, and otherwise the rule's key label,
     * which tells apart rules of one contributor.
     */
    private fun unionBranchLabel(cand: Cand, crossContributor: Boolean, nameBranch: Boolean): String {
        val head = if (crossContributor) cand.contributor.id else cand.keyLabel
        if (!nameBranch) return head
        val value = cand.value as EntryValue.UnionBranch
        return "$head = branch ${renderTypeName(value.branch)}"
    }

    /**
     * The winner is the first survivor in grouping order, meaning the surviving contributor whose
     * candidate appeared earliest in the top stratum.
     */
    private fun monotonicWinner(cands: List<Cand>): Cand = antichainSurvivors(cands).first()

    /**
     * Returns every candidate that nothing beats. More than one survivor means incomparable
     * contributions remain, and each caller decides whether they agree.
     */
    private fun antichainSurvivors(cands: List<Cand>): List<Cand> {
        // A higher precedence value wins, and lower strata are dropped entirely before rank or
        // authority are looked at. An empty list has no maximum and throws here.
        val topPrec = cands.maxOf { strata.precedence(it.stratum) }
        val topStratum = cands.filter { strata.precedence(it.stratum) == topPrec }
        // Within one contributor, written candidates take priority over inherited ones, and among
        // those the lowest rank wins; ties at that rank all survive.
        val byContributorSurvivors = topStratum.groupBy { it.contributor }
            .mapValues { (_, group) ->
                val authoritative = preferWritten(group)
                val topRank = authoritative.minOf { it.rank }
                authoritative.filter { it.rank == topRank }
            }
        // A contributor is dropped only if some other contributor is ABOVE it. Incomparable
        // contributors, or those with no ordering between them, all stay.
        val contributorSurvivors = byContributorSurvivors.keys
            .filterNot { loser -> byContributorSurvivors.keys.any { winner -> winner != loser && authority.compare(winner, loser) == Authority.ABOVE } }
        // Applying the written preference again across contributors drops an inherited survivor
        // whenever another contributor still has a written one.
        return preferWritten(contributorSurvivors.flatMap { byContributorSurvivors.getValue(it) })
    }

    /**
     * Incomparable survivors only conflict if their values differ. Agreeing values resolve to the
     * first survivor's default.
     */
    private fun resolveScalarCell(scope: ExtensibleScope, prop: String, cands: List<Cand>, warnings: MutableList<RegistryWarning>): DefaultsCell {
        val survivors = antichainSurvivors(cands)
        // Duplicates from the same contributor with the same value collapse into one, so repeats
        // can't create a conflict on their own.
        val winning = survivors.distinctBy { it.contributor to valueKey(it.default.value) }
        val byValue = winning.map { valueKey(it.default.value) }.distinct()
        if (byValue.size == 1) return winning.first().default
        // Example: contributors A and B both survive with values 1 and 2, so the detail is
        // "incomparable". One contributor with two values at the same rank gets "same specificity"
        // instead.
        val crossContributor = winning.distinctBy { it.contributor }.size > 1
        val detail = if (crossContributor) "incomparable — neither depends on the other" else "defined at the same specificity"
        // Every contributor in the incomparability set.
        val contributors = winning.map { cand ->
            val d = cand.default
            PoisonContributor(
                label(cand, crossContributor),
                d.documentName,
                d.loc,
                d.endLoc,
                (d.value as? EffectivePrimitive)?.let { renderPrimitiveLiteral(it.value) },
            )
        }
        // Two or more distinct values remain here, so a second candidate always exists to anchor
        // the warning.
        val anchor = winning[1].default
        warnings.add(
            RegistryWarning(
                anchor.loc,
                anchor.documentName,
                "conflicting defaults for property '$prop' on ${getKindLabel(scope)} '${scope.qname.last}': ${contributors.joinToString(" and ") { it.label }} ($detail)",
                anchor.endLoc,
                "W-DEFAULT-CONFLICT",
                relatedLocations(contributors),
            )
        )
        return PoisonedCell(prop, contributors, "($detail)")
    }

    /**
     * The literal is appended only for primitive values; other values show just the head.
     */
    private fun label(cand: Cand, crossContributor: Boolean): String {
        val head = if (crossContributor) cand.contributor.id else cand.keyLabel
        val v = renderValue(cand.default.value)
        return if (v != null) "$head = $v" else head
    }

    /** Resolve a list-shaped property through [ContainerCellComposer], reporting its
     *  cell poison and no-op removes as warnings. */
    private fun resolveListCell(scope: ExtensibleScope, prop: String, cands: List<Cand>, warnings: MutableList<RegistryWarning>): ListComposedCell {
        // Each candidate becomes a composer point that keeps its stratum, contributor, rank, plane
        // and descriptor. A displayOrigin label overrides the candidate's key label.
        val points = cands.map { c ->
            val lv = c.value as EntryValue.ListContribution
            val keyLabel = lv.displayOrigin?.label ?: c.keyLabel
            ContainerCellComposer.ContainerPoint(c.stratum, c.contributor, c.rank, lv.descriptor, lv.documentName, lv.loc, lv.endLoc, keyLabel, lv.scope, c.plane, lv.displayOrigin)
        }
        // Precedence and authority are passed in so that composition follows the same ordering
        // rules as scalar cells.
        val cell = ContainerCellComposer.resolveList(points, strata, authority)
        cell.cellPoison?.let { warnings.add(containerWarning(scope, prop, it)) }
        // Each remove that matched nothing is reported once, located at the origin that issued it.
        for (noop in cell.fold.noopRemoves) warnings.add(noopRemoveWarning(scope, prop, cell.origins, noop))
        return cell
    }

    /** Resolve a map-shaped property through [ContainerCellComposer], reporting its
     *  cell poison, per-key leaf poisons and no-op removes as warnings. */
    private fun resolveMapCell(scope: ExtensibleScope, prop: String, cands: List<Cand>, warnings: MutableList<RegistryWarning>): MapComposedCell {
        // The points are built the same way as for lists, with map descriptors in place of list
        // ones.
        val points = cands.map { c ->
            val mv = c.value as EntryValue.MapContribution
            val keyLabel = mv.displayOrigin?.label ?: c.keyLabel
            ContainerCellComposer.ContainerPoint(c.stratum, c.contributor, c.rank, mv.descriptor, mv.documentName, mv.loc, mv.endLoc, keyLabel, mv.scope, c.plane, mv.displayOrigin)
        }
        val cell = ContainerCellComposer.resolveMap(points, strata, authority)
        cell.cellPoison?.let { warnings.add(containerWarning(scope, prop, it)) }
        // Per-key leaf poisons carry a path, so their warning names the nested location within the
        // property.
        for (leaf in cell.leafPoisons) warnings.add(containerWarning(scope, prop, leaf.poison, leaf.path))
        for (noop in cell.fold.noopRemoves) warnings.add(noopRemoveWarning(scope, prop, cell.origins, noop))
        return cell
    }
    private fun noopRemoveWarning(scope: ExtensibleScope, prop: String, origins: List<ContainerOrigin>, noop: NoopRemove): RegistryWarning {
        // removerIndex is an index into the cell's origins list and selects the origin that issued
        // the remove.
        val removedAt = origins[noop.removerIndex]
        val value = renderValue(noop.target)
        // A remove whose target isn't a primitive is described without a value.
        val what = value?.let { " $it" } ?: ""
        val message = "'remove'$what in property '$prop' on ${getKindLabel(scope)} '${scope.qname.last}' (${removedAt.documentName}, ${removedAt.stratum}) matches nothing below it (W-COMPOSE-NOOP-REMOVE)"
        return RegistryWarning(removedAt.loc, removedAt.documentName, message, removedAt.endLoc, "W-COMPOSE-NOOP-REMOVE")
    }

    /**
     * A poison of the whole cell uses the empty default path, so the property name is printed
     * without a nested location.
     */
    private fun containerWarning(
        scope: ExtensibleScope,
        prop: String,
        poison: ContainerPoison,
        path: List<PoisonPathStep> = emptyList(),
    ): RegistryWarning {
        val message = "conflicting defaults for property '$prop'${renderPoisonPath(path)} on ${getKindLabel(scope)} '${scope.qname.last}': ${poison.contributors.joinToString(" and ") { it.label }} (${poison.detail})"
        return RegistryWarning(poison.anchorLoc, poison.anchorDocumentName, message, poison.anchorEndLoc, "W-DEFAULT-CONFLICT", relatedLocations(poison.contributors))
    }

    /**
     * A document name plus start and end offsets, used as the place to attach a warning.
     */
    private class Anchor(val documentName: String, val loc: Int, val endLoc: Int)

    /**
     * One competing contribution for a single property at a single scope. A lower rank is more
     * specific, and plane tells written candidates apart from inherited ones.
     */
    private class Cand(val stratum: StratumId, val contributor: ContributorId, val rank: Int, val value: EntryValue, val keyLabel: String, val plane: Plane) {
        /**
         * Only valid for Whole values; callers use it after the dispatch has picked the scalar
         * path.
         */
        val default: ResolvedDefault get() = (value as EntryValue.Whole).default
    }

    private companion object {
        /**
         * The rank offset added per level of distance. Levels stay separate only while rule ranks
         * stay below 100.
         */
        const val PATH_DEMOTION = 100

        /**
         * Returns the list unchanged when there are no inherited candidates; otherwise it keeps
         * only the written ones, which may leave it empty.
         */
        fun writtenOnly(cands: List<Cand>): List<Cand> = if (cands.none { it.plane == Plane.Inherited }) cands else cands.filter { it.plane == Plane.Written }

        /**
         * Falls back to the full list when no written candidate exists, so survivors are never
         * filtered down to nothing.
         */
        fun preferWritten(cands: List<Cand>): List<Cand> = writtenOnly(cands).ifEmpty { cands }

        /**
         * The first written candidate if there is one, otherwise the first candidate; the list
         * must not be empty.
         */
        fun writtenOrFirst(cands: List<Cand>): Cand = cands.firstOrNull { it.plane == Plane.Written } ?: cands.first()

        /**
         * Returns null for values that aren't primitive, and callers then leave the literal out of
         * the label.
         */
        fun renderValue(v: EffectiveValue): String? = (v as? EffectivePrimitive)?.let { renderPrimitiveLiteral(it.value) }
    }
}
