/*
 * Gives the defaults tests a small fixed schema and terse builders for parsed documents. Traits,
 * records, a template pair and an extension feed one `SchemaRegistry`, which every contribution
 * and resolution uses. The builders return AST nodes whose offsets come from one shared counter,
 * so no two nodes overlap. `contribution` and `resolve` wrap `DefaultsComposer` with the two
 * strata base < site. The top-level extensions then read cells, values and messages back out of a
 * resolution.
 */
package xdcl.defaults

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.ConfigFile
import xdcl.data.ast.Identifier
import xdcl.data.ast.IdentifierValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapEntry
import xdcl.data.ast.MapValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.QualifiedName
import xdcl.data.ast.RemoveValue
import xdcl.data.ast.StringValue
import xdcl.data.ast.Value
import xdcl.eval.ActivationPath
import xdcl.eval.DefaultsCell
import xdcl.eval.DefaultsInput
import xdcl.eval.EffectivePrimitive
import xdcl.eval.ExtensibleScope
import xdcl.eval.QName
import xdcl.eval.ResolvedDefault
import xdcl.eval.ResolvedExtension
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedPrimitive.Bool
import xdcl.eval.ResolvedPrimitive.Int
import xdcl.eval.ResolvedPrimitive.String
import xdcl.eval.ResolvedPrimitive.default
import xdcl.eval.ResolvedProperty
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedTemplate
import xdcl.eval.ResolvedTrait
import xdcl.eval.ResolvedUnion
import xdcl.eval.SchemaRegistry
import xdcl.eval.Step

/** A small schema and terse builders of parsed documents for the tests. */
object S {
    /**
     * Splits dotted text into parts, so "acme.Db" becomes ["acme", "Db"].
     */
    fun q(text: kotlin.String) = QName(text.split('.'))
    fun p(name: kotlin.String, type: xdcl.eval.ResolvedType) = ResolvedProperty(name, type)

    val web = ResolvedTrait(q("acme.Web"), listOf(p("timeout", Int)))
    val tls = ResolvedTrait(q("acme.Tls"), listOf(p("cert", String)))
    val policy = ResolvedTrait(q("acme.Policy"), listOf(p("policies", ResolvedList(default))))
    /**
     * Db carries the Web trait, so rules headed "Web" also reach Db scopes.
     */
    val db = ResolvedRecord(q("acme.Db"), listOf(p("host", String), p("port", Int)), listOf(web))
    val mem = ResolvedRecord(q("acme.Mem"), listOf(p("size", Int)))
    val disk = ResolvedRecord(q("acme.Disk"), listOf(p("size", Int), p("path", String)))
    val tape = ResolvedRecord(q("acme.Tape"), listOf(p("size", Int)))
    /**
     * Shares the simple name Db with acme.Db, which makes a bare "Db" head ambiguous.
     */
    val otherDb = ResolvedRecord(q("other.Db"), listOf(p("url", String)))
    /**
     * No template or record in this schema carries Pooled. It is still registered, so it can head
     * a rule.
     */
    val pooled = ResolvedTrait(q("acme.Pooled"), listOf(p("pool", db)))
    /**
     * The `rules` list and `prefabs` map are where `doc` places a document's rule blocks and
     * prefab blocks.
     */
    val rules = listOf(p("rules", ResolvedList(default)), p("prefabs", ResolvedMap(String, default)))
    /**
     * Server is the only template carrying both Web and Tls, so a "Web & Tls" rule can reach it
     * and not worker.
     */
    val server = ResolvedTemplate(q("acme.Server"), "server", listOf(
        p("name", String), p("port", Int), p("tls", Bool), p("tags", ResolvedList(String)),
        p("labels", ResolvedMap(String, String)), p("db", db), p("backend", ResolvedUnion(listOf(db, mem, disk, tape, String))),
    ) + rules, listOf(web, tls, policy))
    val worker = ResolvedTemplate(q("acme.Worker"), "worker", listOf(p("name", String)) + rules, listOf(web))
    /**
     * The extension lists server as the template it applies to.
     */
    val monitoring = ResolvedExtension(q("acme.Monitoring"), "monitoring", listOf(p("interval", Int)), listOf(server))
    /**
     * Arguments run templates, extensions, records, traits.
     */
    val registry = SchemaRegistry(listOf(server, worker), listOf(monitoring), listOf(db, mem, disk, tape, otherDb), listOf(web, tls, policy, pooled))

