package xdcl.eval

import xdcl.data.ast.QualifiedName

/** A type as the schema resolved it. Declarations are plain classes, equal by identity. */
sealed interface ResolvedType

/** The primitive types; [default] is the type of a defaults rule. */
@Suppress("EnumEntryName")
enum class ResolvedPrimitive : ResolvedType { String, Int, Bool, default }

data class ResolvedList(val element: ResolvedType) : ResolvedType

data class ResolvedMap(val key: ResolvedType, val value: ResolvedType) : ResolvedType

data class ResolvedUnion(val branches: List<ResolvedType>) : ResolvedType

/** A scope rules can target: exactly a template, an extension or a record. */
sealed interface ExtensibleScope {
    val qname: QName
}

/** A declared property. */
data class ResolvedProperty(val name: String, val type: ResolvedType)

/** A named property set carried by scopes. */
class ResolvedTrait(val qname: QName, val properties: List<ResolvedProperty>)

/** A top-level document kind, written in documents under its [rootName]. */
class ResolvedTemplate(
    override val qname: QName,
    val rootName: String,
    val properties: List<ResolvedProperty>,
    val traits: List<ResolvedTrait> = emptyList(),
) : ExtensibleScope, ResolvedType {
    val rootProperties: List<ResolvedProperty> get() = withTraitProperties(properties, traits)
}

/** Extra properties activated under [rootName] on the scopes of [appliesTo]. */
class ResolvedExtension(
    override val qname: QName,
    val rootName: String,
    val properties: List<ResolvedProperty>,
    val appliesTo: List<ExtensibleScope>,
    val traits: List<ResolvedTrait> = emptyList(),
) : ExtensibleScope, ResolvedType {
    val rootProperties: List<ResolvedProperty> get() = withTraitProperties(properties, traits)
}

/** A nested block type. */
class ResolvedRecord(
    override val qname: QName,
    val properties: List<ResolvedProperty>,
    val traits: List<ResolvedTrait> = emptyList(),
) : ExtensibleScope, ResolvedType

/** A record's own properties followed by those of its traits that it does not declare itself. */
val ResolvedRecord.declaredProperties: List<ResolvedProperty> get() = withTraitProperties(properties, traits)

private fun withTraitProperties(own: List<ResolvedProperty>, traits: List<ResolvedTrait>): List<ResolvedProperty> {
    val names = own.mapTo(HashSet()) { it.name }
    return own + traits.flatMap { it.properties }.filter { names.add(it.name) }
}

/** A trait whose every property holds defaults: it may only be quoted, never head a rule alone. */
val ResolvedTrait.isQuotationOnly: Boolean
    get() = properties.isNotEmpty() && properties.all { containsDefaultRule(it.type) }

/** True for `default` and for lists and maps of it. */
fun containsDefaultRule(type: ResolvedType): Boolean = when (type) {
    ResolvedPrimitive.default -> true
    is ResolvedList -> containsDefaultRule(type.element)
    is ResolvedMap -> containsDefaultRule(type.value)
    else -> false
}

/** The record branch of [union] named [name]: by qualified name, or by simple name when unqualified. */
fun recordBranchNamed(union: ResolvedUnion, name: QualifiedName): ResolvedRecord? =
    union.branches.filterIsInstance<ResolvedRecord>().firstOrNull {
        if (name.isQualified) it.qname.toString() == name.text else it.qname.last == name.text
    }

/** A type as written: `String`, `[String]`, `[String: Int]`, `A | B`, a declaration's simple name. */
fun renderTypeName(type: ResolvedType): String = when (type) {
    is ResolvedPrimitive -> type.name
    is ResolvedList -> "[${renderTypeName(type.element)}]"
    is ResolvedMap -> "[${renderTypeName(type.key)}: ${renderTypeName(type.value)}]"
    is ResolvedUnion -> type.branches.joinToString(" | ") { renderTypeName(it) }
    is ResolvedTemplate -> type.qname.last
    is ResolvedExtension -> type.qname.last
    is ResolvedRecord -> type.qname.last
}

/** `template`, `extension` or `record`. */
fun getKindLabel(scope: ExtensibleScope): String = when (scope) {
    is ResolvedTemplate -> "template"
    is ResolvedExtension -> "extension"
    is ResolvedRecord -> "record"
}
