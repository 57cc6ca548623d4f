/*
 * Tests prefabs, which are named blocks in a document's `prefabs` map. They can stand as a rule
 * head, as a nested value, or as an extension activation. Resolved cells record which prefab they
 * came from. A prefab can be poisoned by a cycle or by conflicting definitions, can target the
 * wrong kind of declaration, or can collide with a template rootname. A conflict between
 * contributors can also be settled by their dependency order.
 */
package xdcl.defaults

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import xdcl.eval.RecordPresenceCell
import xdcl.eval.UnionCell
import xdcl.defaults.S.anon
import xdcl.defaults.S.contribution
import xdcl.defaults.S.db
import xdcl.defaults.S.doc
import xdcl.defaults.S.int
import xdcl.defaults.S.monitoring
import xdcl.defaults.S.one
import xdcl.defaults.S.path
import xdcl.defaults.S.resolve
import xdcl.defaults.S.rule
import xdcl.defaults.S.server
import xdcl.defaults.S.str

class PrefabsTest {
    private val top = path(server)
    /**
     * "big" targets the server template with an empty db block, "local" targets acme.Db, and "mon"
     * targets the monitoring extension.
     */
    private val prefabs = mapOf(
        "big" to rule("server", "port" to int(9), "name" to str("big"), "db" to anon()),
        "local" to rule("acme.Db", "host" to str("localhost")),
        "mon" to rule("monitoring", "interval" to int(30)),
    )

    @Test fun `prefabs serve as rule heads, values and activations`() {
        // Heading a rule with "big" merges the prefab with the rule, and the rule's port 1
        // overrides 9. "local" used as the db value supplies the host, with port 2 added. "mon"
        // activates the monitoring extension.
        val r = one(rule("big", "port" to int(1)), rule("server", "db" to rule("local", "port" to int(2)), "mon" to anon()),
            rule("worker", "name" to str("w")), prefabs = prefabs)
        assertEquals(listOf(1L, "big"), listOf(r.value(top, "port"), r.value(top, "name")))
        val nested = path(server, "db" to db)
        assertEquals(listOf("localhost", 2L), listOf(r.value(nested, "host"), r.value(nested, "port")))
        // The prefab's empty db block shows up as a presence cell, not a primitive value.
        assertIs<RecordPresenceCell>(r.cell(top, "db"))
        assertEquals(30L, r.value(path(server, "monitoring" to monitoring), "interval"))
        assertEquals(emptyList(), r.messages())
    }

    @Test fun `union values through prefabs, and cells stamped with their prefab`() {
        // "local" given to a union property selects the Db branch from the prefab's head.
        val r = one(rule("big"), rule("server", "backend" to rule("local")), prefabs = prefabs)
        assertEquals("big", assertIs<RecordPresenceCell>(r.cell(top, "db")).prefab)
        val branch = assertIs<UnionCell>(r.cell(top, "backend"))
        assertEquals(db, branch.branch)
        assertEquals("localhost", r.value(path(server, "backend" to db), "host"))
    }

    @Test fun `poisoned, cyclic, wrong-kind and misheaded prefabs`() {
        // Two contributions in the same stratum with no dependency both define "dup", which
        // poisons it. The other entries give a self-referencing prefab, trait and intersection
        // heads, a prefab named like the template rootname, and "big" used as an activation and as
        // a value.
        val r = resolve(
            contribution("site", "app", "a.x", doc(rule("dup"), rule("loop"), rule("server", "big" to anon(), "db" to rule("big")),
                prefabs = prefabs + mapOf("dup" to rule("server", "port" to int(1)), "loop" to rule("loop"),
                    "w" to rule("Web"), "both" to rule("Web & Tls"), "server" to rule("server")))),
            contribution("site", "web", "w.x", doc(prefabs = mapOf("dup" to rule("server", "port" to int(2))))),
        )
        // Compared as a set, since the order of the messages is not what is under test.
        assertEquals(setOf(
            "references poisoned prefab 'loop' (via a cycle through prefab 'loop')",
            "a prefab head must name a template, extension, or record; 'Web' is a trait",
            "a prefab head must be a single template, extension, or record name; 'Web & Tls' is a trait intersection",
            "references poisoned prefab 'dup' (via conflicting definitions in 'a.x' (site) and 'w.x' (site))",
            "prefab 'big' targets template 'Server' — not usable as an extension activation",
            "prefab 'big' targets template 'Server' — not usable as a value",
            "prefab 'server' has the name of template rootname 'server', which a rule head 'server' names instead (W-PREFAB-SHADOWED)",
        ), r.messages().toSet())
        // With app depending on web, the two "dup" definitions are ranked instead of poisoned, and
        // app's port 1 wins.
        val ordered = resolve(
            contribution("site", "app", "a.x", doc(rule("dup"), prefabs = mapOf("dup" to rule("server", "port" to int(1))))),
            contribution("site", "web", "w.x", doc(prefabs = mapOf("dup" to rule("server", "port" to int(2))))),
            dependsOn = mapOf("app" to setOf("web")),
        )
        assertEquals(1L, ordered.value(top, "port"))
    }
}
