package xdcl.eval

import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment

/**
 * A resolved schema: its templates, extensions, records and traits, and every lookup the
 * defaults resolver makes against them.
 */
class SchemaRegistry(
    private val templates: List<ResolvedTemplate>,
    private val extensions: List<ResolvedExtension> = emptyList(),
    private val records: List<ResolvedRecord> = emptyList(),
    private val traits: List<ResolvedTrait> = emptyList(),
) {
    fun allTemplates(): List<ResolvedTemplate> = templates
    fun allExtensions(): List<ResolvedExtension> = extensions
    fun allRecords(): List<ResolvedRecord> = records
    fun allTraits(): List<ResolvedTrait> = traits

    fun templatesWithRootName(name: String): List<ResolvedTemplate> = templates.filter { it.rootName == name }
    fun templatesWithSimpleName(name: String): List<ResolvedTemplate> = templates.filter { it.qname.last == name }
    fun findExtensionsByRootName(name: String): List<ResolvedExtension> = extensions.filter { it.rootName == name }
    fun extensionsWithSimpleName(name: String): List<ResolvedExtension> = extensions.filter { it.qname.last == name }
    fun recordsWithSimpleName(name: String): List<ResolvedRecord> = records.filter { it.qname.last == name }
    fun traitsWithSimpleName(name: String): List<ResolvedTrait> = traits.filter { it.qname.last == name }

    /** Traits of that simple name that may head a rule on their own. */
    fun ruleHeadTraitsWithSimpleName(name: String): List<ResolvedTrait> =
        traitsWithSimpleName(name).filterNot { it.isQuotationOnly }

    fun resolveTemplateByQName(qname: QName): ResolvedTemplate? = templates.firstOrNull { it.qname == qname }
    fun resolveExtensionByQName(qname: QName): ResolvedExtension? = extensions.firstOrNull { it.qname == qname }
    fun resolveRecord(qname: QName): ResolvedRecord? = records.firstOrNull { it.qname == qname }
    fun resolveTrait(qname: QName): ResolvedTrait? = traits.firstOrNull { it.qname == qname }

    /** Every template, extension and record carrying [trait]. */
    fun scopesWithTrait(trait: ResolvedTrait): List<ExtensibleScope> =
        templates.filter { t -> t.traits.any { it === trait } } +
            extensions.filter { e -> e.traits.any { it === trait } } +
            records.filter { r -> r.traits.any { it === trait } }

    /** Every rootname and simple name a rule head may use, rule-head traits included. */
    fun knownRuleHeadNames(): List<String> =
        (knownConcreteRuleHeadNames() + traits.filterNot { it.isQuotationOnly }.map { it.qname.last }).distinct().sorted()

    /** [knownRuleHeadNames] without traits. */
    fun knownConcreteRuleHeadNames(): List<String> =
        (templates.flatMap { listOf(it.rootName, it.qname.last) } +
            extensions.flatMap { listOf(it.rootName, it.qname.last) } +
            records.map { it.qname.last }).distinct().sorted()

    fun knownTraitNames(): List<String> = traits.map { it.qname.last }.distinct().sorted()

    /** Null when [ext] applies to [scope], else why not. */
    fun extensionApplicabilityError(ext: ResolvedExtension, scope: ExtensibleScope): String? =
        if (ext.appliesTo.any { it === scope }) null
        else "extension '${ext.rootName}' does not apply to ${getKindLabel(scope)} '${scope.qname.last}'"

    /** True when every key is a declared property of [record]. */
    fun recordBranchAcceptsKeys(keys: Set<String>, record: ResolvedRecord): Boolean {
        val declared = record.declaredProperties.map { it.name }
        return keys.all { it in declared }
    }

    /** Among the record branches accepting [keys], the one with fewest declared properties; null
     *  when none accepts or the fewest is tied. */
    fun selectUniqueBestRecordBranch(union: ResolvedUnion, keys: Set<String>): ResolvedRecord? {
        val accepting = union.branches.filterIsInstance<ResolvedRecord>().filter { recordBranchAcceptsKeys(keys, it) }
        val fewest = accepting.minOfOrNull { it.declaredProperties.size } ?: return null
        return accepting.filter { it.declaredProperties.size == fewest }.singleOrNull()
    }

    fun unknownPropertySuggestions(name: String, scope: ResolvedType): List<String> =
        DidYouMean.suggestNames(name, propertiesOf(scope).map { it.name }.sorted())

    fun unknownPropertyMessage(name: String, scope: ResolvedType): String {
        val label = (scope as? ExtensibleScope)?.let { "${getKindLabel(it)} '${it.qname.last}'" } ?: renderTypeName(scope)
        return "property '$name' is not declared on $label${DidYouMean.formatSuffix(unknownPropertySuggestions(name, scope)) ?: ""}"
    }

    private fun propertiesOf(scope: ResolvedType): List<ResolvedProperty> = when (scope) {
        is ResolvedTemplate -> scope.rootProperties
        is ResolvedExtension -> scope.rootProperties
        is ResolvedRecord -> scope.declaredProperties
        else -> emptyList()
    }

    /** The body's assignment of its template's `[default]`-typed property. */
    fun defaultRuleProperty(body: NamedBlock, host: ResolvedTemplate? = null): PropertyAssignment? =
        ruleProperty(body, host, ResolvedList(ResolvedPrimitive.default))

    /** The body's assignment of its template's `[String: default]`-typed property. */
    fun prefabRuleProperty(body: NamedBlock, host: ResolvedTemplate? = null): PropertyAssignment? =
        ruleProperty(body, host, ResolvedMap(ResolvedPrimitive.String, ResolvedPrimitive.default))

    /** The body's template is [host] when given, else the one whose rootname heads the body. */
    private fun ruleProperty(body: NamedBlock, host: ResolvedTemplate?, type: ResolvedType): PropertyAssignment? {
        val template = host ?: body.soleName?.let { templatesWithRootName(it.text).firstOrNull() } ?: return null
        val prop = template.rootProperties.firstOrNull { it.type == type } ?: return null
        return body.properties.lastOrNull { it.name.name == prop.name }
    }
}
