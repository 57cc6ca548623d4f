package xdcl.defaults

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.QualifiedName
import xdcl.data.ast.headText
import xdcl.eval.ActivationPath
import xdcl.eval.BodyEvaluator
import xdcl.eval.ContainerContribution
import xdcl.eval.ContainerOrigin
import xdcl.eval.DefaultsCell
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DiagnosticData
import xdcl.eval.DidYouMean
import xdcl.eval.EffectiveContainerContribution
import xdcl.eval.EffectiveDefaultsEntry
import xdcl.eval.EffectiveProperty
import xdcl.eval.EffectiveRecord
import xdcl.eval.EffectiveValue
import xdcl.eval.EvalError
import xdcl.eval.Evaluator
import xdcl.eval.ExtensibleScope
import xdcl.eval.ListComposedCell
import xdcl.eval.ListDescriptor
import xdcl.eval.MapComposedCell
import xdcl.eval.MapDescriptor
import xdcl.eval.PoisonedCell
import xdcl.eval.PrefabResolution
import xdcl.eval.PrefabResolver
import xdcl.eval.noPrefabs
import xdcl.eval.Provenance
import xdcl.eval.QName
import xdcl.eval.RecordPresenceCell
import xdcl.eval.ResolvedDefault
import xdcl.eval.ResolvedExtension
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedProperty
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedTemplate
import xdcl.eval.ResolvedTrait
import xdcl.eval.ResolvedType
import xdcl.eval.ResolvedUnion
import xdcl.eval.SchemaRegistry
import xdcl.eval.ScopeKey
import xdcl.eval.Step
import xdcl.eval.TraitMembers
import xdcl.eval.UnionCell
import xdcl.eval.renderScopeLabel
import xdcl.eval.isQuotationOnly
import xdcl.eval.containsDefaultRule
import xdcl.eval.renderTypeName
import xdcl.eval.recordBranchNamed
import xdcl.eval.declaredProperties

/**
 * Resolves and evaluates parsed defaults rules against a [SchemaRegistry], with prefab names
 * looked up through a [PrefabResolver]. Each resolved rule fans out to the scope(s) its head
 * names and records the contributions its body makes at each of them.
 */
