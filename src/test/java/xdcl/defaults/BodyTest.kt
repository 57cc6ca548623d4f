/*
 * Checks how the body of a single defaults rule is evaluated, asserting on the resulting cells and
 * on the exact diagnostics each bad assignment raises. Each test builds rules with shared helpers,
 * resolves them, then reads values by activation path and property name. A path starts at a head
 * scope, and each property-to-scope step reaches one level further down: a nested record, a union
 * branch or an extension activation. The diagnostics are compared word for word, so changing their
 * wording breaks these tests.
 */
package xdcl.defaults

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import xdcl.eval.EffectivePrimitive
import xdcl.eval.ResolvedPrimitive
import xdcl.eval.UnionCell
import xdcl.defaults.S.anon
import xdcl.defaults.S.db
import xdcl.defaults.S.disk
import xdcl.defaults.S.ident
import xdcl.defaults.S.int
import xdcl.defaults.S.list
import xdcl.defaults.S.mem
import xdcl.defaults.S.monitoring
import xdcl.defaults.S.one
import xdcl.defaults.S.path
import xdcl.defaults.S.rule
import xdcl.defaults.S.server
import xdcl.defaults.S.str

class BodyTest {
    /**
     * Paths below start from this head; with no steps it addresses the template's own properties.
     */
    private val top = path(server)

    @Test fun `a rule body contributes scalars, records, unions and activations`() {
        val r = one(rule("server", "port" to int(8080), "name" to str("a"), "tls" to ident("true"),
            "db" to anon("host" to str("h")), "backend" to rule("Mem", "size" to int(2)), "monitoring" to anon("interval" to int(5))))
        // Int literals come back as Long, and the identifier true comes back as a Bool, following
        // the declared types of port and tls.
        assertEquals(listOf(8080L, "a", true), listOf("port", "name", "tls").map { r.value(top, it) })
        assertEquals("h", r.value(path(server, "db" to db), "host"))
        // A named record value selects that union branch; its properties then sit one step down,
        // under the branch scope.
        assertEquals(mem, assertIs<UnionCell>(r.cell(top, "backend")).branch)
        assertEquals(2L, r.value(path(server, "backend" to mem), "size"))
        val monitored = path(server, "monitoring" to monitoring)
        assertEquals(5L, r.value(monitored, "interval"))
        // The activation records the stratum its rule came from, which is base in this one-rule
        // setup.
        assertEquals("base", r.environment.nodes().getValue(monitored).activationOrigins.single().stratum)
        assertEquals(emptyList(), r.messages())
    }

    @Test fun `values that fail, unknown properties and defaults about defaults`() {
        // db is assigned twice, and each assignment fails on its own: the block with a misspelt
        // host, and the bare string.
        val r = one(rule("server", "port" to str("x"), "prot" to int(1), "db" to anon("hots" to str("x")),
            "rules" to list(), "tls" to ident("maybe"), "tags" to str("t"), "db" to str("d")))
        // A failing assignment leaves no cell at all.
        assertEquals(null, r.cell(top, "port"))
        // Compared as a set, so the order of reporting is free here.
        assertEquals(setOf(
            "expected Int, found a string",
            "property 'prot' is not declared on template 'server'; did you mean 'port'?",
            "property 'hots' is not declared on record 'Db'; did you mean 'host'?",
            "a defaults rule may not assign '[default]'-typed property 'rules' (no defaults-about-defaults)",
            "expected Bool, found 'maybe'",
            "expected [String], found a string",
            "expected Db, found a string",
        ), r.environment.errors.map { it.message }.toSet())
    }

    @Test fun `union branches are chosen by name, by shape or by scalar`() {
        val r = one(
            rule("server", "backend" to anon("size" to int(1), "path" to str("p"))),
            rule("Web & Tls", "backend" to str("s")),
        )
        // The block with size and path selects Disk, and the Web & Tls rule's string does not
        // replace it.
        assertEquals(disk, assertIs<UnionCell>(r.cell(top, "backend")).branch)
        val scalar = one(rule("server", "backend" to str("s")))
        assertEquals(EffectivePrimitive("s", ResolvedPrimitive.String), (scalar.cell(top, "backend") as UnionCell).scalarValue)
        // Each rule fails differently: a shape that several branches accept with the same fewest
        // properties, a shape no branch accepts, a scalar of no branch type, and an unknown branch
        // name.
        val bad = one(rule("server", "backend" to anon("size" to int(1))), rule("server", "backend" to anon("url" to str("u"))),
            rule("server", "backend" to int(3)), rule("server", "backend" to rule("Nope")))
        // Compared as a list, so messages must appear in rule order.
        assertEquals(listOf(
            "ambiguous union record-branch default; properties {size} match branches [Mem, Disk, Tape] — name the branch: 'backend <Branch> { … }'",
            "no record branch of union [Db, Mem, Disk, Tape, String] structurally matches {url}",
            "expected Db | Mem | Disk | Tape | String, found an integer",
            "unknown value 'Nope': expected Db | Mem | Disk | Tape | String",
        ), bad.environment.errors.map { it.message })
    }

    @Test fun `extensions activate only where they apply, and only with a block`() {
        // Worker is not among monitoring's targets, and on server the value is an Int rather than
        // a block.
        val r = one(rule("worker", "monitoring" to anon("interval" to int(1))), rule("server", "monitoring" to int(1)))
        assertEquals(listOf("extension 'monitoring' does not apply to template 'Worker'",
            "extension 'monitoring' must be activated with a '{ ... }' block"), r.environment.errors.map { it.message })
        // Neither rejected activation leaves anything in the environment.
        assertTrue(r.environment.isEmpty)
    }
}
