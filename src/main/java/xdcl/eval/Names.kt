package xdcl.eval

/** A dot-qualified declaration name, compared by its parts. */
data class QName(val parts: List<String>) {
    val last: String get() = parts.last()
    override fun toString(): String = parts.joinToString(".")
}

/** The set of traits a trait rule names: `&` is idempotent and unordered. */
data class TraitMembers(val qnames: Set<QName>) {
    companion object {
        fun of(qname: QName): TraitMembers = TraitMembers(setOf(qname))
        fun of(qnames: List<QName>): TraitMembers = TraitMembers(qnames.toSet())
    }
}

/** What a defaults rule is keyed by: the scope kind its head named. */
sealed interface ScopeKey {
    data class Template(val rootName: String) : ScopeKey
    data class Extension(val rootName: String) : ScopeKey
    data class Record(val qname: QName) : ScopeKey
    data class Trait(val members: TraitMembers) : ScopeKey
}

/** A rule key as diagnostics name it, e.g. `template 'server'` or `traits 'Web & Tls'`. */
fun renderScopeLabel(key: ScopeKey): String = when (key) {
    is ScopeKey.Template -> "template '${key.rootName}'"
    is ScopeKey.Extension -> "extension '${key.rootName}'"
    is ScopeKey.Record -> "record '${key.qname.last}'"
    is ScopeKey.Trait -> {
        val names = key.members.qnames.map { it.last }
        if (names.size == 1) "trait '${names[0]}'" else "traits '${names.joinToString(" & ")}'"
    }
}

/** One step down an activation path: [property] holds a value of [scope]. */
data class Step(val property: String, val scope: ExtensibleScope)

/** Where a cell lives: a [head] scope and the property steps taken below it. */
data class ActivationPath(val head: ExtensibleScope, val steps: List<Step>) {
    /** The scope the path ends in. */
    val innermost: ExtensibleScope get() = steps.lastOrNull()?.scope ?: head

    /** The number of scopes on the path. */
    val size: Int get() = steps.size + 1

    fun plus(step: Step): ActivationPath = ActivationPath(head, steps + step)
    fun plus(more: List<Step>): ActivationPath = ActivationPath(head, steps + more)

    /** The path without its last step; null at the head. */
    fun parent(): ActivationPath? = if (steps.isEmpty()) null else ActivationPath(head, steps.dropLast(1))

    /** `(distance, suffix)` for distance 1, 2, … in order: the suffix at distance d is headed by
     *  step d's scope and keeps the steps after it. */
    fun properSuffixes(): List<Pair<Int, ActivationPath>> =
        steps.indices.map { i -> (i + 1) to ActivationPath(steps[i].scope, steps.subList(i + 1, steps.size)) }

    companion object {
        fun of(scope: ExtensibleScope): ActivationPath = ActivationPath(scope, emptyList())
    }
}
