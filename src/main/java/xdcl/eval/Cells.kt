package xdcl.eval

/** The resolved default of one property at one activation path. */
sealed interface DefaultsCell

/** A scalar or record-valued default, with the rule and stratum it came from. */
data class ResolvedDefault(
    val value: EffectiveValue,
    val source: ScopeKey,
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val stratum: String,
) : DefaultsCell

/** The selected branch of a union property, with its value when the branch is a scalar.
 *  [prefab] names the prefab the cell was inherited from. */
data class UnionCell(
    val branch: ResolvedType,
    val scalarValue: EffectiveValue?,
    val source: ScopeKey,
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val stratum: String,
    val prefab: String?,
) : DefaultsCell

/** A record property that some rule made present. */
data class RecordPresenceCell(
    val source: ScopeKey,
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val stratum: String,
    val prefab: String?,
) : DefaultsCell

/** A list property composed from its contributions; [descriptors] and [origins] in fold order. */
data class ListComposedCell(
    val descriptors: List<ListDescriptor>,
    val origins: List<ContainerOrigin>,
    val fold: ListFold,
    val cellPoison: ContainerPoison?,
) : DefaultsCell

/** A map property composed from its contributions; [leafPoisons] name the keys left out. */
data class MapComposedCell(
    val descriptors: List<MapDescriptor>,
    val origins: List<ContainerOrigin>,
    val fold: MapFold,
    val cellPoison: ContainerPoison?,
    val leafPoisons: List<LeafPoison>,
) : DefaultsCell

/** A property whose contributors disagree with no precedence between them. */
data class PoisonedCell(val property: String, val contributors: List<PoisonContributor>, val detail: String) : DefaultsCell

/** Where one container contribution came from. */
data class ContainerOrigin(
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val scope: ScopeKey,
    val stratum: String,
    val label: String,
)

/** A `remove` that found nothing to take away: the remover's index in the origins, and its target. */
data class NoopRemove(val removerIndex: Int, val target: EffectiveValue)

/** The composed list. */
data class ListFold(val items: List<EffectiveValue>, val noopRemoves: List<NoopRemove>)

/** The composed map, in insertion order. */
data class MapFold(val entries: Map<String, EffectiveValue>, val noopRemoves: List<NoopRemove>)

/** A disagreement inside a container, anchored at its second contributor. */
data class ContainerPoison(
    val contributors: List<PoisonContributor>,
    val detail: String,
    val anchorDocumentName: String,
    val anchorLoc: Int,
    val anchorEndLoc: Int,
)

/** A poison at one key of a map. */
data class LeafPoison(val path: List<PoisonPathStep>, val poison: ContainerPoison)

data class PoisonPathStep(val key: String)

/** `""` for an empty path, else ` at key "k"` per step. */
fun renderPoisonPath(path: List<PoisonPathStep>): String = path.joinToString("") { " at key \"${it.key}\"" }

/** One side of a poison: its label, where it was written, and its rendered value when primitive. */
data class PoisonContributor(val label: String, val documentName: String, val loc: Int, val endLoc: Int, val value: String?)
