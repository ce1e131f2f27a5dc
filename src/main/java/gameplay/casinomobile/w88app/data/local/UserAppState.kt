/*
 * Stores app and session settings as typed preferences through Kotpref, so each property reads or
 * writes its stored value when accessed. Missing values fall back to the declared defaults, and
 * nullable ones fall back to null. softClear resets the session-related values to their defaults
 * and leaves the rest untouched, including domains, push and upload settings, location filters and
 * the launcher icon state.
 */
package gameplay.casinomobile.w88app.data.local

import com.chibatching.kotpref.KotprefModel
import gameplay.casinomobile.w88app.R

object UserAppState : KotprefModel() {

    var permissionPermanentlyDenied by booleanPref(false)
    var lastActivity by stringPref("none")

    /**
     * -1 is the value read back until an id has been stored.
     */
    var previousProcessId by intPref(-1)

    var pwaZipVersion by stringPref("")
    var exitAppTimestamp by longPref(0)

    var pin by stringPref("")
    var pinAttempts by intPref(0)

    var defaultDomain by stringPref("https://m.casino-domain.example")
    /**
     * The braces are placeholders kept as literal text; nothing in this object fills them in.
     */
    var pathOverride by stringPref("/pwa/android-v2/{hashedIndexHtml}?lazyloader=true{affiliateSuffix}#/")

    var pwaBuildVersion by stringPref()

    var dashboardUrl by stringPref()

    var pushLoginUrl by stringPref("https://push.example/PushUser")
    var teddyDomain by stringPref("https://upload.example/")
    var teddyPath by stringPref("Pbuploads")

    var teddyToken by stringPref("")
    var pushToken by stringPref("")
    var useTeddy by booleanPref(false)
    var isPushyLogin by booleanPref(false)

    var productToken by stringPref("")

    var memberId by longPref(0)

    var languageCode by stringPref("en")

    var currencyCode by nullableStringPref()

    var riskId by nullableStringPref()

    var maxStoredAccounts by intPref(5)
    var autologinEnabled by booleanPref(true)

    var localNotifOverrideUrl by stringPref("")

    var rootCheckDomain by stringPref("https://push-uat.example/")

    var useRootCheck by booleanPref(true)

    var upload by booleanPref(false)

    // Launcher icon alias currently enabled
    var currentLauncherIcon by stringPref(context.getString(R.string.default_launcher))

    // Launcher icon alias waiting to be applied
    var pendingLauncherIconChange by nullableStringPref()

    /**
     * With no argument the default is 0, the same value softClear writes.
     */
    var lastDomainCheckPerformed by longPref()

    var memberCode by nullableStringPref()

    // Starts as an empty set when nothing is stored yet
    val domainMapData by stringSetPref { HashSet<String>() }

    // Location params
    var countryCode by nullableStringPref()

    var isp by nullableStringPref()

    var ip by nullableStringPref()

    var ispLong by nullableStringPref()

    val submitLocationLangFilter by stringSetPref { HashSet<String>() }

    val submitLocationCurrencyFilter by stringSetPref { HashSet<String>() }

    val submitLocationRgroupFilter by stringSetPref { HashSet<String>() }

    /**
     * Untouched here: permission, process id, URLs, tokens other than productToken, feature flags,
     * location values and launcher icon fields.
     */
    fun softClear() {
        lastActivity = "none"

        pwaZipVersion = ""
        exitAppTimestamp = 0L

        pin = ""
        pinAttempts = 0

        isPushyLogin = false

        productToken = ""

        memberId = 0L

        languageCode = "en"

        currencyCode = null

        riskId = null

        lastDomainCheckPerformed = 0L

        memberCode = null

        // The set property is a val with no setter, so it is emptied by mutating it in place.
        domainMapData.clear()
    }

}
