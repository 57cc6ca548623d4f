/*
 * Runs defaults composition end to end on a hand-built schema and two hand-written parsed
 * documents. A base document and a site document become contributions from two contributors in
 * strata base < site. These are resolved without any authority order, and the program prints every
 * resolved cell by its path, then the errors and the warnings.
 */
package xdcl.example

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.ConfigFile
import xdcl.data.ast.Identifier
import xdcl.data.ast.IntValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.QualifiedName
import xdcl.data.ast.RemoveValue
import xdcl.data.ast.StringValue
import xdcl.data.ast.Value
import xdcl.defaults.AuthorityOrder
import xdcl.defaults.ContributorId
import xdcl.defaults.DefaultsComposer
import xdcl.defaults.Strata
import xdcl.defaults.StratumId
import xdcl.eval.EffectivePrimitive
import xdcl.eval.ListComposedCell
import xdcl.eval.QName
import xdcl.eval.RecordPresenceCell
import xdcl.eval.ResolvedDefault
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedPrimitive
import xdcl.eval.ResolvedProperty
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedTemplate
import xdcl.eval.SchemaRegistry
import xdcl.eval.renderPrimitiveLiteral

// Parsed syntax, written by hand: no parser is part of the library. Offsets are left at 0.
private fun name(n: String) = Identifier(n, 0, 0)
/**
 * Builds a rule with a single-component head and zero offsets.
 */
private fun block(head: String, vararg props: Pair<String, Value>) =
    NamedBlock(listOf(QualifiedName(listOf(name(head)))), props.map { PropertyAssignment(name(it.first), it.second) }, 0, 0)
private fun list(vararg items: Value) = ListValue(items.toList(), 0, 0)
private fun str(s: String) = StringValue(s, 0, 0)

/**
 * Expected results: port 8080 from site, db host from base, and tags [a, c], because site removes
 * "b" and adds "c". Site also removes "x", which base never adds.
 */
fun main() {
    // A template `server` with a record property, a list property and its `[default]` rule list.
    val db = ResolvedRecord(QName(listOf("demo", "Db")), listOf(ResolvedProperty("host", ResolvedPrimitive.String)))
    // `rules` has element type `default`, which is where each document's rule blocks go.
    val server = ResolvedTemplate(QName(listOf("demo", "Server")), "server", listOf(
        ResolvedProperty("port", ResolvedPrimitive.Int), ResolvedProperty("db", db),
        ResolvedProperty("tags", ResolvedList(ResolvedPrimitive.String)),
        ResolvedProperty("rules", ResolvedList(ResolvedPrimitive.default))))
    val registry = SchemaRegistry(listOf(server), records = listOf(db))

    val base = ConfigFile(listOf(block("server", "rules" to list(block("server", "port" to IntValue(80, 0, 0),
        "db" to AnonymousBlock(listOf(PropertyAssignment(name("host"), str("db.local"))), 0, 0), "tags" to list(str("a"), str("b")))))))
    val site = ConfigFile(listOf(block("server", "rules" to list(block("server", "port" to IntValue(8080, 0, 0),
        "tags" to list(RemoveValue(str("b"), 0, 0), RemoveValue(str("x"), 0, 0), str("c")))))))

    // Each document yields its own contributions, and the two lists are joined.
    val contributions = DefaultsComposer.contributionsFor("base.xdcl", base, registry, StratumId("base"), ContributorId("ops")) +
        DefaultsComposer.contributionsFor("site.xdcl", site, registry, StratumId("site"), ContributorId("app"))
    // No contributor depends on another, so the base-below-site stratum order alone ranks the two
    // documents.
    val resolution = DefaultsComposer.resolve(contributions, Strata(listOf(StratumId("base"), StratumId("site"))), AuthorityOrder.NONE, registry)

    // Sorting by path size prints the top-level scope before nested scopes such as the db record.
    for ((path, node) in resolution.environment.nodes().entries.sortedBy { it.key.size }) {
        // Uses the last part of the head's name plus each step's property, so the db host prints
        // as "Server.db.host".
        val at = (listOf(path.head.qname.last) + path.steps.map { it.property }).joinToString(".")
        for ((property, cell) in node.cells) {
            // Primitive defaults show their stratum, lists show their folded items, and record
            // presence shows a placeholder. Any other cell kind falls back to `toString`.
            val shown = when (cell) {
                is ResolvedDefault -> "${renderPrimitiveLiteral((cell.value as EffectivePrimitive).value)} (from ${cell.stratum})"
                is ListComposedCell -> cell.fold.items.joinToString(", ", "[", "]") { renderPrimitiveLiteral((it as EffectivePrimitive).value) }
                is RecordPresenceCell -> "{ ... } (from ${cell.stratum})"
                else -> cell.toString()
            }
            println("$at.$property = $shown")
        }
    }
    // Prints errors first, then warnings, each tagged with the name of the document it came from.
    for (e in resolution.environment.errors) println("error: ${e.doc}: ${e.message}")
    for (w in resolution.environment.warnings) println("warning: ${w.doc}: ${w.message}")
}
