package xdcl.defaults

import java.util.IdentityHashMap
import xdcl.data.ast.NamedBlock
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DefaultsRuleResolver
import xdcl.eval.EffectiveDefaultsEntry

/** A layer of contributions, such as base or site. */
data class StratumId(val label: String)

/** Who made a contribution. */
data class ContributorId(val id: String)

/** The strata in [order], lowest precedence first. */
class Strata(val order: List<StratumId>) {
    fun precedence(stratum: StratumId): Int = order.indexOf(stratum)

    companion object {
        fun single(id: StratumId): Strata = Strata(listOf(id))
    }
}

/** How one contributor stands to another. */
enum class Authority { ABOVE, BELOW, INCOMPARABLE }

/** A contributor sits above every contributor it depends on, directly or through others. */
class AuthorityOrder(private val dependsOn: Map<ContributorId, Set<ContributorId>>) {
    fun compare(a: ContributorId, b: ContributorId): Authority = when {
        b in reach(a) -> Authority.ABOVE
        a in reach(b) -> Authority.BELOW
        else -> Authority.INCOMPARABLE
    }

    /** Every contributor [from] depends on, directly or through others. */
    private fun reach(from: ContributorId): Set<ContributorId> {
        val seen = HashSet<ContributorId>()
        val todo = ArrayDeque(dependsOn[from].orEmpty())
        while (todo.isNotEmpty()) {
            val next = todo.removeFirst()
            if (seen.add(next)) todo.addAll(dependsOn[next].orEmpty())
        }
        return seen
    }

    companion object {
        /** Orders nobody. */
        val NONE = AuthorityOrder(emptyMap())
    }
}

/** One document's rules and prefabs, tagged with its stratum and contributor. */
data class Contribution(
    val stratum: StratumId,
    val contributor: ContributorId,
    val documentName: String,
    val rules: List<NamedBlock>,
    val prefabs: List<NamedRule> = emptyList(),
)

/** The prefabs of one document. */
data class PrefabInput(val documentName: String, val entries: List<NamedRule>)

/** A prefab definition: its [name] as written at [loc], its [rule] and doc comment. */
data class NamedRule(val name: String, val loc: Int, val endLoc: Int, val rule: NamedBlock, val doc: String?)

/** Whether a contribution was written in the rule itself or inherited from a prefab layer. */
enum class Plane { Written, Inherited }

/** The composed environment, the effective entry of each rule by block identity, and the prefabs. */
class EnvironmentResult(
    val environment: DefaultsEnvironment,
    val effectiveByRule: Map<NamedBlock, EffectiveDefaultsEntry>,
    val prefabs: PrefabTable? = null,
)

/** What [DefaultsComposer.resolve] gives: the environment, a rule resolver, the prefabs, and the
 *  strata and authority they were composed under. */
class DefaultsResolution(
    val environment: DefaultsEnvironment,
    val resolver: DefaultsRuleResolver,
    val prefabs: PrefabTable? = null,
    val strata: Strata,
    val authority: AuthorityOrder,
)

/** A mutable map keyed by identity, so equal-looking blocks stay apart. */
fun <K, V> identityMapOf(expectedSize: Int): MutableMap<K, V> = IdentityHashMap(expectedSize)
