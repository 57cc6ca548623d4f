/*
 * Tests how rule heads resolve against the schema. It checks misspelled, ambiguous and qualified
 * names, traits that cannot head a rule alone, and trait intersections. A bad head yields a
 * diagnostic with a code, suggestions or the document name, while valid rules in the same document
 * still apply. Trait heads fan out to every scope carrying the trait, and an intersection reaches
 * only scopes carrying all its components.
 */
package xdcl.defaults

import kotlin.test.Test
import kotlin.test.assertEquals
import xdcl.eval.DiagnosticData
import xdcl.defaults.S.anon
import xdcl.defaults.S.db
import xdcl.defaults.S.int
import xdcl.defaults.S.one
import xdcl.defaults.S.path
import xdcl.defaults.S.rule
import xdcl.defaults.S.server
import xdcl.defaults.S.str
import xdcl.defaults.S.worker

class HeadsTest {
    @Test fun `rule heads resolve or say why not`() {
        // "servr" gets a did-you-mean error, while "Server" resolves to the template, so port
        // comes from the second rule.
        val r = one(rule("servr", "port" to int(1)), rule("Server", "port" to int(2)))
        assertEquals(2L, r.value(path(server), "port"))
        val error = r.environment.errors.single()
        assertEquals("unknown target 'servr' in a defaults rule; did you mean 'server'?", error.message)
        assertEquals("C-DID-YOU-MEAN", error.code)
        // The document name "a" is the one `one` gives its single contribution.
        assertEquals("a", error.doc)
    }

    @Test fun `ambiguous, qualified and quotation-only heads`() {
        // Only "acme.Db" resolves. The other heads exercise ambiguity, a misspelled qualified
        // name, a qualified rootname and a lone-trait head.
        val r = one(rule("Db"), rule("acme.Db", "host" to str("h")), rule("acme.Dbb"), rule("acme.server"),
            rule("Policy"), rule("acme.Policy"))
        assertEquals("h", r.value(path(db), "host"))
        val errors = r.environment.errors
        assertEquals("ambiguous target 'Db' in a defaults rule; it matches acme.Db, other.Db — qualify the name to disambiguate", errors[0].message)
        assertEquals(DiagnosticData.Suggestions(listOf("acme.Db", "other.Db")), errors[0].suggestions)
        assertEquals("unknown target 'acme.Dbb' in a defaults rule; did you mean 'acme.Db'?", errors[1].message)
        // A qualified head must use the declared name "Server", not the rootname "server".
        assertEquals("unknown target 'acme.server' in a defaults rule; a qualified rule head names a declaration by its declared name; " +
            "did you mean 'acme.Server'?", errors[2].message)
        // Counts the two Policy errors by prefix, so their position in the list does not matter.
        assertEquals(2, errors.count { it.message.startsWith("trait 'Policy' cannot head a defaults rule on its own") }
                + errors.count { it.message.startsWith("trait 'acme.Policy' cannot head") })
    }

    @Test fun `traits fan out, intersections narrow`() {
        // Server carries both Web and Tls, so the intersection rule sets its timeout to 2. Worker
        // and Db carry only Web and keep 1.
        val r = one(rule("Web", "timeout" to int(1)), rule("Web & Tls", "timeout" to int(2), "cert" to str("c")))
        assertEquals(2L, r.value(path(server), "timeout"))
        assertEquals("c", r.value(path(server), "cert"))
        assertEquals(1L, r.value(path(worker), "timeout"))
        assertEquals(1L, r.value(path(db), "timeout"))
        assertEquals(emptyList(), r.messages())
        // A trait no scope carries still reports the misspellings of its nested blocks.
        assertEquals(listOf("property 'hots' is not declared on record 'Db'; did you mean 'host'?"),
            one(rule("Pooled", "pool" to anon("hots" to str("h")))).messages())
    }

    @Test fun `bad intersection components`() {
        // Each bad head yields exactly one message, in the same order as the rules.
        val r = one(rule("Web & Web"), rule("Web & Mem"), rule("Web & Tlz"), rule("Web & acme.Tlz"), rule("Web & Db"))
        assertEquals(listOf(
            "repeated component 'Web' in a trait intersection; '&' is idempotent, so each trait may appear once",
            "record 'Mem' cannot be combined in a trait intersection",
            "unknown target 'Tlz' in a defaults rule; did you mean 'Tls'?",
            "unknown target 'acme.Tlz' in a defaults rule; did you mean 'acme.Tls'?",
            "ambiguous target 'Db' in a defaults rule; it matches acme.Db, other.Db — qualify the name to disambiguate",
        ), r.messages())
    }
}
