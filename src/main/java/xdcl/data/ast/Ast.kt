package xdcl.data.ast

/**
 * The parsed syntax tree the defaults library reads. No parser is part of this library: callers
 * hand in the tree. Positions are character offsets, [loc] at the start and [endLoc] at the end.
 */
sealed interface Value {
    val loc: Int
    val endLoc: Int
}

/** A quoted string literal. */
data class StringValue(val value: String, override val loc: Int, override val endLoc: Int) : Value

/** An integer literal. */
data class IntValue(val value: Long, override val loc: Int, override val endLoc: Int) : Value

/** A bare identifier, `true` and `false` included. */
data class IdentifierValue(val name: String, override val loc: Int, override val endLoc: Int) : Value

/** A bracketed list `[a, b]`. */
data class ListValue(val elements: List<Value>, override val loc: Int, override val endLoc: Int) : Value

/** A bracketed map `[k: v]`. */
data class MapValue(val entries: List<MapEntry>, override val loc: Int, override val endLoc: Int) : Value

/** An unnamed `{ ... }` block. */
data class AnonymousBlock(val properties: List<PropertyAssignment>, override val loc: Int, override val endLoc: Int) : Value

/** A written `remove x` inside a list ([target] x), or `key: remove` in a map ([target] null). */
data class RemoveValue(val target: Value?, override val loc: Int, override val endLoc: Int) : Value

/** One `key: value` entry of a [MapValue]. */
data class MapEntry(val key: Value, val value: Value, val docComment: DocComment? = null)

/** A documentation comment attached to a declaration. */
data class DocComment(val text: String)

/** One name token. */
data class Identifier(val name: String, val loc: Int, val endLoc: Int)

/** A dot-separated name such as `acme.Server`. */
data class QualifiedName(val parts: List<Identifier>) {
    val isQualified: Boolean get() = parts.size > 1
    val text: String get() = parts.joinToString(".") { it.name }
    val last: Identifier get() = parts.last()
    val loc: Int get() = parts.first().loc
    val endLoc: Int get() = parts.last().endLoc
}

/** A block with a head: `server { ... }`, or a trait intersection `Web & Tls { ... }`. */
data class NamedBlock(
    val head: List<QualifiedName>,
    val properties: List<PropertyAssignment>,
    override val loc: Int,
    override val endLoc: Int,
    val docComment: DocComment? = null,
) : Value {
    /** The head's only name; null for an intersection. */
    val soleName: QualifiedName? get() = head.singleOrNull()

    /** The identifier of an unqualified sole name, else null. */
    val simpleName: Identifier? get() = soleName?.takeIf { !it.isQualified }?.last
}

/** `name = value` inside a block. */
data class PropertyAssignment(val name: Identifier, val value: Value) {
    val loc: Int get() = name.loc
    val endLoc: Int get() = value.endLoc
}

/** A parsed document: its file-level bodies. */
data class ConfigFile(val bodies: List<NamedBlock>)

/** A rule head as written: its names joined by `" & "`. */
fun headText(head: List<QualifiedName>): String = head.joinToString(" & ") { it.text }
