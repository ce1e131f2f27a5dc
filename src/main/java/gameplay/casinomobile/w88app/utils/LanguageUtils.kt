/*
 * Helpers that map between two spellings of language codes, turn empty strings into null, and
 * build full URLs from partial ones.
 */
package gameplay.casinomobile.w88app.utils

import gameplay.casinomobile.w88app.data.local.UserAppState
import gameplay.casinomobile.w88app.providers.getDeviceLanguageCode

import java.net.URI
import java.net.URL

/**
 * Each pair is added both ways, so "cn" gives "zh" and "zh" gives "cn". No key repeats, which
 * leaves 14 entries.
 */
private val altLanguageCodes = listOf(
    "cn" to "zh", "id" to "in", "kh" to "km", "ko" to "kr", "mm" to "my", "pk" to "ur", "vi" to "vn"
).flatMap { listOf(it, it.second to it.first) }.toMap()

/** The other code of the device language's pair (zh for cn, in for id, ...), else the code itself. */
fun getAltLanguageCode(): String = getDeviceLanguageCode().let { altLanguageCodes[it] ?: it }

/**
 * Both null and "" give null, while a blank " " is returned as it is.
 */
fun getIfNotNullOrEmpty(s: String?): String? = if (s.isNullOrEmpty()) null else s

/** An absolute URL stays, "//host/x" gets https:, a path resolves against the default domain. */
fun String.resolveAsUrl(): String = when {
    // Checked first because URI treats a "//host" string as not absolute, so it would otherwise be
    // resolved against the default domain.
    startsWith("//") -> "https:$this"
    // A string that URI rejects, such as one containing a space, throws URISyntaxException.
    URI(this).isAbsolute -> this
    else -> URL(URL(UserAppState.defaultDomain), this).toString()
}