class DefaultsEntryResolver(
    private val registry: SchemaRegistry,
    private val stratum: String = "",
    private val prefabResolver: PrefabResolver = noPrefabs,
) {

    companion object {
        const val RANK_TEMPLATE = 0
        const val RANK_EXTENSION = 1
        const val RANK_RECORD = 1
        const val RANK_TRAIT_INTERSECTION = 2
        const val RANK_TRAIT = 3
        const val RANK_PREFAB_ACTIVATION = -1
    }

    /** Outcome of resolving a whole defaults rule list: the resolved rules and the diagnostics
     *  raised resolving and evaluating them. */
    class ResolvedRuleList(
        val entries: List<ResolvedRule>,
        val errors: List<EvalError>,
    )

    /** One resolved rule: its source, its keyed and labelled effective view, its fan-out and
     *  rank, and the contributions, extension activations and inherited poisons gathered while
     *  walking its body. */
    class ResolvedRule(
        val sourceRule: NamedBlock,
        val effective: EffectiveDefaultsEntry,
        val fanOut: List<ExtensibleScope>,
        val rank: Int,
        val keyLabel: String,
        val contributions: List<LeafContribution>,
        val extActivations: List<ExtActivation>,
        val inheritedPoisons: List<InheritedPoison>,
    )

    /** One leaf's contribution under [name] at every [targets] cell. [plane] is [Plane.Written]
     *  for an authored contribution and [Plane.Inherited] for one lifted from a prefab layer. */
    class LeafContribution(
        val targets: List<CellTarget>,
        val name: String,
        val value: EntryValue,
        val plane: Plane = Plane.Written,
    )

    /** A leaf's contribution, by kind. */
    sealed interface EntryValue {
        /** A scalar write: the resolved default (stratum-stamped). */
        data class Whole(val default: ResolvedDefault) : EntryValue

        /** A list fragment contribution. [scope] is the rule key. */
        data class ListContribution(
            val descriptor: ListDescriptor,
            val documentName: String, val loc: Int, val endLoc: Int, val scope: ScopeKey,
            /** When non-null (a descriptor inherited from a prefab layer), the origin shown in
             *  place of this contribution's own. */
            val displayOrigin: ContainerOrigin? = null,
        ) : EntryValue
        /** A map fragment contribution. [scope] is the rule key. */
        data class MapContribution(
            val descriptor: MapDescriptor,
            val documentName: String, val loc: Int, val endLoc: Int, val scope: ScopeKey,
            /** See [ListContribution.displayOrigin]. */
            val displayOrigin: ContainerOrigin? = null,
        ) : EntryValue
        /** A record property's presence contribution. [displayStratum]/[prefab] stamp an
         *  inherited presence; null for an authored rule. */
        data class RecordPresence(
            val documentName: String, val loc: Int, val endLoc: Int, val scope: ScopeKey,
            override val displayStratum: String? = null,
            override val prefab: String? = null,
        ) : EntryValue, Restamped

        /** A union property's selected branch plus the optional scalar-branch value. */
        data class UnionBranch(
            val branch: ResolvedType,
            val scalarValue: EffectiveValue?,
            val documentName: String, val loc: Int, val endLoc: Int, val scope: ScopeKey,
            /** Stamps an inherited branch; null for an authored rule. */
            override val displayStratum: String? = null,
            override val prefab: String? = null,
        ) : EntryValue, Restamped

        /** An [EntryValue] that may carry a stratum/prefab stamp when inherited. */
        sealed interface Restamped { val displayStratum: String?; val prefab: String? }
    }

    /** An extension activation recorded against a path, with the owning document and stratum. */
    class ExtActivation(val path: ActivationPath, val documentName: String, val loc: Int, val endLoc: Int, val stratum: String)

    /** A poisoned (or poison-carrying composed) cell inherited from a prefab layer, to restore at
     *  every [targets] path. */
    class InheritedPoison(
        val targets: List<CellTarget>,
        val name: String,
        val cell: DefaultsCell,
    )

    /** What a rule head resolved to: the fan-out scopes, the properties a body may assign, the
     *  rule key and rank, a label for diagnostics, and an optional inherited prefab layer. */
    class HeadResolution(
        val fanOut: List<ExtensibleScope>,
        val validProps: List<ResolvedProperty>,
        val key: ScopeKey,
        val rank: Int,
        val declaringLabel: String,
        val inheritedLayer: DefaultsEnvironment? = null,
    )

    /** Resolve and evaluate [rules]: per-rule head resolution plus body evaluation. */
    fun resolveRuleList(doc: String, rules: List<NamedBlock>): ResolvedRuleList {
        val errors = mutableListOf<EvalError>()
        val out = mutableListOf<ResolvedRule>()
        // One body evaluator is shared across all rules of this document.
        val be = Evaluator.bodyEvaluator(registry, prefabResolver)
        for (r in rules) resolveOne(doc, r, be, errors)?.let(out::add)
        // Fold the evaluator's diagnostics into this document.
        for (e in be.takeErrors()) errors.add(e.copy(doc = doc))
        return ResolvedRuleList(out, errors)
    }

    /** One rule: a keyed + labelled [ResolvedRule] (null when its head does not resolve). */
    private fun resolveOne(
        doc: String, rule: NamedBlock, be: BodyEvaluator, errors: MutableList<EvalError>,
    ): ResolvedRule? {
        // An unresolved head drops the rule without walking its body, so the body raises no
        // diagnostics.
        val hr = resolveHead(doc, rule.head, errors) ?: return null
        return buildEntry(doc, rule, hr, be, errors)
    }

    /** A single-name head resolves by name; several names form a trait intersection. */
    private fun resolveHead(
        doc: String, head: List<QualifiedName>, errors: MutableList<EvalError>,
    ): HeadResolution? =
        if (head.size == 1) resolveSimpleHead(doc, head[0], errors)
        else resolveCompoundHead(doc, head, errors)

    /** Every declaration a bare [name] may hit: template and extension rootnames and simple
     *  names, rule-head traits, and records. */
    private fun matchesFor(name: String): Set<Match> {
        // A linked set, so a declaration found by both its rootname and its simple name counts
        // once, and iteration keeps this insertion order: template rootname, template simple name,
        // extension rootname, extension simple name, trait, record.
        val matches = mutableSetOf<Match>()
        for (t in registry.templatesWithRootName(name)) matches.add(Match.Tmpl(t))
        for (t in registry.templatesWithSimpleName(name)) matches.add(Match.Tmpl(t))
        for (e in registry.findExtensionsByRootName(name)) matches.add(Match.Ext(e))
        for (e in registry.extensionsWithSimpleName(name)) matches.add(Match.Ext(e))
        for (t in registry.ruleHeadTraitsWithSimpleName(name)) matches.add(Match.Trt(t))
        for (r in registry.recordsWithSimpleName(name)) matches.add(Match.Rec(r))
        return matches
    }

    /** Single-name rule head: exactly one match resolves, none falls back to the prefab table,
     *  several are ambiguous. */
    private fun resolveSimpleHead(
        doc: String, head: QualifiedName, errors: MutableList<EvalError>,
    ): HeadResolution? {
        // A qualified head never falls back to the prefab table and is never reported as
        // ambiguous.
        if (head.isQualified) return resolveAbsoluteHead(doc, head, errors)
        val name = head.text
        val matches = matchesFor(name)
        when (matches.size) {
            0 -> {
                // A quotation-only trait may not head a rule on its own.
                if (registry.traitsWithSimpleName(name).any { it.isQuotationOnly }) {
                    errors.add(quotationOnlyHead(doc, head)); return null
                }
                return headFromTable(doc, head, registry.knownRuleHeadNames(), errors)
            }
            1 -> { /* resolves */ }
            else -> {
                // Every matched name serves as both the message list and the suggestion pool.
                val names = matches.map { matchQName(it) }
                errors.add(ambiguous(doc, head, names, names)); return null
            }
        }
        return headResolutionFor(matches.single())
    }

    private fun quotationOnlyHead(doc: String, head: QualifiedName): EvalError =
        EvalError(head.loc, doc,
            "trait '${head.text}' cannot head a defaults rule on its own: every property it declares " +
                "is '[default]'- or '[String: default]'-typed, which a rule body may not assign " +
                "(no defaults-about-defaults); use a compound head ('${head.text} & <trait>') to " +
                "target the scopes carrying it",
            head.endLoc)

    /** A simple name no declared scope answered: a prefab resolves it, a poisoned prefab is
     *  reported as such, anything else is an unknown head against [known]. */
    private fun headFromTable(
        doc: String, head: QualifiedName, known: List<String>, errors: MutableList<EvalError>,
    ): HeadResolution? {
        when (val res = prefabResolver.resolveRuleHead(head.text)) {
            is PrefabResolution.Found -> return scopeHeadResolution(res.target, res.environment)
            is PrefabResolution.Poisoned -> {
                errors.add(EvalError(head.loc, doc, "references poisoned prefab '${head.text}' (via ${res.detail})", head.endLoc))
                return null
            }
            else -> {}
        }
        // Suggestions also cover the prefab table's names.
        errors.add(unknown(doc, head, widenWithTableNames(known))); return null
    }

    /** [known] plus the prefab table's top-level, value and activation names. */
    private fun widenWithTableNames(known: List<String>): List<String> {
        val top = prefabResolver.topLevelNames()
        val values = prefabResolver.valueNames()
        val acts = prefabResolver.activationNames()
        // With an empty prefab table the list is returned unchanged; otherwise duplicates are
        // dropped, keeping the first occurrence.
        return if (top.isEmpty() && values.isEmpty() && acts.isEmpty()) known
        else (known + top + values + acts).distinct()
    }

    /** Resolve a dot-qualified rule head by its fully-qualified name only. */
    private fun resolveAbsoluteHead(
        doc: String, head: QualifiedName, errors: MutableList<EvalError>,
    ): HeadResolution? {
        val qname = qnameOf(head)
        // absoluteMatch stops at its first hit, so a qualified name shared by several kinds
        // resolves to the earliest in its order instead of being ambiguous.
        val match = absoluteMatch(qname) ?: run {
            // Did-you-mean against every concrete declaration and every trait that is not
            // quotation-only.
            val candidates = concreteQNames() +
                registry.allTraits().filterNot { it.isQuotationOnly }.map { it.qname }
            errors.add(unknownAbsolute(doc, head, qname, candidates)); return null
        }
        // A qualified name that resolves to a quotation-only trait needs no suggestions.
        if (match is Match.Trt && match.t.isQuotationOnly) {
            errors.add(quotationOnlyHead(doc, head)); return null
        }
        return headResolutionFor(match)
    }

    /** The declaration named by a fully-qualified [qname]: template, extension, record, then trait. */
    private fun absoluteMatch(qname: QName): Match? {
        registry.resolveTemplateByQName(qname)?.let { return Match.Tmpl(it) }
        registry.resolveExtensionByQName(qname)?.let { return Match.Ext(it) }
        registry.resolveRecord(qname)?.let { return Match.Rec(it) }
        registry.resolveTrait(qname)?.let { return Match.Trt(it) }
        return null
    }

    private fun qnameOf(name: QualifiedName): QName = QName(name.parts.map { it.name })

    /** The simple names of those [candidates] that live in the same package as [written]. */
    private fun namesInPackageOf(written: QName, candidates: List<QName>): List<String> {
        val pkg = written.parts.dropLast(1)
        // The package is every part but the last; e.g. written a.b.Colr against candidates
        // a.b.Color and a.x.Color yields only Color. A one-part name has an empty package and
        // matches only one-part candidates.
        return candidates.mapNotNull { q -> if (q.parts.dropLast(1) == pkg) q.last else null }
    }

    /** An unresolved qualified head: when templates or extensions in the written package carry
     *  the written last name as their rootname, their declared names are suggested; otherwise
     *  the suggestions come from the same-package names in [pool]. */
    private fun unknownAbsolute(
        doc: String, head: QualifiedName, qname: QName, pool: List<QName>,
    ): EvalError {
        val pkg = qname.parts.dropLast(1)
        // Rootname matches in the written package mean the user wrote a rootname where a declared
        // name is required, so the declared names are listed instead of fuzzy suggestions.
        val spelled = (registry.templatesWithRootName(qname.last) + registry.findExtensionsByRootName(qname.last))
            .map { it.qname }.filter { it.parts.dropLast(1) == pkg }
        // unknown() re-qualifies each suggestion with the written package, e.g. Color becomes
        // a.b.Color.
        if (spelled.isEmpty()) return unknown(doc, head, namesInPackageOf(qname, pool))
        return unknownTarget(doc, head, spelled.map { it.toString() }.sorted(),
            reason = "; a qualified rule head names a declaration by its declared name")
    }

    /** Every concrete declaration's qualified name. */
    private fun concreteQNames(): List<QName> =
        registry.allTemplates().map { it.qname } +
            registry.allExtensions().map { it.qname } +
            registry.allRecords().map { it.qname }

    private fun matchQName(m: Match): String = when (m) {
        is Match.Tmpl -> m.t.qname.toString(); is Match.Ext -> m.e.qname.toString()
        is Match.Trt -> m.t.qname.toString(); is Match.Rec -> m.r.qname.toString()
    }

    private fun headResolutionFor(match: Match): HeadResolution = when (match) {
        is Match.Tmpl -> scopeHeadResolution(match.t)
        is Match.Ext -> scopeHeadResolution(match.e)
        is Match.Rec -> scopeHeadResolution(match.r)
        is Match.Trt -> {
            // A trait head fans out to every scope carrying the trait; if none does, the rule
            // still resolves with an empty fan-out.
            val scopes = registry.scopesWithTrait(match.t)
            HeadResolution(scopes, match.t.properties,
                ScopeKey.Trait(TraitMembers.of(match.t.qname)), RANK_TRAIT, "trait '${match.t.qname.last}'")
        }
    }

    /** The [HeadResolution] for a single template, extension or record scope. [inheritedLayer],
     *  when non-null, is the prefab layer the head resolved through; [buildEntry] inherits it. */
    private fun scopeHeadResolution(scope: ExtensibleScope, inheritedLayer: DefaultsEnvironment? = null): HeadResolution =
        when (scope) {
            is ResolvedTemplate -> HeadResolution(listOf(scope), scope.rootProperties,
                ScopeKey.Template(scope.rootName), RANK_TEMPLATE, "template '${scope.rootName}'", inheritedLayer)
            is ResolvedExtension -> HeadResolution(listOf(scope), scope.rootProperties,
                ScopeKey.Extension(scope.rootName), RANK_EXTENSION, "extension '${scope.rootName}'", inheritedLayer)
            is ResolvedRecord -> HeadResolution(listOf(scope), scope.declaredProperties, ScopeKey.Record(scope.qname),
                RANK_RECORD, "record '${scope.qname.last}'", inheritedLayer)
        }

    private fun resolveCompoundHead(
        doc: String, head: List<QualifiedName>, errors: MutableList<EvalError>,
    ): HeadResolution? {
        val traits = mutableListOf<ResolvedTrait>()
        for ((i, qn) in head.withIndex()) {
            // Each component must resolve to exactly one trait; a dot-qualified component
            // resolves absolutely.
            val absolute = qnameOf(qn).takeIf { qn.isQualified }
            // A qualified component yields at most one candidate of each kind; an unqualified one
            // may yield several.
            val traitCands = absolute?.let { listOfNotNull(registry.resolveTrait(it)) }
                ?: registry.traitsWithSimpleName(qn.text)
            // Records are counted so a record name is reported as such rather than as unknown or
            // silently skipped.
            val recordCands = absolute?.let { listOfNotNull(registry.resolveRecord(it)) }
                ?: registry.recordsWithSimpleName(qn.text)
            // A total of one with no trait candidate means the single match is a record.
            when (traitCands.size + recordCands.size) {
                0 -> {
                    // Did-you-mean offers the traits this rule does not already name.
                    val named = namedBesides(head, i, traits)
                    if (absolute != null) {
                        // Offer the same-package traits not already named.
                        val cands = registry.allTraits()
                            .filter { c -> named.none { it === c } }.map { it.qname }
                        errors.add(unknown(doc, qn, namesInPackageOf(absolute, cands))); return null
                    }
                    val cands = registry.knownTraitNames()
                        .filter { c -> named.none { it === soleTraitNamed(c) } }
                    errors.add(unknown(doc, qn, cands)); return null
                }
                1 -> {
                    val chosen = traitCands.singleOrNull() ?: run {
                        errors.add(EvalError(qn.loc, doc,
                            "record '${qn.text}' cannot be combined in a trait intersection",
                            qn.endLoc))
                        return null
                    }
                    // `&` is idempotent, so a repeated component is rejected.
                    if (traits.any { it === chosen }) {
                        errors.add(EvalError(qn.loc, doc,
                            "repeated component '${qn.text}' in a trait intersection; '&' is " +
                                "idempotent, so each trait may appear once", qn.endLoc))
                        return null
                    }
                    traits.add(chosen)
                }
                else -> { // ambiguous: more than one declaration bears this name
                    val named = namedBesides(head, i, traits)
                    val all = traitCands.map { it.qname.toString() } + recordCands.map { it.qname.toString() }
                    // The message lists every match including records, but only traits not already
                    // named are offered as replacements.
                    val cands = traitCands.filter { c -> named.none { it === c } }.map { it.qname.toString() }
                    errors.add(ambiguous(doc, qn, all, cands)); return null
                }
            }
        }
        // The fan-out is the set of scopes carrying every trait of the intersection.
        val fanOut = traits.map { registry.scopesWithTrait(it).toSet() }.reduce { a, b -> a intersect b }
        val key = ScopeKey.Trait(TraitMembers.of(traits.map { it.qname }))
        // A property declared by several traits appears once per trait here; walkBody's
        // associateBy keeps the last one.
        return HeadResolution(fanOut.toList(), traits.flatMap { it.properties }, key,
            RANK_TRAIT_INTERSECTION, renderScopeLabel(key))
    }

    /** Traits this rule's head already names: the ones resolved so far plus the later
     *  components that resolve to a single trait. */
    private fun namedBesides(
        head: List<QualifiedName>, i: Int, traits: List<ResolvedTrait>,
    ): List<ResolvedTrait> {
        val trailing = head.subList(i + 1, head.size).mapNotNull { qn -> soleTrait(qn) }
        return traits + trailing
    }

    /** The lone trait a single name token resolves to, or null (record / unknown / ambiguous). */
    private fun soleTrait(qn: QualifiedName): ResolvedTrait? =
        if (qn.isQualified) registry.resolveTrait(qnameOf(qn))
        else soleTraitNamed(qn.text)

    /** The lone trait an unqualified [name] resolves to, or null (record / unknown / ambiguous). */
    private fun soleTraitNamed(name: String): ResolvedTrait? {
        val traits = registry.traitsWithSimpleName(name)
        // A name that is also a record's simple name never counts as a sole trait.
        return traits.singleOrNull()?.takeIf { registry.recordsWithSimpleName(name).isEmpty() }
    }

    /**
     * Resolve a prefab head. A prefab head must be a single name of a template, extension or
     * record; a trait or a trait intersection is rejected. A name no declaration answers falls
     * back to the prefab table.
     */
    fun resolvePrefabHead(doc: String, head: List<QualifiedName>, errors: MutableList<EvalError>): HeadResolution? {
        if (head.size > 1) {
            errors.add(EvalError(head.first().loc, doc,
                "a prefab head must be a single template, extension, or record name; " +
                    "'${headText(head)}' is a trait intersection",
                head.last().endLoc))
            return null
        }
        val qn = head[0]
        if (qn.isQualified) return resolveAbsolutePrefabHead(doc, qn, errors)
        val name = qn.text
        val matches = matchesFor(name)
        val concrete = matches.filterNot { it is Match.Trt }
        when {
            // Here the name matches no template, extension, record or rule-head trait but does
            // match some trait, so it is rejected before the prefab table is consulted.
            matches.isEmpty() && registry.traitsWithSimpleName(name).isNotEmpty() -> {
                errors.add(traitPrefabHeadError(doc, qn)); return null
            }
            // No declared name: the prefab table may answer, else an unknown head.
            matches.isEmpty() -> return headFromTable(doc, qn, registry.knownConcreteRuleHeadNames(), errors)
            // Only rule-head traits matched.
            concrete.isEmpty() -> { errors.add(traitPrefabHeadError(doc, qn)); return null }
            // Exactly one match, and the previous case guarantees it is concrete.
            matches.size == 1 -> { /* a single concrete declaration */ }
            else -> {
                // Several matches are ambiguous even when only one of them is concrete; only the
                // concrete names are offered.
                val all = matches.map { matchQName(it) }
                val cands = concrete.map { matchQName(it) }
                errors.add(ambiguous(doc, qn, all, cands)); return null
            }
        }
        return headResolutionFor(concrete.single())
    }

    /** A dot-qualified prefab head resolves absolutely, to a concrete declaration only. */
    private fun resolveAbsolutePrefabHead(
        doc: String, head: QualifiedName, errors: MutableList<EvalError>,
    ): HeadResolution? {
        val qname = qnameOf(head)
        val match = absoluteMatch(qname) ?: run {
            errors.add(unknownAbsolute(doc, head, qname, concreteQNames())); return null
        }
        if (match is Match.Trt) { errors.add(traitPrefabHeadError(doc, head)); return null }
        return headResolutionFor(match)
    }

    private fun traitPrefabHeadError(doc: String, head: QualifiedName): EvalError =
        EvalError(head.loc, doc,
            "a prefab head must name a template, extension, or record; " +
                "'${head.text}' is a trait", head.endLoc)

    /** A label for the first non-trait declaration [name] matches — template or extension
     *  rootname, or record — or null when there is none. */
    fun firstConcreteMatchLabel(name: String): String? {
        // Because of the insertion order in matchesFor, a template rootname match wins over an
        // extension, and an extension over a record.
        val m = matchesFor(name).firstOrNull { it !is Match.Trt } ?: return null
        return when (m) {
            is Match.Tmpl -> "template rootname '${m.t.rootName}'"
            is Match.Ext  -> "extension rootname '${m.e.rootName}'"
            is Match.Rec  -> "record '${m.r.qname.last}'"
            is Match.Trt  -> error("unreachable: filtered above")
        }
    }

    /** Kinds of declaration a head name can match. */
    private sealed interface Match {
        data class Tmpl(val t: ResolvedTemplate) : Match
        data class Ext(val e: ResolvedExtension) : Match
        data class Trt(val t: ResolvedTrait) : Match
        data class Rec(val r: ResolvedRecord) : Match
    }

    /** The silent twin of [ctx], created lazily: it shares [ctx]'s contributions, activations and
     *  inherited poisons, but has its own body evaluator and its own error list, which nothing
     *  reads. The twin is its own silent twin. */
    private fun silentTwin(ctx: WalkContext): WalkContext {
        ctx.silent?.let { return it }
        // The fresh error list and fresh body evaluator keep this walk's diagnostics out of both
        // ctx.errors and the shared evaluator's takeErrors(); the contribution, activation and
        // poison lists are shared, so the walk still records into the rule.
        val twin = WalkContext(
            ctx.doc, ctx.ruleKey,
            Evaluator.bodyEvaluator(registry, prefabResolver),
            mutableListOf(), ctx.contributions, ctx.activations, ctx.inheritedPoisons,
        )
        // The twin points at itself, so a nested silent walk asking for its own twin gets the same
        // context back instead of building another one.
        twin.silent = twin
        // Cached on the parent, so every prefab reference walked under this rule shares one twin
        // and one body evaluator.
        ctx.silent = twin
        return twin
    }

    private fun buildEntry(doc: String, rule: NamedBlock, hr: HeadResolution, be: BodyEvaluator, errors: MutableList<EvalError>): ResolvedRule {
        val contributions = mutableListOf<LeafContribution>()
        val activations = mutableListOf<ExtActivation>()
        val inheritedPoisons = mutableListOf<InheritedPoison>()
        val ctx = WalkContext(doc, hr.key, be, errors, contributions, activations, inheritedPoisons)
        // Each fan-out scope becomes a one-scope path; all top-level contributions target every
        // one of them.
        val topTargets = hr.fanOut.map { CellTarget(ActivationPath.of(it)) }
        val effProps = walkBody(ctx, rule.properties, hr.validProps, topTargets, hr.declaringLabel, topLevel = true)
        // A head resolved through a prefab inherits that prefab's layer at the same paths.
        hr.inheritedLayer?.let { inheritLayer(ctx, it) { p -> listOf(p) } }
        // Null when the fan-out is empty.
        val scope = hr.fanOut.firstOrNull()
        return ResolvedRule(rule, EffectiveDefaultsEntry(hr.key, scope, rule.head, effProps, rule.loc, rule.endLoc, rule.docComment?.text), hr.fanOut, hr.rank, renderScopeLabel(hr.key), contributions, activations, inheritedPoisons)
    }

    /** State shared across one rule's body walk: the rule's [doc] + [ruleKey], its [bodyEval],
     *  the [errors], [contributions], [activations] and [inheritedPoisons] sinks the walk appends
     *  to, and its [silent] twin (see [silentTwin]). */
    private class WalkContext(
        val doc: String, val ruleKey: ScopeKey,
        val bodyEval: BodyEvaluator,
        val errors: MutableList<EvalError>,
        val contributions: MutableList<LeafContribution>,
        val activations: MutableList<ExtActivation>,
        val inheritedPoisons: MutableList<InheritedPoison>,
    ) {
        /** The silent twin (see [silentTwin]); null until first needed. */
        var silent: WalkContext? = null
    }

    /** Where a contribution lands: an activation [path] whose innermost scope is [scope]. */
    data class CellTarget(val path: ActivationPath) {
        val scope: ExtensibleScope get() = path.innermost
    }

    /** Walk a property-assignment body against [validProps], recording contributions at
     *  [targets]. [declaringLabel] names the scope in unknown-property diagnostics; [topLevel]
     *  marks the rule body itself as opposed to a nested block. */
    private fun walkBody(
        ctx: WalkContext,
        assignments: List<PropertyAssignment>,
        validProps: List<ResolvedProperty>,
        targets: List<CellTarget>,
        declaringLabel: String,
        topLevel: Boolean,
    ): List<EffectiveProperty> {
        // Assignments are dispatched one by one in source order.
        val byName = validProps.associateBy { it.name }
        val effProps = mutableListOf<EffectiveProperty>()
        for (pa in assignments) {
            // An unknown name runs handleUnknown for its side effects, and the loop continues
            // without dispatching or adding a display property for it.
            val rp = byName[pa.name.name]
            if (rp == null) { handleUnknown(ctx, pa, targets, validProps, declaringLabel, topLevel, effProps); continue }
            // A defaults rule may not assign a property whose type itself holds defaults.
            if (containsDefaultRule(rp.type)) {
                ctx.errors.add(EvalError(pa.name.loc, ctx.doc, "a defaults rule may not assign '${renderTypeName(rp.type)}'-typed property '${rp.name}' (no defaults-about-defaults)", pa.name.endLoc))
                continue
            }
            dispatchKnownProperty(ctx, pa, rp, targets, effProps)
        }
        return effProps
    }

    private fun dispatchKnownProperty(
        ctx: WalkContext, pa: PropertyAssignment, rp: ResolvedProperty,
        targets: List<CellTarget>, effProps: MutableList<EffectiveProperty>,
    ) {
        when (val t = rp.type) {
            is ResolvedList -> {
                // A list property contributes a list descriptor.
                val listDescriptor = ctx.bodyEval.extractListDescriptor(pa.value, t) ?: return
                // Displayed as a container contribution spanning the assigned value.
                val descDisplay = EffectiveContainerContribution(ContainerContribution.OfList(listDescriptor, t), pa.value.loc, pa.value.endLoc)
                effProps.add(displayProperty(rp, descDisplay, pa))
                ctx.contributions.add(LeafContribution(targets, rp.name,
                    EntryValue.ListContribution(listDescriptor, ctx.doc, pa.loc, pa.endLoc, ctx.ruleKey)))
            }
            is ResolvedMap -> {
                // A map property contributes a map descriptor.
                val mapDescriptor = ctx.bodyEval.extractMapDescriptor(pa.value, t) ?: return
                val descDisplay = EffectiveContainerContribution(ContainerContribution.OfMap(mapDescriptor, t), pa.value.loc, pa.value.endLoc)
                effProps.add(displayProperty(rp, descDisplay, pa))
                ctx.contributions.add(LeafContribution(targets, rp.name,
                    EntryValue.MapContribution(mapDescriptor, ctx.doc, pa.loc, pa.endLoc, ctx.ruleKey)))
            }
            is ResolvedRecord -> handleRecordProperty(ctx, pa, rp, t, targets, effProps)
            is ResolvedUnion -> handleUnionProperty(ctx, pa, rp, t, targets, effProps)
            else -> {
                // A scalar property: one whole contribution; a value that fails to evaluate is
                // skipped.
                val result = ctx.bodyEval.evaluateStandalone(pa.value, t) ?: return
                effProps.add(displayProperty(rp, result, pa))
                ctx.contributions.add(LeafContribution(targets, rp.name,
                    EntryValue.Whole(ResolvedDefault(result, ctx.ruleKey, ctx.doc, pa.loc, pa.endLoc, stratum))))
            }
        }
    }

    /** A union-typed property. A named block either names a record branch or references a prefab
     *  value of one of the branches; an anonymous block selects the unique best-matching record
     *  branch by its keys; any other value is evaluated as a scalar branch. */
    private fun handleUnionProperty(
        ctx: WalkContext, pa: PropertyAssignment, rp: ResolvedProperty, type: ResolvedUnion,
        targets: List<CellTarget>, effProps: MutableList<EffectiveProperty>,
    ) {
        when (val ast = pa.value) {
            is NamedBlock -> {
                val single = ast.soleName
                val branch = single?.let { recordBranchNamed(type, it) }
                // A non-null branch implies a non-null single, and the compiler smart-casts it.
                if (branch != null) {
                    contributeUnionBranch(ctx, pa, rp, targets, effProps, branch, ast.properties, single.last.loc, single.last.endLoc, ast.loc, ast.endLoc)
                    return
                }
                // Otherwise the name may reference a prefab value whose record is one of the
                // union's branches; anything else is only evaluated for its diagnostics.
                val ref = valueReference(ast) { s -> type.branches.any { it === s } }
                if (ref == null) {
                    // The result is discarded; the call is kept for the diagnostics it raises.
                    ctx.bodyEval.evaluateStandalone(ast, type)
                    return
                }
                val result = ctx.bodyEval.evaluateStandalone(ast, type) ?: return
                effProps.add(displayProperty(rp, result, pa))
                // The branch named through a prefab value carries no scalar value and is recorded
                // on the Inherited plane.
                ctx.contributions.add(LeafContribution(targets, rp.name,
                    EntryValue.UnionBranch(ref.scope, null, ctx.doc, pa.loc, pa.endLoc, ctx.ruleKey),
                    plane = Plane.Inherited))
                contributePrefabReference(ctx, ref, ast, rp.name, targets)
            }
            is AnonymousBlock -> {
                // An anonymous block selects its branch by the keys it assigns.
                val bodyKeys = ast.properties.map { it.name.name }.toSet()
                val branch = registry.selectUniqueBestRecordBranch(type, bodyKeys)
                if (branch != null) {
                    // -1 marks that no branch name was written.
                    contributeUnionBranch(ctx, pa, rp, targets, effProps, branch, ast.properties, -1, -1, ast.loc, ast.endLoc)
                    return
                }
                val anchored = type.branches.filterIsInstance<ResolvedRecord>()
                    .filter { registry.recordBranchAcceptsKeys(bodyKeys, it) }
                // Two or more structurally accepting branches make the block ambiguous; with
                // fewer, the no-match message is reported.
                val msg = if (anchored.size >= 2) {
                    "ambiguous union record-branch default; properties {${bodyKeys.sorted().joinToString(", ")}} match branches [${anchored.joinToString(", ") { it.qname.last }}] — name the branch: '${rp.name} <Branch> { … }'"
                } else {
                    "no record branch of union [${type.branches.joinToString(", ") { renderTypeName(it) }}] structurally matches {${bodyKeys.sorted().joinToString(", ")}}"
                }
                ctx.errors.add(EvalError(ast.loc, ctx.doc, msg, ast.endLoc))
            }
            else -> {
                val result = ctx.bodyEval.evaluateStandalone(ast, type) ?: return
                effProps.add(displayProperty(rp, result, pa))
                // The selected branch is the evaluated value's type.
                ctx.contributions.add(LeafContribution(targets, rp.name,
                    EntryValue.UnionBranch(result.type, result, ctx.doc, pa.loc, pa.endLoc, ctx.ruleKey)))
            }
        }
    }

    /** A record branch selected for a union property: contributes the branch, walks the body
     *  against the branch's declared properties, and displays the result as a record. */
    private fun contributeUnionBranch(
        ctx: WalkContext, pa: PropertyAssignment, rp: ResolvedProperty, targets: List<CellTarget>,
        effProps: MutableList<EffectiveProperty>,
        branch: ResolvedRecord, props: List<PropertyAssignment>,
        branchNameLoc: Int, branchNameEndLoc: Int, anchorLoc: Int, anchorEndLoc: Int,
    ) {
        // The branch is recorded before its body is walked, so it precedes its child
        // contributions.
        ctx.contributions.add(LeafContribution(targets, rp.name,
            EntryValue.UnionBranch(branch, null, ctx.doc, pa.loc, pa.endLoc, ctx.ruleKey)))
        val evaluatedChildProps = walkBody(ctx, props, branch.declaredProperties,
            stepTargets(targets, rp.name, branch), "record '${branch.qname.last}'", topLevel = false)
        val eff = EffectiveRecord(evaluatedChildProps, emptyList(),
            branch, branchNameLoc, branchNameEndLoc, anchorLoc, anchorEndLoc)
        effProps.add(displayProperty(rp, eff, pa))
    }

    /** Walk a referenced prefab value's body silently under the property, then inherit the
     *  prefab's layer re-rooted under the property's targets. */
    private fun contributePrefabReference(
        ctx: WalkContext, ref: ValueReference,
        ast: NamedBlock, propName: String, targets: List<CellTarget>,
    ) {
        val scope = ref.scope
        val childTargets = stepTargets(targets, propName, scope)
        // The body was already evaluated by evaluateStandalone before this call; walking it
        // through the silent twin records its leaf contributions without reporting its diagnostics
        // to the document.
        walkBody(silentTwin(ctx), ast.properties, scope.declaredProperties, childTargets,
            "record '${scope.qname.last}'", topLevel = false)
        // Layer paths headed by the referenced record are moved under the property's child
        // targets; paths headed elsewhere are inherited where they stand.
        inheritLayer(ctx, ref.layer) { p -> rerootUnder(p, scope, childTargets) }
    }

    /** A named value that resolves through the prefab table to a record [accepts] admits. */
    private class ValueReference(val scope: ResolvedRecord, val layer: DefaultsEnvironment)

    private inline fun valueReference(value: NamedBlock, accepts: (ResolvedRecord) -> Boolean): ValueReference? {
        // Only a block with a simple name can reference a prefab value.
        val name = value.simpleName?.name ?: return null
        // Any outcome other than Found, including a poisoned prefab, makes this not a reference.
        val found = prefabResolver.resolveValue(name, DefaultsEnvironment.EMPTY) as? PrefabResolution.Found ?: return null
        val scope = found.target as? ResolvedRecord ?: return null
        return if (accepts(scope)) ValueReference(scope, found.environment) else null
    }

    /** A record-typed property. An anonymous block records presence at every target and walks
     *  its body against the record's declared properties; a named block that references a prefab
     *  value of this record records presence and inherits that value; anything else is only
     *  evaluated for its diagnostics. */
    private fun handleRecordProperty(
        ctx: WalkContext, pa: PropertyAssignment, rp: ResolvedProperty, type: ResolvedRecord,
        targets: List<CellTarget>, effProps: MutableList<EffectiveProperty>,
    ) {
        when (val ast = pa.value) {
            is AnonymousBlock -> {
                // Presence is recorded even for an empty block, and before the body walk.
                ctx.contributions.add(LeafContribution(targets, rp.name,
                    EntryValue.RecordPresence(ctx.doc, pa.loc, pa.endLoc, ctx.ruleKey)))
                val evaluatedChildProps = walkBody(ctx, ast.properties, type.declaredProperties,
                    stepTargets(targets, rp.name, type), "record '${type.qname.last}'",
                    topLevel = false)
                val eff = EffectiveRecord(evaluatedChildProps, emptyList(),
                    type, -1, -1, ast.loc, ast.endLoc)
                effProps.add(displayProperty(rp, eff, pa))
            }
            is NamedBlock -> {
                val ref = valueReference(ast) { it === type }
                if (ref == null) {
                    ctx.bodyEval.evaluateStandalone(ast, type)
                    return
                }
                val value = ctx.bodyEval.evaluateStandalone(ast, type) ?: return
                effProps.add(displayProperty(rp, value, pa))
                ctx.contributions.add(LeafContribution(targets, rp.name,
                    EntryValue.RecordPresence(ctx.doc, pa.loc, pa.endLoc, ctx.ruleKey)))
                contributePrefabReference(ctx, ref, ast, rp.name, targets)
            }
            else -> ctx.bodyEval.evaluateStandalone(ast, type)
        }
    }

    // =======================================================================
    // Extension activation
    // =======================================================================

    /** A rule-body property name that is not a property of the scope: an extension rootname or a
     *  prefab activation activates the extension; otherwise an unknown-property diagnostic. */
    private fun handleUnknown(
        ctx: WalkContext, pa: PropertyAssignment, targets: List<CellTarget>,
        validProps: List<ResolvedProperty>, declaringLabel: String, topLevel: Boolean,
        effProps: MutableList<EffectiveProperty>,
    ) {
        val name = pa.name.name
        // Extension rootnames are tried before the prefab activation table.
        val exts = registry.findExtensionsByRootName(name)
        if (exts.isNotEmpty()) {
            activateExtensionInRule(ctx, pa, exts, targets)
            return
        }
        when (val activation = prefabResolver.resolveActivation(name, DefaultsEnvironment.EMPTY)) {
            is PrefabResolution.Found -> {
                // A Found activation is expected to target an extension; any other target makes
                // this cast throw.
                val prefabExt = activation.target as ResolvedExtension
                activateExtensionInRule(ctx, pa, listOf(prefabExt), targets)
                // The prefab's own layer is inherited under the activated extension.
                inheritReferencedLayer(ctx, activation.environment, prefabExt, targets)
                return
            }
            is PrefabResolution.Poisoned -> {
                ctx.errors.add(EvalError(pa.name.loc, ctx.doc,
                    "prefab '$name' is poisoned: ${activation.detail}", pa.name.endLoc)); return
            }
            is PrefabResolution.WrongKind -> {
                ctx.errors.add(EvalError(pa.name.loc, ctx.doc,
                    "prefab '$name' targets ${activation.kindLabel} '${activation.scopeName}' — not usable as an extension activation",
                    pa.name.endLoc)); return
            }
            // No activation by that name: fall through to the unknown-property diagnostic.
            null -> {}
        }
        // Only the rule body itself uses the head's valid properties for suggestions; nested
        // blocks defer to the registry's message for their scope. A nested block under a head
        // that fans out to no scope has no target to name that scope, so it uses its own valid
        // properties and label, which are its record's.
        if (topLevel || targets.isEmpty()) {
            val suggestions = DidYouMean.suggestNames(name,
                validProps.map { it.name }.sorted())
            val sug = DidYouMean.formatSuffix(suggestions) ?: ""
            ctx.errors.add(EvalError(pa.name.loc, ctx.doc,
                "property '$name' is not declared on $declaringLabel$sug", pa.name.endLoc,
                code = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                suggestions = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null))
            return
        }
        // Nested targets all come from stepTargets with one scope, so the first target's innermost
        // scope stands for all of them.
        val scope = targets.first().scope as ResolvedType
        val sugs = registry.unknownPropertySuggestions(name, scope)
        val msg = registry.unknownPropertyMessage(name, scope)
        ctx.errors.add(EvalError(pa.name.loc, ctx.doc, msg, pa.name.endLoc,
            code = if (sugs.isNotEmpty()) "C-DID-YOU-MEAN" else null,
            suggestions = if (sugs.isNotEmpty()) DiagnosticData.Suggestions(sugs) else null))
    }

    /** Activate the extensions of [exts] that apply to some target scope and walk the activation
     *  block against each one. When none applies, the first applicability error is reported. */
    private fun activateExtensionInRule(
        ctx: WalkContext, pa: PropertyAssignment, exts: List<ResolvedExtension>, targets: List<CellTarget>,
    ) {
        val carriers = targets.map { it.scope }.distinct()
        // An extension applies when at least one carrier accepts it; carriers it does not suit are
        // dropped later in applicableTargets.
        val applicable = exts.filter { ext ->
            carriers.any { registry.extensionApplicabilityError(ext, it) == null }
        }
        if (applicable.isEmpty()) {
            // Only the first extension's applicability error is reported.
            val ext = exts.first()
            val reason = carriers.firstNotNullOfOrNull { registry.extensionApplicabilityError(ext, it) }
                ?: "extension '${pa.name.name}' is not applicable here"
            ctx.errors.add(EvalError(pa.name.loc, ctx.doc, reason, pa.name.endLoc))
            return
        }
        val value = pa.value
        // Applicability is checked first, so an inapplicable extension is reported even when its
        // value is not a block.
        if (value !is AnonymousBlock) {
            ctx.errors.add(EvalError(value.loc, ctx.doc,
                "extension '${pa.name.name}' must be activated with a '{ ... }' block", value.endLoc))
            return
        }
        // Extensions sharing the rootname are each activated and walked with the same block.
        for (ext in applicable) {
            val extTargets = stepTargets(applicableTargets(targets, ext), ext.rootName, ext)
            for (t in extTargets) {
                // One activation per distinct applicable target path, stamped with this resolver's
                // stratum.
                ctx.activations.add(ExtActivation(t.path, ctx.doc, pa.name.loc, pa.name.endLoc, stratum))
            }
            walkBody(ctx, value.properties, ext.rootProperties, extTargets, "extension '${ext.rootName}'", topLevel = false)
        }
    }

    private fun stepTargets(carrier: List<CellTarget>, propName: String, scope: ExtensibleScope): List<CellTarget> {
        val step = Step(propName, scope)
        return carrier.map { CellTarget(it.path.plus(step)) }
    }

    /** Inherit every non-empty node of [root]: each node's activations and cells are recorded at
     *  every path [reroot] maps the node's path to. */
    private fun inheritLayer(ctx: WalkContext, root: DefaultsEnvironment, reroot: (ActivationPath) -> List<ActivationPath>) {
        if (root.isEmpty) return
        for ((p, c) in root.nodes()) {
            // Nodes with neither cells nor activations contribute nothing and are skipped.
            if (c.cells.isEmpty() && c.activationOrigins.isEmpty()) continue
            for (q in reroot(p)) {
                val tgt = listOf(CellTarget(q))
                for (o in c.activationOrigins) {
                    // Inherited activations keep their original document, location and stratum.
                    ctx.activations.add(ExtActivation(q, o.documentName, o.loc, o.endLoc, o.stratum))
                }
                for ((k, cell) in c.cells) inheritCell(ctx, tgt, k, cell)
            }
        }
    }

    /** Re-contribute one inherited cell at [tgt] on the [Plane.Inherited] plane; poisoned cells
     *  become [InheritedPoison]s. */
    private fun inheritCell(ctx: WalkContext, tgt: List<CellTarget>, k: String, cell: DefaultsCell) {
        when (cell) {
            is ResolvedDefault -> ctx.contributions.add(LeafContribution(tgt, k, EntryValue.Whole(cell), Plane.Inherited))
            is UnionCell ->
                ctx.contributions.add(LeafContribution(tgt, k,
                    EntryValue.UnionBranch(cell.branch, cell.scalarValue, cell.documentName,
                        cell.loc, cell.endLoc, cell.source, cell.stratum, cell.prefab), Plane.Inherited))
            is RecordPresenceCell ->
                ctx.contributions.add(LeafContribution(tgt, k,
                    EntryValue.RecordPresence(cell.documentName, cell.loc, cell.endLoc, cell.source,
                        cell.stratum, cell.prefab), Plane.Inherited))
            // Each descriptor is re-contributed with its own origin.
            is ListComposedCell -> {
                // A poisoned composed cell is carried whole as a poison; none of its descriptors
                // is re-contributed.
                if (cell.cellPoison != null) {
                    ctx.inheritedPoisons.add(InheritedPoison(tgt, k, cell))
                } else for (i in cell.descriptors.indices) {
                    // origins is read by the descriptor's index and must have an entry for each
                    // descriptor; each origin is also passed as the display origin.
                    val o = cell.origins[i]
                    ctx.contributions.add(LeafContribution(tgt, k,
                        EntryValue.ListContribution(cell.descriptors[i], o.documentName, o.loc, o.endLoc, o.scope, o), Plane.Inherited))
                }
            }
            is MapComposedCell -> {
                if (cell.cellPoison != null) {
                    ctx.inheritedPoisons.add(InheritedPoison(tgt, k, cell))
                } else for (i in cell.descriptors.indices) {
                    val o = cell.origins[i]
                    ctx.contributions.add(LeafContribution(tgt, k,
                        EntryValue.MapContribution(cell.descriptors[i], o.documentName, o.loc, o.endLoc, o.scope, o), Plane.Inherited))
                }
            }
            is PoisonedCell -> ctx.inheritedPoisons.add(InheritedPoison(tgt, k, cell))
        }
    }

    private fun applicableTargets(carrier: List<CellTarget>, ext: ResolvedExtension): List<CellTarget> =
        carrier.distinctBy { it.path }.filter { registry.extensionApplicabilityError(ext, it.scope) == null }

    /** Inherit an activated prefab's [layer] under the extension's targets. */
    private fun inheritReferencedLayer(ctx: WalkContext, layer: DefaultsEnvironment, ext: ResolvedExtension, targets: List<CellTarget>) {
        if (layer.isEmpty) return
        val extTargets = stepTargets(applicableTargets(targets, ext), ext.rootName, ext)
        // No applicable target means nothing to re-root under.
        if (extTargets.isEmpty()) return
        inheritLayer(ctx, layer) { rerootUnder(it, ext, extTargets) }
    }

    /** A path headed by [head] is re-rooted under every [carrier] path; any other path is kept
     *  as it is. */
    private fun rerootUnder(p: ActivationPath, head: ExtensibleScope, carrier: List<CellTarget>): List<ActivationPath> {
        // E.g. a layer path R→a under carriers T→p and U→p becomes T→p→a and U→p→a.
        if (p.head != head) return listOf(p)
        return carrier.map { it.path.plus(p.steps) }
    }

    private fun displayProperty(rp: ResolvedProperty, value: EffectiveValue, pa: PropertyAssignment): EffectiveProperty =
        EffectiveProperty(rp.name, rp.type, value, Provenance.Config, pa.name.loc, pa.name.endLoc)

    /** An unknown-rule-head diagnostic with did-you-mean suggestions. For a qualified name the
     *  suggestions are matched on the last name and re-qualified with the written package. */
    private fun unknown(doc: String, n: QualifiedName, known: List<String>): EvalError {
        val suggestions = if (n.isQualified) {
            val pkg = n.parts.dropLast(1).joinToString(".") { it.name }
            DidYouMean.suggestNames(n.last.name, known).map { "$pkg.$it" }
        } else DidYouMean.suggestNames(n.text, known)
        return unknownTarget(doc, n, suggestions)
    }

    /** An "unknown target" diagnostic with an optional [reason] tail and did-you-mean [suggestions]. */
    private fun unknownTarget(doc: String, n: QualifiedName, suggestions: List<String>, reason: String = ""): EvalError =
        EvalError(n.loc, doc, "unknown target '${n.text}' in a defaults rule$reason${DidYouMean.formatSuffix(suggestions) ?: ""}", n.endLoc,
            code = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
            suggestions = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null)

    private fun ambiguous(doc: String, n: QualifiedName, simple: List<String>, qnames: List<String>): EvalError {
        // Only dot-qualified names become suggestions; with none, the error has no code.
        val qualified = qnames.filter { it.contains('.') }.sorted()
        return EvalError(n.loc, doc,
            "ambiguous target '${n.text}' in a defaults rule; it matches ${simple.sorted().joinToString(", ")} — qualify the name to disambiguate",
            n.endLoc,
            code = if (qualified.isNotEmpty()) "C-AMBIGUOUS-TARGET" else null,
            suggestions = if (qualified.isNotEmpty()) DiagnosticData.Suggestions(qualified) else null,
        )
    }
}
