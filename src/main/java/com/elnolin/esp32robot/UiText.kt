/*
 * Translates UI strings using a JSON dictionary for the chosen language and a catalog of source
 * strings from assets/locales. init must run first: it resolves the stored or system language,
 * loads both files, builds exact lookups and placeholder regex templates from the catalog, and
 * clears the cache. translate tries the cache, then an exact normalized match, then the templates,
 * and otherwise returns the input. change stores a new choice and recreates the activity.
 */
package com.elnolin.esp32robot

import android.app.Activity
import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.regex.Pattern

/**
 * Runtime UI localization backed by the JSON language packs under assets/locales.
 */
object UiText {
    private const val PREF = "ui_language_v1"
    /**
     * Insertion-ordered map of supported tags to their native names; resolve accepts only its
     * keys.
     */
    val languages = linkedMapOf(
        "zh-CN" to "简体中文",
        "en" to "English",
        "ja" to "日本語",
        "ko" to "한국어",
        "es" to "Español",
        "de" to "Deutsch",
        "fr" to "Français",
        "ru" to "Русский",
    )

    var language = "zh-CN"
        private set
    /**
     * Normalized catalog source text mapped to its catalog id; a later duplicate source overwrites
     * an earlier one.
     */
    private var choices: Map<String, String> = emptyMap()
    private var dictionary = JSONObject()
    private var templates = emptyList<Template>()

    // Access-ordered LRU of translated strings, capped at 512 entries.
    private val cache = object : LinkedHashMap<String, String>(128, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) =
            size > 512
    }

    /**
     * Returns "auto" when no language has been stored.
     */
    fun selected(context: Context): String =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("language", "auto")
            ?: "auto"

    /**
     * For example, "zh-Hant-TW" becomes "zh-CN", "EN-us" becomes "en", and "pt_BR" falls back to
     * "en".
     */
    private fun resolve(tag: String): String {
        val value = tag.lowercase()
        val base = value.substringBefore('-').substringBefore('_')
        return when {
            base == "zh" -> "zh-CN"
            languages.containsKey(base) -> base
            else -> "en"
        }
    }

    fun init(context: Context) {
        var selectedLanguage = selected(context)
        if (selectedLanguage == "auto") {
            selectedLanguage = Locale.getDefault().toLanguageTag()
        }
        language = resolve(selectedLanguage)
        // If either file fails to load, the language reverts to zh-CN with an empty dictionary and
        // catalog, so translate returns its input unchanged.
        val catalog = try {
            dictionary = JSONObject(
                context.assets.open("locales/$language.json").bufferedReader().use { it.readText() }
            )
            JSONArray(context.assets.open("locales/catalog.json").bufferedReader().use { it.readText() })
        } catch (error: Exception) {
            Log.w("UiText", "language pack $language unavailable", error)
            language = "zh-CN"
            dictionary = JSONObject()
            JSONArray()
        }
        val exact = linkedMapOf<String, String>()
        val pattern = mutableListOf<Template>()
        for (index in 0 until catalog.length()) {
            val item = catalog.getJSONObject(index)
            if (item.optString("kind") == "html") continue
            val source = norm(item.getString("source"))
            val id = item.getString("id")
            exact[source] = id
            val matches = Regex("""\{(\d+)\}""").findAll(source).toList()
            if (matches.isEmpty()) continue
            // Kotlin's split keeps a trailing empty part, so there is always one more literal than
            // placeholders. For example, "Battery {0}%" gives ["Battery ", "%"], the regex
            // ^\QBattery \E([\s\S]*?)\Q%\E$ and indexes [0].
            val split = Regex("""\{\d+\}""").split(source)
            val hint = split.maxByOrNull { it.length }.orEmpty()
            // Skips templates whose longest literal has fewer than two non-space characters.
            if (hint.trim().length < 2) continue
            val regex = StringBuilder("^")
            split.forEachIndexed { partIndex, literal ->
                regex.append(Pattern.quote(literal))
                if (partIndex < matches.size) regex.append("([\\s\\S]*?)")
            }
            regex.append("$")
            pattern.add(Template(id, Pattern.compile(regex.toString()), matches.map {
                it.groupValues[1].toInt()
            }, hint))
        }
        choices = exact
        // Templates with longer hints are tried first.
        templates = pattern.sortedByDescending { it.hint.length }
        // The cache is cleared because cached results depend on the language.
        synchronized(cache) { cache.clear() }
    }

    private fun norm(value: String) = value.replace(Regex("\\s+"), " ").trim()

    fun translate(value: String): String {
        // The cache key is the raw input, not the normalized text.
        synchronized(cache) { cache[value]?.let { return it } }
        val cleaned = norm(value)
        val exact = choices[cleaned]
        exact?.let {
            // If the id has no dictionary entry, the original value is returned.
            return dictionary.optString(it, value).also { translated ->
                synchronized(cache) { cache[value] = translated }
            }
        }
        templates.forEach { template ->
            if (!cleaned.contains(template.hint)) return@forEach
            val matcher = template.regex.matcher(cleaned)
            if (!matcher.matches() || !dictionary.has(template.id)) return@forEach
            val translated = dictionary.getString(template.id).replace(Regex("""\{(\d+)\}""")) { match ->
                val position = template.indexes.indexOf(match.groupValues[1].toInt()) + 1
                val raw = if (position > 0) matcher.group(position).orEmpty() else ""
                choices[norm(raw)]?.let { dictionary.optString(it, raw) } ?: raw
            }
            synchronized(cache) { cache[value] = translated }
            return translated
        }
        // Text that cannot be translated is cached as itself.
        synchronized(cache) { cache[value] = value }
        return value
    }

    fun change(activity: Activity, value: String) {
        activity.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString("language", value).apply()
        activity.recreate()
    }

    private data class Template(
        val id: String,
        val regex: Pattern,
        val indexes: List<Int>,
        val hint: String,
    )
}
