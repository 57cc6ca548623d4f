package xdcl.eval

/** An error in a document; [doc] names the document. */
data class EvalError(
    val loc: Int,
    val doc: String,
    val message: String,
    val endLoc: Int,
    val code: String? = null,
    val suggestions: DiagnosticData.Suggestions? = null,
)

/** A warning raised while composing defaults, with the other places it concerns. */
data class RegistryWarning(
    val loc: Int,
    val doc: String,
    val message: String,
    val endLoc: Int,
    val code: String,
    val related: List<RelatedLocation> = emptyList(),
)

/** Another place a warning concerns. */
data class RelatedLocation(val doc: String, val loc: Int, val endLoc: Int, val message: String)

/** One related location per poison contributor. */
fun relatedLocations(contributors: List<PoisonContributor>): List<RelatedLocation> =
    contributors.map { RelatedLocation(it.documentName, it.loc, it.endLoc, it.label) }

/** Machine-readable data attached to a diagnostic. */
sealed interface DiagnosticData {
    data class Suggestions(val names: List<String>) : DiagnosticData
}

/** Did-you-mean suggestions by edit distance. */
object DidYouMean {
    /** The [known] names within a small edit distance of [name], nearest first. */
    fun suggestNames(name: String, known: List<String>): List<String> {
        val limit = maxOf(1, name.length / 3)
        return known.filter { it != name }.map { it to distance(name, it) }
            .filter { it.second <= limit }.sortedBy { it.second }.map { it.first }
    }

    /** `; did you mean 'a'?`, `; did you mean 'a' or 'b'?`; null when there are none. */
    fun formatSuffix(suggestions: List<String>): String? {
        if (suggestions.isEmpty()) return null
        val quoted = suggestions.map { "'$it'" }
        val names = if (quoted.size == 1) quoted[0] else quoted.dropLast(1).joinToString(", ") + " or " + quoted.last()
        return "; did you mean $names?"
    }

    /** Edit distance where swapping two neighbours counts as one edit. */
    private fun distance(a: String, b: String): Int {
        val d = Array(a.length + 1) { i -> IntArray(b.length + 1) { j -> if (i == 0) j else if (j == 0) i else 0 } }
        for (i in 1..a.length) for (j in 1..b.length) {
            val cost = if (a[i - 1] == b[j - 1]) 0 else 1
            d[i][j] = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost)
            if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) d[i][j] = minOf(d[i][j], d[i - 2][j - 2] + 1)
        }
        return d[a.length][b.length]
    }
}
