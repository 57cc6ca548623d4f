/*
 * Checks how defaults from several contributions are ranked and merged: stratum comes first, then
 * the authority order given by dependsOn, then how specific the rule head is. Each contribution
 * names a stratum, a contributor and a document. The tests read composed cells back by path and
 * check which value won, which cells were poisoned and which conflict or redundancy messages were
 * raised. They also cover the one-stratum entry point with prefabs, extracting rules and prefabs
 * from a document's rules and prefabs properties, and resolving one rule into its effective entry.
 */
package xdcl.defaults

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import xdcl.data.ast.ConfigFile
import xdcl.data.ast.MapEntry
import xdcl.data.ast.MapValue
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.StringValue
import xdcl.eval.DefaultsInput
import xdcl.eval.PoisonedCell
import xdcl.eval.RecordPresenceCell
import xdcl.eval.ScopeKey
import xdcl.eval.UnionCell
import xdcl.defaults.S.anon
import xdcl.defaults.S.contribution
import xdcl.defaults.S.db
import xdcl.defaults.S.doc
import xdcl.defaults.S.id
import xdcl.defaults.S.ident
import xdcl.defaults.S.int
import xdcl.defaults.S.list
import xdcl.defaults.S.mem
import xdcl.defaults.S.one
import xdcl.defaults.S.path
import xdcl.defaults.S.registry
import xdcl.defaults.S.resolve
import xdcl.defaults.S.rule
import xdcl.defaults.S.server
import xdcl.defaults.S.str
import xdcl.defaults.S.worker

class ComposerTest {
    private val top = path(server)

    @Test fun `composes across strata and contributors`() {
        // Site outranks base, so port takes 2 and name falls back to base. app and web both set
        // tls at site and neither depends on the other, so tls is poisoned.
        val r = resolve(
            contribution("base", "ops", "base.x", doc(rule("server", "port" to int(1), "name" to str("base")))),
            contribution("site", "app", "app.x", doc(rule("server", "port" to int(2), "tls" to ident("true")))),
            contribution("site", "web", "web.x", doc(rule("server", "tls" to ident("false")))),
        )
        assertEquals(2L, r.value(top, "port"))
        assertEquals("base", r.value(top, "name"))
        val tls = assertIs<PoisonedCell>(r.cell(top, "tls"))
        // Across different contributors, each contributor is labelled by its id; within one
        // contribution, the label is the rule head instead.
        assertEquals(listOf("app = true", "web = false"), tls.contributors.map { it.label })
        assertEquals(listOf("conflicting defaults for property 'tls' on template 'Server': app = true and web = false " +
            "(incomparable — neither depends on the other)"), r.messages())
    }

    @Test fun `stratum precedence comes before authority, authority before rank`() {
        // For port, app's base value loses to ops at site even though app depends on ops. For
        // name, both values are at site and app depends on ops, so app wins. For timeout, the
        // server rule beats the Web rule on server, while worker gets 3 from the Web rule alone.
        val r = resolve(
            contribution("base", "app", "a.x", doc(rule("server", "port" to int(1)))),
            contribution("site", "ops", "o.x", doc(rule("server", "port" to int(2), "name" to str("ops")))),
            contribution("site", "app", "b.x", doc(rule("server", "name" to str("app")), rule("Web", "timeout" to int(3)),
                rule("server", "timeout" to int(4)))),
            dependsOn = mapOf("app" to setOf("ops")),
        )
        assertEquals(2L, r.value(top, "port"))
        assertEquals("app", r.value(top, "name"))
        assertEquals(4L, r.value(top, "timeout"))
        assertEquals(3L, r.value(path(worker), "timeout"))
    }

    @Test fun `a record rule reaches nested paths below the template's own nested rule`() {
        // The template's own db block sets host, overriding the acme.Db rule. port is left unset
        // by that block, so it still comes from the record rule.
        val r = one(rule("acme.Db", "host" to str("r"), "port" to int(1)), rule("server", "db" to anon("host" to str("t"))))
        val nested = path(server, "db" to db)
        assertEquals("t", r.value(nested, "host"))
        assertEquals(1L, r.value(nested, "port"))
        // The db block itself leaves a presence cell rather than a value.
        assertIs<RecordPresenceCell>(r.cell(top, "db"))
        assertEquals(emptyList(), r.messages())
    }

