package xdcl.defaults

import xdcl.data.ast.ConfigFile
import xdcl.data.ast.IdentifierValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.StringValue
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DefaultsInput
import xdcl.eval.DefaultsRuleResolver
import xdcl.eval.EffectiveDefaultsEntry
import xdcl.eval.ResolvedTemplate
import xdcl.eval.SchemaRegistry

object DefaultsComposer {

    /** The standard defaults rule resolver: resolves a single rule on its own. */
    val ruleResolver: DefaultsRuleResolver = DefaultsRuleResolver { registry, rule ->
        DefaultsEntryResolver(registry).resolveRuleList("config", listOf(rule)).entries
            .firstOrNull()?.effective
    }

    /** Build the environment from tagged contributions, with the effective entries per rule. */
    internal fun buildEnvironment(
        contributions: List<Contribution>,
        strata: Strata,
        authority: AuthorityOrder,
        registry: SchemaRegistry,
    ): EnvironmentResult {
        // Prefabs live in the same environment: the engine resolves prefab names through their
        // table; add their diagnostics and merge their effective entries with the engine's, keyed
        // by rule identity.
        val prefabs = PrefabComposer.compose(contributions, strata, authority, registry)
        val result = DefaultsEngine(registry, strata, authority, prefabs.table).run(contributions)
        val environment = result.environment.withExtraDiagnostics(prefabs.errors, prefabs.warnings)
        // Both maps are keyed by block identity, so equal-looking rules from different documents
        // stay separate. Prefab entries are put last and win when the same block appears in both.
        // With no prefab entries, the engine's map is reused without copying.
        val effectiveByRule = if (prefabs.effectiveByRule.isEmpty()) result.effectiveByRule else
            identityMapOf<NamedBlock, EffectiveDefaultsEntry>(result.effectiveByRule.size + prefabs.effectiveByRule.size).apply {
                putAll(result.effectiveByRule); putAll(prefabs.effectiveByRule)
            }
        return EnvironmentResult(environment, effectiveByRule, prefabs.table)
    }

    /**
     * Build the environment and wrap it with a resolver that uses the already computed
     * effective entries where available.
     */
    fun resolve(
        contributions: List<Contribution>,
        strata: Strata,
        authority: AuthorityOrder,
        registry: SchemaRegistry,
    ): DefaultsResolution {
        // With nothing to compose, the engine and prefab passes are skipped. Every rule then goes
        // to the standard resolver, and no prefab table is attached.
        if (contributions.isEmpty()) {
            return DefaultsResolution(DefaultsEnvironment.EMPTY, ruleResolver, strata = strata, authority = authority)
        }
        val result = buildEnvironment(contributions, strata, authority, registry)
        val cached = result.effectiveByRule
        // Rules without a computed effective entry are resolved fresh by the standard resolver.
        val resolver = DefaultsRuleResolver { reg, rule ->
            cached[rule] ?: ruleResolver.resolve(reg, rule)
        }
        return DefaultsResolution(result.environment, resolver, result.prefabs, strata, authority)
    }

    /** Convenience form: all inputs belong to a single stratum and contributor named [stratum]. */
    fun resolve(
        registry: SchemaRegistry,
        inputs: List<DefaultsInput>,
        stratum: String,
        prefabInputs: List<PrefabInput> = emptyList(),
    ): DefaultsResolution =
        resolve(contributionsOf(inputs, StratumId(stratum), ContributorId(stratum), prefabInputs),
            Strata.single(StratumId(stratum)), AuthorityOrder.NONE, registry)

    /**
     * Extract one document's defaults rules + prefabs as tagged [Contribution]s.
     */
    fun contributionsFor(
        documentName: String, file: ConfigFile, registry: SchemaRegistry,
        stratum: StratumId, contributor: ContributorId, host: ResolvedTemplate? = null,
    ): List<Contribution> = contributionsOf(extract(documentName, file, registry, host), stratum, contributor, extractPrefabs(documentName, file, registry, host))

    /** Lift extracted per-document rule lists into tagged [Contribution]s. */
    private fun contributionsOf(inputs: List<DefaultsInput>, stratum: StratumId, contributor: ContributorId, prefabInputs: List<PrefabInput> = emptyList()): List<Contribution> = buildList(inputs.size + prefabInputs.size) {
        // All rule contributions come before all prefab contributions, each group in input order.
        inputs.forEach { add(Contribution(stratum, contributor, it.documentName, it.rules)) }
        // Prefab contributions carry an empty rule list, so one document can yield separate rule
        // and prefab contributions.
        prefabInputs.forEach { add(Contribution(stratum, contributor, it.documentName, emptyList(), it.entries)) }
    }

    /**
     * For each file-level body that has a default-rule property holding a list, collect the
     * rule blocks of that list (in declaration order). Bodies without rules are skipped.
     *
     * [host], if supplied, is passed on to the registry when looking up the property.
     */
    fun extract(documentName: String, file: ConfigFile, registry: SchemaRegistry, host: ResolvedTemplate? = null): List<DefaultsInput> = buildList {
        for (body in file.bodies) {
            // Bodies the registry reports no default-rule property for are skipped.
            val prop = registry.defaultRuleProperty(body, host) ?: continue
            val list = prop.value as? ListValue ?: continue
            // List elements that are not named blocks are dropped without a diagnostic.
            val rules = list.elements.filterIsInstance<NamedBlock>()
            if (rules.isNotEmpty()) add(DefaultsInput(documentName, rules))
        }
    }

    /** Collect per-document prefab overlays (file-level prefab-rule maps of named blocks), in declaration order. */
    fun extractPrefabs(documentName: String, file: ConfigFile, registry: SchemaRegistry, host: ResolvedTemplate? = null): List<PrefabInput> = buildList {
        for (body in file.bodies) {
            val prop = registry.prefabRuleProperty(body, host) ?: continue
            val map = prop.value as? MapValue ?: continue
            // An entry is dropped if its value is not a named block or its key is neither an
            // identifier nor a string. A string key uses its unquoted value as the name.
            val entries = map.entries.mapNotNull { e ->
                val rule = e.value as? NamedBlock ?: return@mapNotNull null
                val doc = e.docComment?.text
                when (val k = e.key) {
                    is IdentifierValue -> NamedRule(k.name, k.loc, k.endLoc, rule, doc)
                    is StringValue -> NamedRule(k.value, k.loc, k.endLoc, rule, doc)
                    else -> null
                }
            }
            // A map with no usable entries adds nothing for that body.
            if (entries.isNotEmpty()) add(PrefabInput(documentName, entries))
        }
    }
}
