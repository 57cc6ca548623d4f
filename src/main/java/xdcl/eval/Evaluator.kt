/*
 * Turns written syntax values into typed effective values by dispatching on the resolved type in
 * evaluateStandalone. Lists and maps become container contributions through their descriptor
 * extractors, records are built property by property with each property recursing back into
 * evaluateStandalone, unions pick one branch, and named blocks may be prefab values looked up
 * through the PrefabResolver. Every failure appends an EvalError with an empty document name and
 * returns null, so callers test for null and then call takeErrors. Errors pile up across calls on
 * one evaluator until they are taken.
 */
package xdcl.eval

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.Identifier
import xdcl.data.ast.IdentifierValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.RemoveValue
import xdcl.data.ast.StringValue
import xdcl.data.ast.Value

/** Makes the evaluators of written values. */
object Evaluator {
    /**
     * Each call gives a new evaluator with its own empty error list.
     */
    fun bodyEvaluator(registry: SchemaRegistry, prefabs: PrefabResolver): BodyEvaluator = BodyEvaluator(registry, prefabs)
}

/**
 * Evaluates written values against their types, naming prefab values through [prefabs]. A value
 * that fails gives null after its error is recorded; errors are kept until [takeErrors], with no
 * document name: the caller stamps its own.
 */