    /**
     * Lives in a singleton, so it keeps growing across every test in the run and is never reset.
     */
    private var at = 0
    /**
     * Returns the current offset and then skips past the node plus one gap. For example, with
     * at=0, span(4) returns 0 and leaves at=5.
     */
    private fun span(n: kotlin.Int = 1): kotlin.Int = at.also { at += n + 1 }
    /**
     * The identifier ends exactly name.length after its start.
     */
    fun id(name: kotlin.String) = span(name.length).let { Identifier(name, it, it + name.length) }
    fun qn(text: kotlin.String) = QualifiedName(text.split('.').map(::id))
    fun str(v: kotlin.String): Value = span().let { StringValue(v, it, it + 1) }
    fun int(v: Long): Value = span().let { IntValue(v, it, it + 1) }
    fun ident(v: kotlin.String): Value = span().let { IdentifierValue(v, it, it + 1) }
    fun list(vararg e: Value): Value = span().let { ListValue(e.toList(), it, it + 1) }
    fun remove(v: Value? = null): Value = span().let { RemoveValue(v, it, it + 1) }
    /**
     * Each map key becomes an `IdentifierValue` through `ident`, with its own span.
     */
    fun map(vararg e: Pair<kotlin.String, Value>): Value =
        span().let { MapValue(e.map { (k, v) -> MapEntry(ident(k), v) }, it, it + 1) }
    fun props(e: Array<out Pair<kotlin.String, Value>>) = e.map { (k, v) -> PropertyAssignment(id(k), v) }
    fun anon(vararg e: Pair<kotlin.String, Value>): Value = span().let { AnonymousBlock(props(e), it, it + 1) }
    /**
     * The head splits on " & " into one qualified name per intersection component. "Web & Tls"
     * gives two components, while "acme.Db" gives one component of two identifiers.
     */
    fun rule(head: kotlin.String, vararg e: Pair<kotlin.String, Value>) =
        span().let { NamedBlock(head.split(" & ").map(::qn), props(e), it, it + 1) }

    /** A server document holding [rules] and [prefabs]. */
    fun doc(vararg rules: NamedBlock, prefabs: Map<kotlin.String, NamedBlock> = emptyMap()) = ConfigFile(listOf(rule("server",
        "rules" to list(*rules), "prefabs" to map(*prefabs.map { it.key to it.value }.toTypedArray()))))

    /**
     * Turns one parsed document into the contributions it makes, tagged with its stratum and
     * contributor.
     */
    fun contribution(stratum: kotlin.String, contributor: kotlin.String, name: kotlin.String, file: ConfigFile) =
        DefaultsComposer.contributionsFor(name, file, registry, StratumId(stratum), ContributorId(contributor))

    /** Resolve base < site with [dependsOn] between contributors. */
    fun resolve(vararg cs: List<Contribution>, dependsOn: Map<kotlin.String, Set<kotlin.String>> = emptyMap()) =
        DefaultsComposer.resolve(cs.flatMap { it }, Strata(listOf(StratumId("base"), StratumId("site"))),
            AuthorityOrder(dependsOn.map { (k, v) -> ContributorId(k) to v.map(::ContributorId).toSet() }.toMap()), registry)

    /** One document "a" in one stratum. */
    fun one(vararg rules: NamedBlock, prefabs: Map<kotlin.String, NamedBlock> = emptyMap()) =
        resolve(contribution("base", "base", "a", doc(*rules, prefabs = prefabs)))

    /**
     * A head scope followed by (property, scope) steps. For example, path(server, "db" to db) is
     * the db record under server.
     */
    fun path(head: ExtensibleScope, vararg steps: Pair<kotlin.String, ExtensibleScope>) =
        ActivationPath(head, steps.map { Step(it.first, it.second) })
}

/**
 * Null when no node exists at the path or the node has no cell for the property.
 */
fun DefaultsResolution.cell(path: ActivationPath, prop: String): DefaultsCell? = environment.nodes()[path]?.cells?.get(prop)
/**
 * Null unless the cell is a `ResolvedDefault` holding a primitive, so other cell kinds read as
 * null.
 */
fun DefaultsResolution.value(path: ActivationPath, prop: String): Any? = ((cell(path, prop) as? ResolvedDefault)?.value as? EffectivePrimitive)?.value
/**
 * All errors come before all warnings, each group in its recorded order.
 */
fun DefaultsResolution.messages(): List<String> = environment.errors.map { it.message } + environment.warnings.map { it.message }
