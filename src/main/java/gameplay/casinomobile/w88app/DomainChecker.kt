/*
 * Runs a domain reachability check at most once per day and queues the results for upload.
 * performCheck reads a JSON domain list from Firebase Remote Config and picks a list by the
 * country code from the Ipapi lookup. It then resolves and pings each domain and appends one JSON
 * string per domain to UserAppState.domainMapData. initialize registers a process lifecycle
 * observer, so each time the app stops, forceSend turns those strings into
 * "AndroidAppDomainChecker" events for the Skynet service and empties the queue.
 */
package gameplay.casinomobile.w88app

import android.content.Context

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import gameplay.casinomobile.w88app.data.DomainServiceConfig
import gameplay.casinomobile.w88app.data.local.UserAppState
import gameplay.casinomobile.w88app.data.remote.trackEvent
import gameplay.casinomobile.w88app.providers.FirebaseProvider
import gameplay.casinomobile.w88app.providers.IpapiServiceProvider
import gameplay.casinomobile.w88app.providers.SkynetServiceProvider
import gameplay.casinomobile.w88app.providers.getDeviceLanguageCode

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * domainKey chooses the Remote Config entry to read, and null means the "domains" entry.
 */
class DomainChecker(private val context: Context, val domainKey: String? = null) :
    DomainCheckInterface {

    private fun performCheck() {
        val now = System.currentTimeMillis()
        // One day in milliseconds, 86,400,000.
        val oneDay = 24 * 60 * 60 * 1000L

        // The comparison is strict, so when exactly 86,400,000 ms have passed the check is still
        // skipped.
        if ((now - UserAppState.lastDomainCheckPerformed) > oneDay) {

            // The timestamp is stored before the coroutine starts, so a check that later throws
            // still counts for the day, and a second call within the day does nothing.
            UserAppState.lastDomainCheckPerformed = now

            // The scope is not kept anywhere, so performCheck returns at once and the check keeps
            // running with no owner to cancel it.
            val scope = CoroutineScope(Dispatchers.Default)
            scope.launch {
                try {
                    val firebaseRemoteConfig =
                        FirebaseRemoteConfig.getInstance(FirebaseProvider.getApp(context))

                    val configSettings = FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(3600L)
                        .build()

                    // Apply the config settings on the remote config's executor
                    firebaseRemoteConfig.setConfigSettingsAsync(configSettings)

                    // execute() blocks this Default-dispatcher thread until the lookup returns. A
                    // null body leaves ipapi null, which selects the default list and empty fields
                    // below.
                    val ipapi =
                        IpapiServiceProvider.provider.getIpapiJsonInfo().execute().body()

                    // await suspends until fetch and activation finish. A failure throws and ends
                    // the whole check through the outer catch.
                    firebaseRemoteConfig.fetchAndActivate().await()

                    val domainsConfig = firebaseRemoteConfig.getString(domainKey ?: "domains")
                    // Malformed JSON throws here, and the outer catch ends the check without
                    // recording anything.
                    val domainServiceConfig = Gson().fromJson(domainsConfig, DomainServiceConfig::class.java)

                    // "CN" and "ZH" share one list. Any other or missing country code falls back
                    // to domainServiceConfig.domains.
                    val domains = when (ipapi?.countryCode) {
                        "CN", "ZH" -> {
                            domainServiceConfig.domainsCN
                        }

                        "KR" -> {
                            domainServiceConfig.domainsKR
                        }

                        "IN" -> {
                            domainServiceConfig.domainsIN
                        }

                        "ID" -> {
                            domainServiceConfig.domainsID
                        }

                        "VN" -> {
                            domainServiceConfig.domainsVN
                        }

                        "MY" -> {
                            domainServiceConfig.domainsMY
                        }

                        "TH" -> {
                            domainServiceConfig.domainsTH
                        }

                        "KH" -> {
                            domainServiceConfig.domainsKH
                        }

                        else -> {
                            domainServiceConfig.domains
                        }
                    }

                    // Each domain has its own try, so a failure skips only that domain and the
                    // loop goes on to the rest.
                    for (domain in domains) {

                        try {
                            // The name is resolved before pinging, so an unresolvable domain
                            // throws here and gets no entry.
                            val address = InetAddress.getByName(domain)
                            // This sends a single echo request. Only standard output is collected,
                            // and the exit status is not checked.
                            val command = "ping -c 1 $domain"
                            val process = Runtime.getRuntime().exec(command)

                            val pingResult = StringBuilder()
                            val reader =
                                BufferedReader(InputStreamReader(process.inputStream))

                            var line: String? = null
                            // Reading to end of stream waits for ping to finish. Each line is
                            // followed by "|", so the lines "a" and "b" give "a|b|".
                            while ((reader.readLine().also { line = it }) != null) {
                                pingResult.append(line)
                                pingResult.append("|")
                            }

                            reader.close()
                            process.destroy()

                            val hashMap = hashMapOf<String, String>()

                            // Missing lookup fields are stored as empty strings, so every entry
                            // has these keys. hostAddress is the only key that may be absent.
                            hashMap["countryCode"] = (ipapi?.countryCode ?: "")
                            hashMap["isp"] = (ipapi?.isp ?: "")
                            hashMap["ip"] = (ipapi?.ip ?: "")
                            hashMap["ispLong"] = (ipapi?.ispLong ?: "")
                            hashMap["domain"] = domain
                            address.hostAddress?.let {
                                hashMap["hostAddress"] = it
                            }

                            hashMap["result"] = pingResult.toString()
                            val hashMapString = Gson().toJson(hashMap)
                            // forceSend decodes each of these strings back into a map.
                            UserAppState.domainMapData.add(hashMapString)
                        } catch (_: Exception) {
                        }
                    }
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Nothing is checked or sent until this is called. It registers the observer first and then
     * starts the daily check.
     */
    override fun initialize(context: Context, baseURL: String?) {
        val lifeCycle = object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
            }

            override fun onDestroy(owner: LifecycleOwner) {
            }

            override fun onPause(owner: LifecycleOwner) {
            }

            override fun onResume(owner: LifecycleOwner) {
            }

            override fun onStart(owner: LifecycleOwner) {
            }

            // The process-wide onStop fires when the app goes to the background, so queued results
            // are sent at that point.
            override fun onStop(owner: LifecycleOwner) {
                forceSend(baseURL)
            }

        }

        // The lifecycle's addObserver is expected on the main thread, so initialize should be
        // called from it.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifeCycle)

        performCheck()
    }

    override fun forceSend(baseURL: String?) {
        // Send loaded content into Skynet service
        val baseURL = baseURL ?: defaultEventsUrl()
        val skynet = SkynetServiceProvider.getProvider(baseURL)

        // Each stored string becomes one event, and its map entries become the event's fields.
        UserAppState.domainMapData.forEach {
            val dataMap: HashMap<String, String> =
                Gson().fromJson(it, object : TypeToken<HashMap<String, String>>() {}.type)
            skynet.trackEvent("AndroidAppDomainChecker") {
                putAll(dataMap)
            }
        }

        // Clearing after sending keeps the same results from being sent again at the next stop.
        UserAppState.domainMapData.clear()
    }

    companion object {
        val TAG = "DomainChecker"

        /** The Skynet events service of the device language. */
        fun defaultEventsUrl() = when (getDeviceLanguageCode()) {
            "th" -> "https://events-th.example"
            "vi" -> "https://events-vi.example"
            "zh" -> "https://events-zh.example"
            else -> "https://events.example"
        }
    }
}