class BodyEvaluator internal constructor(
    private val registry: SchemaRegistry,
    private val prefabs: PrefabResolver,
) {
    private val errors = mutableListOf<EvalError>()

    /** The errors recorded so far, which are then forgotten. */
    fun takeErrors(): List<EvalError> = errors.toList().also { errors.clear() }

    /**
     * A record takes an anonymous block directly, or a named block only when the prefab's target
     * is this very record instance. Templates and extensions are never values.
     */
    fun evaluateStandalone(value: Value, type: ResolvedType): EffectiveValue? = when (type) {
        is ResolvedPrimitive -> primitiveOf(value, type)?.let { EffectivePrimitive(it, type) } ?: mismatch(value, type)
        is ResolvedRecord -> when (value) {
            is AnonymousBlock -> record(value.properties, type, -1, -1, value.loc, value.endLoc)
            is NamedBlock -> prefabValue(value, type) { it === type }
            else -> mismatch(value, type)
        }
        is ResolvedUnion -> union(value, type)
        is ResolvedList -> extractListDescriptor(value, type)
            ?.let { EffectiveContainerContribution(ContainerContribution.OfList(it, type), value.loc, value.endLoc) }
        is ResolvedMap -> extractMapDescriptor(value, type)
            ?.let { EffectiveContainerContribution(ContainerContribution.OfMap(it, type), value.loc, value.endLoc) }
        is ResolvedTemplate, is ResolvedExtension -> mismatch(value, type)
    }

    /** A list's adds and its `remove` targets. */
    fun extractListDescriptor(value: Value, listType: ResolvedList): ListDescriptor? {
        // A non-list value records one mismatch and gives null.
        if (value !is ListValue) return mismatch(value, listType)
        val adds = mutableListOf<EffectiveValue>()
        val removes = mutableListOf<EffectiveValue>()
        var ok = true
        for (element in value.elements) {
            // A `remove x` element has its target evaluated against the element type and goes to
            // removes; a targetless remove is a mismatch.
            val into = if (element is RemoveValue) removes else adds
            val written = if (element is RemoveValue) element.target else element
            val v = if (written == null) mismatch(element, listType.element) else evaluateStandalone(written, listType.element)
            // A failing element does not stop the loop, so every bad element reports. For a list
            // of Int, `[1, remove 2, "x"]` gives adds [1] and removes [2], then "x" fails and the
            // whole descriptor is null.
            if (v == null) ok = false else into.add(v)
        }
        return if (ok) ListDescriptor(adds, removes) else null
    }

    /** A map's set keys, in written order, and its removed keys. */
    fun extractMapDescriptor(value: Value, mapType: ResolvedMap): MapDescriptor? {
        if (value !is MapValue) return mismatch(value, mapType)
        val sets = LinkedHashMap<String, EffectiveValue>()
        val removes = mutableListOf<String>()
        var ok = true
        for (entry in value.entries) {
            // Keys may be written as identifiers or strings; any other key is mismatched against
            // the key type and then fails the map.
            val key = when (val k = entry.key) {
                is IdentifierValue -> k.name
                is StringValue -> k.value
                else -> mismatch(k, mapType.key)
            }
            val v = entry.value
            when {
                key == null -> ok = false
                // `key: remove` records the key without checking any value.
                v is RemoveValue -> removes.add(key)
                else -> evaluateStandalone(v, mapType.value)?.let { sets[key] = it } ?: run { ok = false }
            }
        }
        return if (ok) MapDescriptor(sets, removes) else null
    }

    /**
     * Int literals give Long, and booleans come only from the bare identifiers true and false.
     */
    private fun primitiveOf(value: Value, type: ResolvedPrimitive): Any? = when {
        type == ResolvedPrimitive.String && value is StringValue -> value.value
        type == ResolvedPrimitive.Int && value is IntValue -> value.value
        type == ResolvedPrimitive.Bool && value is IdentifierValue && value.name in setOf("true", "false") -> value.name == "true"
        else -> null
    }

    /** A branch-named block, a structurally matching anonymous block, a prefab value of a record
     *  branch, or a scalar of a primitive branch, whose type is then that branch. */
    private fun union(value: Value, type: ResolvedUnion): EffectiveValue? = when (value) {
        is NamedBlock -> {
            // A sole name that is a record branch of the union builds that branch and keeps the
            // name's position. Anything else is tried as a prefab value, accepted only when its
            // record is one of the branches by identity.
            val name = value.soleName
            val branch = name?.let { recordBranchNamed(type, it) }
            if (name != null && branch != null) record(value.properties, branch, name.last.loc, name.last.endLoc, value.loc, value.endLoc)
            else prefabValue(value, type) { s -> type.branches.any { it === s } }
        }
        is AnonymousBlock -> {
            // The registry picks the branch from the set of written property names; no unique
            // branch means a mismatch.
            val branch = registry.selectUniqueBestRecordBranch(type, value.properties.map { it.name.name }.toSet())
            if (branch != null) record(value.properties, branch, -1, -1, value.loc, value.endLoc) else mismatch(value, type)
        }
        else -> type.branches.filterIsInstance<ResolvedPrimitive>()
            .firstNotNullOfOrNull { b -> primitiveOf(value, b)?.let { EffectivePrimitive(it, b) } } ?: mismatch(value, type)
    }

    /** A record from its written properties; unknown ones are reported as the registry words them. */
    private fun record(props: List<PropertyAssignment>, type: ResolvedRecord, nameLoc: Int, nameEndLoc: Int, loc: Int, endLoc: Int): EffectiveRecord? {
        // Unknown properties are reported but evaluation goes on, so every bad property in the
        // block is reported before the record gives null.
        val declared = type.declaredProperties.associateBy { it.name }
        var ok = true
        val out = props.mapNotNull { pa ->
            val rp = declared[pa.name.name]
            if (rp == null) {
                val sugs = registry.unknownPropertySuggestions(pa.name.name, type)
                // The C-DID-YOU-MEAN code and the suggestion data are attached only when the
                // registry found at least one suggestion.
                errors.add(EvalError(pa.name.loc, "", registry.unknownPropertyMessage(pa.name.name, type), pa.name.endLoc,
                    code = if (sugs.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                    suggestions = if (sugs.isNotEmpty()) DiagnosticData.Suggestions(sugs) else null))
            }
            val v = rp?.let { evaluateStandalone(pa.value, it.type) }
            if (rp == null || v == null) { ok = false; null }
            else EffectiveProperty(rp.name, rp.type, v, Provenance.Config, pa.name.loc, pa.name.endLoc)
        }
        // Anonymous blocks pass -1 for the name positions.
        return if (ok) EffectiveRecord(out, emptyList(), type, nameLoc, nameEndLoc, loc, endLoc) else null
    }

    /** A block naming a prefab value: the prefab's record, overridden by the block's properties. */
    private fun prefabValue(block: NamedBlock, expected: ResolvedType, accepts: (ResolvedRecord) -> Boolean): EffectiveValue? {
        // Qualified names and intersection heads cannot name a prefab value.
        val name = block.simpleName ?: return mismatch(block, expected)
        // Prefabs are looked up with an empty environment.
        return when (val res = prefabs.resolveValue(name.name, DefaultsEnvironment.EMPTY)) {
            is PrefabResolution.Found -> {
                val target = res.target as? ResolvedRecord
                if (target != null && accepts(target)) record(block.properties, target, name.loc, name.endLoc, block.loc, block.endLoc)
                else error(name, "prefab '${name.name}' is a value of ${getKindLabel(res.target)} '${res.target.qname.last}', expected ${renderTypeName(expected)}")
            }
            is PrefabResolution.Poisoned -> error(name, "references poisoned prefab '${name.name}' (via ${res.detail})")
            is PrefabResolution.WrongKind ->
                error(name, "prefab '${name.name}' targets ${res.kindLabel} '${res.scopeName}' — not usable as a value")
            // Suggestions come from the prefab value names within the edit distance limit of
            // DidYouMean, for example `; did you mean 'a' or 'b'?`.
            null -> error(name, "unknown value '${name.name}': expected ${renderTypeName(expected)}" +
                (DidYouMean.formatSuffix(DidYouMean.suggestNames(name.name, prefabs.valueNames())) ?: ""))
        }
    }

    /**
     * Returning Nothing? lets every evaluator branch write `?: mismatch(...)` whatever its result
     * type.
     */
    private fun mismatch(value: Value, expected: ResolvedType): Nothing? {
        // Bare identifiers other than true and false are quoted in the message.
        val found = when (value) {
            is StringValue -> "a string"
            is IntValue -> "an integer"
            is IdentifierValue -> if (value.name == "true" || value.name == "false") "a boolean" else "'${value.name}'"
            is ListValue -> "a list"
            is MapValue -> "a map"
            is AnonymousBlock, is NamedBlock -> "a block"
            is RemoveValue -> "'remove'"
        }
        errors.add(EvalError(value.loc, "", "expected ${renderTypeName(expected)}, found $found", value.endLoc))
        return null
    }

    /**
     * Anchors the error at the name token, not at the whole block.
     */
    private fun error(at: Identifier, message: String): Nothing? {
        errors.add(EvalError(at.loc, "", message, at.endLoc))
        return null
    }
}
