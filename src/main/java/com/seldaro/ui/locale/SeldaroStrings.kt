package com.seldaro.ui.locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Central locale service. Resolution order: tenant override → server bundle → authored bundle
 * → English fallback → key.
 *
 * `currentLanguage` starts at "en" and is re-seeded by [applyConfig]. Every change bumps
 * [revision] so observers can re-resolve when strings arrive or the language switches.
 */
object SeldaroStrings {

    /** The locale config last applied via [applyConfig]. */
    private var localeConfig: LocaleConfig? = null
    /**
     * This is null until applyConfig runs, and null again after reset.
     */
    fun getLocaleConfig(): LocaleConfig? = localeConfig

    private val _revision = MutableStateFlow(0)
    /**
     * Each mutator bumps this counter. setLanguage does not, so language changes must be observed
     * through currentLanguage.
     */
    val revision: StateFlow<Int> = _revision

    private val _currentLanguage = MutableStateFlow("en")
    /**
     * This starts at "en", and reset restores it. applyConfig replaces it with the config's
     * defaultLanguage.
     */
    val currentLanguage: StateFlow<String> = _currentLanguage

    // language -> module -> (key -> value)
    private val bundles = mutableMapOf<String, MutableMap<String, Map<String, String>>>()
    // language -> flat dotted "module.key" -> value
    private val serverBundles = mutableMapOf<String, MutableMap<String, String>>()
    /**
     * Overrides are keyed "module.key" and apply in every language, ahead of all bundles.
     */
    private var overrides: Map<String, String> = emptyMap()
    /** Dynamic vocabulary terms for the `vocab` module. */
    private var vocabulary: Map<String, String> = emptyMap()

    private fun bumpRevision() { _revision.value = _revision.value + 1 }

    /**
     * This leaves revision unchanged.
     */
    fun setLanguage(language: String) { _currentLanguage.value = language }

    /** Resolve a key in a module for the current language. */
    fun resolve(module: String, key: String): String = resolveInternal(module, key)

    /**
     * Count-aware resolution. Looks for `<key>.zero` / `<key>.one` / `<key>.other` variants,
     * falling back to the plain [key], and substitutes `{count}`.
     */
    fun resolve(module: String, key: String, count: Int): String {
        // Negative counts and counts above 1 both map to "other". For example, a count of 5 looks
        // up "<key>.other".
        val suffix = when (count) {
            0 -> "zero"
            1 -> "one"
            else -> "other"
        }
        val pluralKey = "$key.$suffix"
        val resolved = resolveInternal(module, pluralKey)
        // resolveInternal returns the key it was given when nothing matches, so a result equal to
        // pluralKey means there is no plural variant.
        return if (resolved != pluralKey) resolved.replace("{count}", count.toString())
        else resolve(module, key).replace("{count}", count.toString())
    }

    /** Resolve with named `{token}` replacements. */
    fun resolve(module: String, key: String, params: Map<String, String>): String {
        var value = resolve(module, key)
        // Replacements run in map order, so a replacement text containing "{b}" is itself
        // substituted if "b" comes later.
        for ((token, replacement) in params) {
            value = value.replace("{$token}", replacement)
        }
        return value
    }

    /** Register authored/seed strings for a language + module. */
    fun registerBundle(language: String, module: String, strings: Map<String, String>) {
        // This replaces the module's whole map for that language instead of merging keys.
        bundles.getOrPut(language) { mutableMapOf() }[module] = strings
        bumpRevision()
    }

    /** Merge strings keyed by flat dotted keys (`module.key`) into a language's server bundle. */
    fun mergeServerBundle(language: String, strings: Map<String, String>) {
        // Empty input leaves revision unchanged.
        if (strings.isEmpty()) return
        // Incoming keys overwrite existing ones; keys absent from strings keep their earlier
        // values.
        serverBundles.getOrPut(language) { mutableMapOf() }.putAll(strings)
        bumpRevision()
    }

    /**
     * Load a bundle from JSON of the form:
     * { "<module>": { "<key>": "<text>" } }
     */
    fun loadFromJson(language: String, json: String) {
        // This throws on malformed JSON, on a non-object root, or on a module value that is not an
        // object. Modules registered before the failure stay registered.
        val root = Json.parseToJsonElement(json).jsonObject
        root.forEach { (module, value) ->
            val moduleStrings = value.jsonObject.entries.associate { (k, v) ->
                k to v.jsonPrimitive.content
            }
            registerBundle(language, module, moduleStrings)
        }
        // This bump happens once more even when the root object is empty.
        bumpRevision()
    }

    /** Apply tenant-specific overrides (keyed as "module.key"). */
    fun setOverrides(tenantOverrides: Map<String, String>) {
        overrides = tenantOverrides
        bumpRevision()
    }

    /**
     * Apply a locale config: seed the current language from its default language and bump
     * revision so strings re-resolve.
     */
    fun applyConfig(config: LocaleConfig) {
        localeConfig = config
        // This overrides any language set earlier through setLanguage.
        _currentLanguage.value = config.defaultLanguage
        bumpRevision()
    }

    /** Clear all bundles, overrides, vocabulary and config, and return to English. */
    fun reset() {
        bundles.clear()
        serverBundles.clear()
        overrides = emptyMap()
        vocabulary = emptyMap()
        localeConfig = null
        _currentLanguage.value = "en"
        bumpRevision()
    }

    /**
     * With lang "fr", module "ui" and key "ok", the lookups run in order: overrides["ui.ok"],
     * serverBundles["fr"]["ui.ok"], bundles["fr"]["ui"]["ok"], then the same two in "en".
     */
    private fun resolveInternal(module: String, key: String): String {
        val flatKey = "$module.$key"
        // 0. The `vocab` module resolves through its own chain, independent of language.
        if (module == "vocab") return resolveVocabulary(flatKey, key)
        val lang = _currentLanguage.value
        // 1. Tenant overrides (any language)
        overrides[flatKey]?.let { return it }
        // 2. Server bundle for the current language
        serverBundles[lang]?.get(flatKey)?.let { return it }
        // 3. Authored module bundle for the current language
        bundles[lang]?.get(module)?.get(key)?.let { return it }
        // 4. English fallbacks
        serverBundles["en"]?.get(flatKey)?.let { return it }
        // English server strings take precedence over English authored strings.
        bundles["en"]?.get(module)?.get(key)?.let { return it }
        // 5. Key itself
        return key
    }

    /** Chain: 1. tenant overrides → 2. vocabulary → 3. BASE → 4. key. */
    private fun resolveVocabulary(flatKey: String, key: String): String {
        overrides[flatKey]?.let { return it }
        // Vocabulary is keyed by the bare key, while overrides use "vocab.<key>".
        vocabulary[key]?.let { return it }
        VocabularyStrings.BASE[key]?.let { return it }
        return key
    }

    /**
     * Replace the dynamic vocabulary layer. Blank values are dropped, so those keys fall
     * through to BASE.
     */
    fun replaceVocabulary(terms: Map<String, String>) {
        // Empty and whitespace-only values are both dropped.
        vocabulary = terms.filterValues { it.isNotBlank() }
        bumpRevision()
    }

    /** Clear the vocabulary layer, falling back to BASE. */
    fun clearVocabulary() {
        vocabulary = emptyMap()
        bumpRevision()
    }
}