    @Test fun `same-specificity conflicts, branch switches and redundancy`() {
        // Both rules share one head: differing ports conflict and poison the cell, while the
        // identical tls values only warn as redundant.
        val r = one(rule("server", "port" to int(1), "tls" to ident("true")), rule("server", "port" to int(2), "tls" to ident("true")))
        assertEquals(listOf("template 'server' = 1", "template 'server' = 2"), assertIs<PoisonedCell>(r.cell(top, "port")).contributors.map { it.label })
        // Sorted because both findings land among the warnings in no fixed order.
        assertEquals(listOf(
            "conflicting defaults for property 'port' on template 'Server': template 'server' = 1 and template 'server' = 2 (defined at the same specificity)",
            "redundant default for property 'tls' on template 'Server': template 'server' = true repeats an identical contribution at the same specificity (W-DEFAULT-REDUNDANT)",
        ), r.environment.warnings.map { it.message }.sorted())

        // One contributor picks a record branch and an unrelated one picks the scalar branch at
        // the same stratum, so the cell is poisoned with a branch-switch detail.
        val branches = resolve(
            contribution("site", "app", "a.x", doc(rule("server", "backend" to rule("Mem", "size" to int(1))))),
            contribution("site", "web", "w.x", doc(rule("server", "backend" to str("x")))),
        )
        assertEquals("(incomparable branch switch)", assertIs<PoisonedCell>(branches.cell(top, "backend")).detail)
        assertEquals(listOf("app = branch Mem", "web = branch String"), (branches.cell(top, "backend") as PoisonedCell).contributors.map { it.label })
        // A single branch choice stands when the only other rule sets a different property.
        val agreed = one(rule("server", "backend" to rule("Mem")), rule("Web", "timeout" to int(1)))
        assertEquals(mem, assertIs<UnionCell>(agreed.cell(top, "backend")).branch)
    }

    @Test fun `the one-stratum form`() {
        val big = rule("server", "name" to str("big"))
        // The rule head big names the prefab, so the prefab body's name joins the rule's own port,
        // all within the single stratum base.
        val r = DefaultsComposer.resolve(registry, listOf(DefaultsInput("a", listOf(rule("big", "port" to int(1))))), "base",
            listOf(PrefabInput("p", listOf(NamedRule("big", 0, 3, big, null)))))
        assertEquals(1L, r.value(top, "port"))
        assertEquals("big", r.value(top, "name"))
        assertEquals(listOf(StratumId("base")), r.strata.order)
    }

    @Test fun `extracts rules and prefabs from a document`() {
        val rules = listOf(rule("server", "port" to int(1)), rule("worker"))
        val prefab = rule("server")
        // The rules list holds two rules and one string; only the rules are extracted.
        val body = rule("server", "rules" to list(*rules.toTypedArray(), str("dropped")))
        // Under prefabs, key p holds a block and key q holds a string; only p becomes a prefab.
        val prefabs = PropertyAssignment(id("prefabs"), MapValue(listOf(MapEntry(StringValue("p", 0, 1), prefab),
            MapEntry(ident("q"), str("dropped"))), 0, 1))
        // The worker and unknown rules at file level are not extracted.
        val file = ConfigFile(listOf(body.copy(properties = body.properties + prefabs), rule("worker"), rule("unknown")))
        val cs = DefaultsComposer.contributionsFor("d", file, registry, StratumId("base"), ContributorId("me"))
        // Rules and prefabs come back as two separate contributions, the prefab one with an empty
        // rule list.
        assertEquals(listOf(Contribution(StratumId("base"), ContributorId("me"), "d", rules),
            Contribution(StratumId("base"), ContributorId("me"), "d", emptyList(), listOf(NamedRule("p", 0, 1, prefab, null)))), cs)
        // Given an explicit host template, extract reads its rules property even though the body
        // is headed x.
        assertEquals(listOf(DefaultsInput("d", rules)), DefaultsComposer.extract("d", ConfigFile(listOf(rule("x", "rules" to list(*rules.toTypedArray())))), registry, server))
    }

    @Test fun `the effective entry of each rule`() {
        val written = rule("server", "port" to int(1), "prot" to int(2))
        val r = one(written)
        // The undeclared prot is left out of the entry's properties.
        val entry = r.resolver.resolve(registry, written)!!
        assertEquals(ScopeKey.Template("server"), entry.key)
        assertEquals(listOf("port"), entry.properties.map { it.name })
        assertEquals(listOf("name"), r.resolver.resolve(registry, rule("worker", "name" to str("w")))!!.properties.map { it.name })
        // A head that names nothing resolves to null.
        assertNull(DefaultsComposer.ruleResolver.resolve(registry, rule("nothing")))
        // Even with no contributions, the resolver maps the rule to its first target scope,
        // server.
        assertEquals(server, DefaultsComposer.resolve(emptyList(), Strata(emptyList()), AuthorityOrder.NONE, registry).resolver.resolve(registry, written)!!.scope)
    }
}
