package xdcl.defaults

import xdcl.eval.ContainerOrigin
import xdcl.eval.ContainerPoison
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveValue
import xdcl.eval.LeafPoison
import xdcl.eval.ListComposedCell
import xdcl.eval.ListDescriptor
import xdcl.eval.ListFold
import xdcl.eval.MapComposedCell
import xdcl.eval.MapDescriptor
import xdcl.eval.MapFold
import xdcl.eval.NoopRemove
import xdcl.eval.PoisonContributor
import xdcl.eval.PoisonPathStep
import xdcl.eval.ResolvedPrimitive
import xdcl.eval.ScopeKey
import xdcl.eval.renderPrimitiveLiteral
import xdcl.eval.valueKey

/**
 * Composes a list or map property from every contribution to it: the contributions are folded
 * weakest first, each one's removes taking away what the weaker ones added, and every item or key
 * whose strongest contributions disagree with no precedence between them is poisoned.
 */
object ContainerCellComposer {

    /** One contribution to a container property, as the engine ranks it. */
    data class ContainerPoint<D>(
        val stratum: StratumId,
        val contributor: ContributorId,
        val rank: Int,
        val descriptor: D,
        val documentName: String,
        val loc: Int,
        val endLoc: Int,
        val keyLabel: String,
        val scope: ScopeKey,
        val plane: Plane,
        /** Shown in place of this point's own origin (a descriptor inherited from a prefab layer). */
        val displayOrigin: ContainerOrigin?,
    ) {
        val origin: ContainerOrigin get() = displayOrigin ?: ContainerOrigin(documentName, loc, endLoc, scope, stratum.label, keyLabel)
    }

    fun resolveList(points: List<ContainerPoint<ListDescriptor>>, strata: Strata, authority: AuthorityOrder): ListComposedCell {
        val ordered = foldOrder(points, strata, authority)
        // The first item whose strongest contributions add and remove it poisons the whole list.
        val itemKeys = ordered.flatMap { p -> (p.descriptor.removes + p.descriptor.adds).map(::valueKey) }.distinct()
        val cellPoison = itemKeys.firstNotNullOfOrNull { key ->
            val touching = ordered.filter { p -> (p.descriptor.removes + p.descriptor.adds).any { valueKey(it) == key } }
            poison(touching, strata, authority) { p ->
                val added = p.descriptor.adds.firstOrNull { valueKey(it) == key }
                if (added != null) Action("add", renderValue(added))
                else Action("remove", "remove " + (renderValue(p.descriptor.removes.first { valueKey(it) == key }) ?: ""))
            }
        }
        val items = mutableListOf<EffectiveValue>()
        val noops = mutableListOf<NoopRemove>()
        ordered.forEachIndexed { i, p ->
            for (r in p.descriptor.removes) {
                val key = valueKey(r)
                if (!items.removeAll { valueKey(it) == key }) noops.add(NoopRemove(i, r))
            }
            items.addAll(p.descriptor.adds)
        }
        return ListComposedCell(ordered.map { it.descriptor }, ordered.map { it.origin }, ListFold(items, noops), cellPoison)
    }

    fun resolveMap(points: List<ContainerPoint<MapDescriptor>>, strata: Strata, authority: AuthorityOrder): MapComposedCell {
        val ordered = foldOrder(points, strata, authority)
        val keys = ordered.flatMap { it.descriptor.removes + it.descriptor.sets.keys }.distinct()
        val leafPoisons = keys.mapNotNull { key ->
            val touching = ordered.filter { key in it.descriptor.sets || key in it.descriptor.removes }
            poison(touching, strata, authority) { p ->
                p.descriptor.sets[key]?.let { Action(valueKey(it), renderValue(it)) } ?: Action("remove", "remove")
            }?.let { LeafPoison(listOf(PoisonPathStep(key)), it) }
        }
        // A poisoned key is left out of the fold altogether.
        val poisoned = leafPoisons.map { it.path.single().key }.toSet()
        val entries = LinkedHashMap<String, EffectiveValue>()
        val noops = mutableListOf<NoopRemove>()
        ordered.forEachIndexed { i, p ->
            for (r in p.descriptor.removes) {
                if (r !in poisoned && entries.remove(r) == null) noops.add(NoopRemove(i, EffectivePrimitive(r, ResolvedPrimitive.String)))
            }
            for ((k, v) in p.descriptor.sets) if (k !in poisoned) entries[k] = v
        }
        return MapComposedCell(ordered.map { it.descriptor }, ordered.map { it.origin }, MapFold(entries, noops), null, leafPoisons)
    }

    /** Weakest first: by stratum precedence; inside one, each contributor after those it sits
     *  above; inside one contributor, Inherited before Written, then higher rank first. */
    private fun <D> foldOrder(points: List<ContainerPoint<D>>, strata: Strata, authority: AuthorityOrder): List<ContainerPoint<D>> =
        points.groupBy { strata.precedence(it.stratum) }.toSortedMap().values.flatMap { samePrecedence ->
            val byContributor = samePrecedence.groupBy { it.contributor }
            val pending = byContributor.keys.toMutableList()
            buildList {
                while (pending.isNotEmpty()) {
                    val next = pending.firstOrNull { c -> pending.none { it != c && authority.compare(c, it) == Authority.ABOVE } } ?: pending.first()
                    pending.remove(next)
                    addAll(byContributor.getValue(next).sortedWith(compareBy<ContainerPoint<D>> { it.plane == Plane.Written }.thenByDescending { it.rank }))
                }
            }
        }

    /** What one point does to an item or key: [key] compares, [value] is shown. */
    private data class Action(val key: Any, val value: String?)

    /** The poison of one item or key: its survivors, kept as the engine keeps scalar ones, that
     *  disagree; null when they agree. */
    private fun <D> poison(
        touching: List<ContainerPoint<D>>, strata: Strata, authority: AuthorityOrder, action: (ContainerPoint<D>) -> Action,
    ): ContainerPoison? {
        val top = touching.maxOf { strata.precedence(it.stratum) }
        val byContributor = touching.filter { strata.precedence(it.stratum) == top }.groupBy { it.contributor }
            .mapValues { (_, group) ->
                val written = preferWritten(group)
                val topRank = written.minOf { it.rank }
                written.filter { it.rank == topRank }
            }
        val kept = byContributor.keys.filterNot { loser -> byContributor.keys.any { it != loser && authority.compare(it, loser) == Authority.ABOVE } }
        val winning = preferWritten(kept.flatMap { byContributor.getValue(it) }).distinctBy { it.contributor to action(it).key }
        if (winning.map { action(it).key }.distinct().size < 2) return null
        val crossContributor = winning.distinctBy { it.contributor }.size > 1
        val detail = if (crossContributor) "incomparable — neither depends on the other" else "defined at the same specificity"
        val contributors = winning.map { p ->
            val head = if (crossContributor) p.contributor.id else p.keyLabel
            val value = action(p).value
            PoisonContributor(if (value != null) "$head = $value" else head, p.documentName, p.loc, p.endLoc, value)
        }
        val anchor = winning[1]
        return ContainerPoison(contributors, detail, anchor.documentName, anchor.loc, anchor.endLoc)
    }

    private fun <D> preferWritten(points: List<ContainerPoint<D>>): List<ContainerPoint<D>> =
        points.filter { it.plane == Plane.Written }.ifEmpty { points }

    private fun renderValue(v: EffectiveValue): String? = (v as? EffectivePrimitive)?.let { renderPrimitiveLiteral(it.value) }
}
