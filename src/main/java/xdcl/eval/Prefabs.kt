package xdcl.eval

import xdcl.data.ast.NamedBlock

/** Resolves one defaults rule on its own into its effective entry; null when its head does not resolve. */
fun interface DefaultsRuleResolver {
    fun resolve(registry: SchemaRegistry, rule: NamedBlock): EffectiveDefaultsEntry?
}

/** Looks up prefabs, named rules used by reference. Every lookup answers null for an unknown name. */
interface PrefabResolver {
    /** A prefab used as a rule head. */
    fun resolveRuleHead(name: String): PrefabResolution?

    /** A prefab used as a record or union value. */
    fun resolveValue(name: String, env: DefaultsEnvironment): PrefabResolution?

    /** A prefab used as an extension activation. */
    fun resolveActivation(name: String, env: DefaultsEnvironment): PrefabResolution?

    /** Prefabs targeting templates. */
    fun topLevelNames(): List<String>

    /** Prefabs targeting records. */
    fun valueNames(): List<String>

    /** Prefabs targeting extensions. */
    fun activationNames(): List<String>
}

/** A resolver that knows no prefab. */
val noPrefabs: PrefabResolver = object : PrefabResolver {
    override fun resolveRuleHead(name: String): PrefabResolution? = null
    override fun resolveValue(name: String, env: DefaultsEnvironment): PrefabResolution? = null
    override fun resolveActivation(name: String, env: DefaultsEnvironment): PrefabResolution? = null
    override fun topLevelNames(): List<String> = emptyList()
    override fun valueNames(): List<String> = emptyList()
    override fun activationNames(): List<String> = emptyList()
}

/** What a prefab lookup found. */
sealed interface PrefabResolution {
    /** The prefab's target scope and its composed layer. */
    data class Found(val target: ExtensibleScope, val environment: DefaultsEnvironment) : PrefabResolution

    /** The prefab cannot be used; [detail] says why. */
    data class Poisoned(val detail: String) : PrefabResolution

    /** The prefab targets a scope of another kind than the use needs. */
    data class WrongKind(val kindLabel: String, val scopeName: String) : PrefabResolution
}
