/*
 * Tests how list and map properties compose across contributions: removes that cancel lower items
 * or keys, a remove that finds nothing to cancel, and disagreements that poison a whole list or a
 * single map key. Each test builds contributions with the `S` fixtures, resolves them, then reads
 * cells at the top-level server path. The reads go through the local helpers, which also check
 * each cell's kind.
 */
package xdcl.defaults

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import xdcl.eval.EffectivePrimitive
import xdcl.eval.ListComposedCell
import xdcl.eval.MapComposedCell
import xdcl.defaults.S.contribution
import xdcl.defaults.S.doc
import xdcl.defaults.S.list
import xdcl.defaults.S.map
import xdcl.defaults.S.path
import xdcl.defaults.S.remove
import xdcl.defaults.S.resolve
import xdcl.defaults.S.rule
import xdcl.defaults.S.server
import xdcl.defaults.S.str

class ContainersTest {
    private val top = path(server)
    /**
     * `assertIs` checks the cell's kind and returns it already cast. A missing cell is null, so it
     * fails the test the same way a cell of the wrong kind does.
     */
    private fun DefaultsResolution.list(prop: String) = assertIs<ListComposedCell>(cell(top, prop))
    private fun DefaultsResolution.map(prop: String) = assertIs<MapComposedCell>(cell(top, prop))
    /**
     * Unwraps each folded item into its primitive value. The cast throws if an item is not an
     * `EffectivePrimitive`.
     */
    private fun ListComposedCell.items() = fold.items.map { (it as EffectivePrimitive).value }

    @Test fun `lists and maps compose with removes`() {
        val r = resolve(
            contribution("base", "ops", "b.x", doc(rule("server", "tags" to list(str("a"), str("b")), "labels" to map("x" to str("1"), "y" to str("2"))))),
            contribution("site", "app", "s.x", doc(rule("server", "tags" to list(remove(str("a")), str("c")), "labels" to map("x" to remove(), "z" to str("3"))))),
        )
        // Base gives [a, b] and site removes "a" and adds "c", which leaves [b, c].
        assertEquals(listOf("b", "c"), r.list("tags").items())
        // Origins follow stratum order, base below site, with one entry per contributing document.
        assertEquals(listOf("b.x", "s.x"), r.list("tags").origins.map { it.documentName })
        // Site removes key x, base's y survives and site adds z, so the map is {y=2, z=3}.
        assertEquals(mapOf("y" to "2", "z" to "3"), r.map("labels").fold.entries.mapValues { (it.value as EffectivePrimitive).value })
        assertEquals(emptyList(), r.messages())
    }

    /**
     * Both contributions share the site stratum, so only `dependsOn` orders them. Because app
     * depends on ops, ops lies below app.
     */
    @Test fun `a remove that matches nothing below it`() {
        val r = resolve(
            contribution("site", "app", "s.x", doc(rule("server", "tags" to list(remove(str("z")), str("a")), "labels" to map("k" to remove())))),
            contribution("site", "ops", "o.x", doc(rule("server", "tags" to list(str("z"))))),
            dependsOn = mapOf("app" to setOf("ops")),
        )
        // The remove of "z" consumes ops's "z", so it raises no warning and only app's "a" is
        // left. The key remove on 'labels' finds nothing below it, so it gives the single warning.
        assertEquals(listOf("a"), r.list("tags").items())
        assertEquals(listOf(
            "'remove' \"k\" in property 'labels' on template 'Server' (s.x, site) matches nothing below it (W-COMPOSE-NOOP-REMOVE)",
        ), r.messages())
    }

    /**
     * app and web share a stratum and neither depends on the other, so their contributions cannot
     * be ranked.
     */
    @Test fun `disagreements poison the list or the map key`() {
        val r = resolve(
            contribution("site", "app", "a.x", doc(rule("server", "tags" to list(str("x")), "labels" to map("k" to str("1"), "j" to str("2"))))),
            contribution("site", "web", "w.x", doc(rule("server", "tags" to list(remove(str("x"))), "labels" to map("k" to str("2"))))),
        )
        // A list disagreement poisons the whole cell; `!!` fails the test if no poison was
        // recorded.
        val poison = r.list("tags").cellPoison!!
        assertEquals(listOf("app = \"x\"", "web = remove \"x\""), poison.contributors.map { it.label })
        assertEquals("w.x", poison.anchorDocumentName)
        val labels = r.map("labels")
        assertEquals(setOf("j"), labels.fold.entries.keys)
        // A map disagreement poisons only key k, so j survives and the cell itself stays
        // unpoisoned.
        assertNull(labels.cellPoison)
        // Compared as sets, so the order of the two messages does not matter.
        assertEquals(setOf(
            "conflicting defaults for property 'tags' on template 'Server': app = \"x\" and web = remove \"x\" (incomparable — neither depends on the other)",
            "conflicting defaults for property 'labels' at key \"k\" on template 'Server': app = \"1\" and web = \"2\" (incomparable — neither depends on the other)",
        ), r.messages().toSet())

        // Two rules in one document disagree on key k. The expected poison lists only those two
        // 'server' rules; the "Web & Tls" rule's "3" is not among its contributors.
        val within = S.one(rule("server", "labels" to map("k" to str("1"))), rule("server", "labels" to map("k" to remove())),
            rule("Web & Tls", "labels" to map("k" to str("3"))))
        assertEquals(listOf("template 'server' = \"1\"", "template 'server' = remove"),
            within.map("labels").leafPoisons.single().poison.contributors.map { it.label })
    }
}
