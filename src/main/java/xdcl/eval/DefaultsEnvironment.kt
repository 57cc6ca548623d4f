package xdcl.eval

/** Where and in which stratum a rule activated an extension. */
data class ActivationOrigin(val documentName: String, val loc: Int, val endLoc: Int, val stratum: String)

/**
 * The composed defaults: per activation path, its cells by property name and the activations of
 * its extension, with the diagnostics raised composing them.
 */
class DefaultsEnvironment private constructor(
    private val nodes: Map<ActivationPath, Node>,
    val errors: List<EvalError>,
    val warnings: List<RegistryWarning>,
) {
    /** What one path holds. */
    data class Node(val cells: Map<String, DefaultsCell>, val activationOrigins: List<ActivationOrigin>)

    val isEmpty: Boolean get() = nodes.isEmpty()

    fun nodes(): Map<ActivationPath, Node> = nodes

    fun withExtraDiagnostics(errors: List<EvalError>, warnings: List<RegistryWarning>): DefaultsEnvironment =
        DefaultsEnvironment(nodes, this.errors + errors, this.warnings + warnings)

    companion object {
        val EMPTY = DefaultsEnvironment(emptyMap(), emptyList(), emptyList())

        fun ofPaths(
            cells: Map<ActivationPath, Map<String, DefaultsCell>>,
            errors: List<EvalError>,
            warnings: List<RegistryWarning>,
            activationOrigins: Map<ActivationPath, List<ActivationOrigin>>,
        ): DefaultsEnvironment {
            val paths = cells.keys + activationOrigins.keys
            return DefaultsEnvironment(paths.associateWith { Node(cells[it] ?: emptyMap(), activationOrigins[it] ?: emptyList()) }, errors, warnings)
        }
    }
}
