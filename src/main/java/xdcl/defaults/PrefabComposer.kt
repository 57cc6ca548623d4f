package xdcl.defaults

import xdcl.data.ast.NamedBlock
import xdcl.data.ast.headText
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.EffectiveDefaultsEntry
import xdcl.eval.EvalError
import xdcl.eval.ExtensibleScope
import xdcl.eval.PrefabResolution
import xdcl.eval.PrefabResolver
import xdcl.eval.RecordPresenceCell
import xdcl.eval.RegistryWarning
import xdcl.eval.ResolvedExtension
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedTemplate
import xdcl.eval.SchemaRegistry
import xdcl.eval.UnionCell
import xdcl.eval.getKindLabel

/** The prefabs of a set of contributions, with the diagnostics and effective entries of their rules. */
class PrefabComposition(
    val table: PrefabTable,
    val effectiveByRule: Map<NamedBlock, EffectiveDefaultsEntry>,
    val errors: List<EvalError>,
    val warnings: List<RegistryWarning>,
)

/** Composes the prefabs (named rules) that contributions define into one [PrefabTable]. */
object PrefabComposer {
    fun compose(contributions: List<Contribution>, strata: Strata, authority: AuthorityOrder, registry: SchemaRegistry): PrefabComposition {
        val table = PrefabTable(registry, strata, authority)
        val definitions = LinkedHashMap<String, MutableList<PrefabTable.Definition>>()
        for (c in contributions) for (rule in c.prefabs) {
            definitions.getOrPut(rule.name) { mutableListOf() }.add(PrefabTable.Definition(c.stratum, c.contributor, c.documentName, rule))
        }
        val probe = DefaultsEntryResolver(registry)
        for ((name, all) in definitions) {
            // A declaration of the same name wins a rule head over the prefab.
            probe.firstConcreteMatchLabel(name)?.let { label ->
                for (d in all) table.warnings.add(RegistryWarning(d.rule.loc, d.documentName,
                    "prefab '$name' has the name of $label, which a rule head '$name' names instead (W-PREFAB-SHADOWED)",
                    d.rule.endLoc, "W-PREFAB-SHADOWED"))
            }
            val top = all.maxOf { strata.precedence(it.stratum) }
            val atTop = all.filter { strata.precedence(it.stratum) == top }
            val kept = atTop.filterNot { d -> atTop.any { authority.compare(it.contributor, d.contributor) == Authority.ABOVE } }
            table.define(name, kept)
        }
        // Building every prefab once reports the diagnostics of each.
        for (name in definitions.keys) table.resolveRuleHead(name)
        return PrefabComposition(table, table.effectiveByRule, table.errors, table.warnings)
    }
}

/**
 * The prefab table: each prefab is built on first use, its head resolved and its rule run through
 * a [DefaultsEngine] of its own into a layer, which uses of the prefab inherit.
 */
class PrefabTable internal constructor(
    private val registry: SchemaRegistry,
    private val strata: Strata,
    private val authority: AuthorityOrder,
) : PrefabResolver {
    /** One definition of a prefab, with the contribution it came from. */
    internal class Definition(val stratum: StratumId, val contributor: ContributorId, val documentName: String, val rule: NamedRule)

    private val definitions = LinkedHashMap<String, Definition>()
    private val resolved = HashMap<String, PrefabResolution>()
    private val building = HashSet<String>()
    internal val errors = mutableListOf<EvalError>()
    internal val warnings = mutableListOf<RegistryWarning>()
    internal val effectiveByRule = identityMapOf<NamedBlock, EffectiveDefaultsEntry>(16)

    /** Several surviving definitions poison the name. */
    internal fun define(name: String, kept: List<Definition>) {
        definitions[name] = kept.first()
        if (kept.size > 1) {
            resolved[name] = PrefabResolution.Poisoned(
                "conflicting definitions in ${kept.joinToString(" and ") { "'${it.documentName}' (${it.stratum.label})" }}")
        }
    }

    private fun lookup(name: String): PrefabResolution? {
        resolved[name]?.let { return it }
        if (name in building) return PrefabResolution.Poisoned("a cycle through prefab '$name'").also { resolved[name] = it }
        val definition = definitions[name] ?: return null
        building.add(name)
        val built = build(name, definition)
        building.remove(name)
        // A cycle met while building has already poisoned the name, and that stands.
        return resolved.getOrPut(name) { built }
    }

    private fun build(name: String, d: Definition): PrefabResolution {
        val rule = d.rule.rule
        val head = DefaultsEntryResolver(registry, d.stratum.label, this).resolvePrefabHead(d.documentName, rule.head, errors)
        val target = head?.fanOut?.singleOrNull() ?: return PrefabResolution.Poisoned("its head '${headText(rule.head)}' does not resolve")
        val layer = DefaultsEngine(registry, strata, authority, this).run(listOf(Contribution(d.stratum, d.contributor, d.documentName, listOf(rule))))
        val env = layer.environment
        errors.addAll(env.errors)
        warnings.addAll(env.warnings)
        effectiveByRule.putAll(layer.effectiveByRule)
        // Union and record-presence cells name the prefab they come from.
        val stamped = env.nodes().mapValues { (_, node) ->
            node.cells.mapValues { (_, cell) ->
                when (cell) {
                    is UnionCell -> cell.copy(prefab = name)
                    is RecordPresenceCell -> cell.copy(prefab = name)
                    else -> cell
                }
            }
        }
        return PrefabResolution.Found(target, DefaultsEnvironment.ofPaths(stamped, env.errors, env.warnings, env.nodes().mapValues { it.value.activationOrigins }))
    }

    /** Found for a prefab of [kind], WrongKind for another target. */
    private fun ofKind(name: String, kind: (ExtensibleScope) -> Boolean): PrefabResolution? {
        val r = lookup(name)
        return if (r is PrefabResolution.Found && !kind(r.target)) PrefabResolution.WrongKind(getKindLabel(r.target), r.target.qname.last) else r
    }

    private fun namesTargeting(kind: (ExtensibleScope) -> Boolean): List<String> =
        definitions.keys.filter { (resolved[it] as? PrefabResolution.Found)?.target?.let(kind) == true }

    override fun resolveRuleHead(name: String): PrefabResolution? = lookup(name)
    override fun resolveValue(name: String, env: DefaultsEnvironment): PrefabResolution? = ofKind(name) { it is ResolvedRecord }
    override fun resolveActivation(name: String, env: DefaultsEnvironment): PrefabResolution? = ofKind(name) { it is ResolvedExtension }
    override fun topLevelNames(): List<String> = namesTargeting { it is ResolvedTemplate }
    override fun valueNames(): List<String> = namesTargeting { it is ResolvedRecord }
    override fun activationNames(): List<String> = namesTargeting { it is ResolvedExtension }
}
