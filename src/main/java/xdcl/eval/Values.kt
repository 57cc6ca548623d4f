package xdcl.eval

import xdcl.data.ast.NamedBlock
import xdcl.data.ast.QualifiedName

/** A written value evaluated against its type. */
sealed interface EffectiveValue {
    val type: ResolvedType
}

/** A `String`, `Int` (as Long) or `Bool` value; [type] is the union branch when it was one. */
data class EffectivePrimitive(val value: Any, override val type: ResolvedType) : EffectiveValue

/** A record value; [nameLoc]/[nameEndLoc] are -1 when no name was written. */
data class EffectiveRecord(
    val properties: List<EffectiveProperty>,
    val extensions: List<EffectiveProperty>,
    override val type: ResolvedRecord,
    val nameLoc: Int,
    val nameEndLoc: Int,
    val loc: Int,
    val endLoc: Int,
) : EffectiveValue

/** A list or map value: the fragment one contribution adds to the composed container. */
data class EffectiveContainerContribution(val contribution: ContainerContribution, val loc: Int, val endLoc: Int) : EffectiveValue {
    override val type: ResolvedType get() = contribution.type
}

/** A container fragment with its type. */
sealed interface ContainerContribution {
    val type: ResolvedType

    data class OfList(val descriptor: ListDescriptor, override val type: ResolvedList) : ContainerContribution
    data class OfMap(val descriptor: MapDescriptor, override val type: ResolvedMap) : ContainerContribution
}

/** One contribution's list fragment: the items it adds and the items it removes. */
data class ListDescriptor(val adds: List<EffectiveValue>, val removes: List<EffectiveValue>)

/** One contribution's map fragment: the keys it sets, in written order, and the keys it removes. */
data class MapDescriptor(val sets: Map<String, EffectiveValue>, val removes: List<String>)

fun sameFullDescriptor(a: ListDescriptor, b: ListDescriptor): Boolean =
    a.adds.map(::valueKey) == b.adds.map(::valueKey) && a.removes.map(::valueKey) == b.removes.map(::valueKey)

fun sameFullDescriptor(a: MapDescriptor, b: MapDescriptor): Boolean =
    a.sets.mapValues { valueKey(it.value) }.toList() == b.sets.mapValues { valueKey(it.value) }.toList() && a.removes == b.removes

/** A structural key: equal keys mean equal values. */
fun valueKey(value: EffectiveValue): Any = when (value) {
    is EffectivePrimitive -> listOf(renderTypeName(value.type), value.value)
    // The record type is a declaration, so it keys by identity.
    is EffectiveRecord -> listOf(value.type, value.properties.map { it.name to valueKey(it.value) })
    is EffectiveContainerContribution -> when (val c = value.contribution) {
        is ContainerContribution.OfList -> listOf("list", c.descriptor.adds.map(::valueKey), c.descriptor.removes.map(::valueKey))
        is ContainerContribution.OfMap -> listOf("map", c.descriptor.sets.mapValues { valueKey(it.value) }.toList(), c.descriptor.removes)
    }
}

/** Strings in double quotes, other primitives as written. */
fun renderPrimitiveLiteral(v: Any): String = if (v is String) "\"$v\"" else v.toString()

enum class Provenance { Config }

/** One property of an effective view, with where its name was written. */
data class EffectiveProperty(
    val name: String,
    val type: ResolvedType,
    val value: EffectiveValue,
    val provenance: Provenance,
    val loc: Int,
    val endLoc: Int,
)

/** The effective view of one defaults rule: its key, first target scope, head and evaluated properties. */
data class EffectiveDefaultsEntry(
    val key: ScopeKey,
    val scope: ExtensibleScope?,
    val head: List<QualifiedName>,
    val properties: List<EffectiveProperty>,
    val loc: Int,
    val endLoc: Int,
    val doc: String?,
)

/** The defaults rules of one document. */
data class DefaultsInput(val documentName: String, val rules: List<NamedBlock>)
