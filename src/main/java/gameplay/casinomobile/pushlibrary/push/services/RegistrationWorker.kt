/*
 * Registers the device with Pushy in a WorkManager job and replaces its topic subscriptions. The
 * companion builders pack an action string, plus profile fields for a logged-in user, into Data.
 * doWork reads the action and copies the fields into instance state. It then starts a chain:
 * register on a background thread, switch to the UI thread, and subscribe on another background
 * thread. If subscribing fails, each path reached from doWork re-registers with forceRegister set
 * and passes retry=false, so the retry happens at most once.
 */
package gameplay.casinomobile.pushlibrary.push.services

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import me.pushy.sdk.Pushy
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.util.HashSet
import java.util.Locale

class RegistrationWorker(val appContext: Context, workerParameters: WorkerParameters)
    : Worker(appContext, workerParameters) {

    companion object {
        private const val ACTION_SUBSCRIBE_NO_LOGIN = "gameplay.casinomobile.pushlibrary.pushy_subscribe_no_login"
        private const val ACTION_SUBSCRIBE = "gameplay.casinomobile.pushlibrary.pushy_subscribe"

        val TAG = "RegistrationWorker"

        @JvmStatic
        fun getSubscribeNoLoginIntent(): Data {
            return Data.Builder().apply {
                putString(
                    "action", ACTION_SUBSCRIBE_NO_LOGIN
                )
            }.build()
        }

        @JvmStatic
        fun getSubscribeToPushyIntent(
            operatorId: String, userId: String, username: String,
            rGroup: String, currency: String, language: String, token: String
        ): Data {
            return Data.Builder().apply {
                putString(
                    "operatorId", operatorId
                )
                putString(
                    "userId", userId
                )
                putString(
                    "username", username
                )
                putString(
                    "rGroup", rGroup
                )
                putString(
                    "currency", currency
                )
                putString(
                    "language", language
                )
                putString(
                    "token", token
                )
                putString(
                    "action", ACTION_SUBSCRIBE
                )
            }.build()
        }
    }

    /**
     * doWork fills these fields before the async chain starts, and subscribeAllChannelsAsync later
     * reads them on a worker thread.
     */
    private var operatorId: String? = null
    private var userId: String? = null
    private var username: String? = null
    private var rGroup: String? = null
    private var currency: String? = null
    private var language: String? = null
    private var token: String? = null


    override fun doWork(): Result {
        val action = inputData.getString("action")

        // A missing or unknown action matches neither branch, and the worker still reports
        // success.
        when {
            action == ACTION_SUBSCRIBE_NO_LOGIN -> registerNoLoginAsync()
            action == ACTION_SUBSCRIBE -> {
                operatorId = inputData.getString("operatorId")
                userId =  inputData.getString("userId")
                username =  inputData.getString("username")
                // A null value becomes "", so the blank checks in subscribeAllChannelsAsync skip
                // it. Lowercasing keeps topic names consistent; for example, "VIP" becomes "vip".
                rGroup = inputData.getString("rGroup")?.toLowerCase(Locale.getDefault()) ?: ""
                currency = inputData.getString("currency")?.toLowerCase(Locale.getDefault()) ?: ""
                language = inputData.getString("language")?.toLowerCase(Locale.getDefault()) ?: ""
                token = inputData.getString("token")
                registerChannelsOnly()
            }
        }

        // Success is returned before the async register and subscribe calls finish, so WorkManager
        // never sees their outcome.
        return Result.Success()
    }

    private fun registerChannelsOnly(forceRegister: Boolean = false) {
        appContext.doAsync {

            // FCM is enabled before registering, on every pass including forced retries.
            Pushy.toggleFCM(true, appContext.applicationContext)

            try {
                // forceRegister skips the isRegistered check so a retry after a failed subscribe
                // gets a new registration; that retry's subscribe is the last.
                if (!Pushy.isRegistered(appContext) || forceRegister) {
                    // Any exception from registering is caught and ignored, so the subscribe step
                    // below still runs.
                    Pushy.register(appContext)
                } else {
                    Pushy.getDeviceCredentials(appContext).token
                }
            } catch (ex: Exception) {
            }

            // On the first pass forceRegister is false, so retry is true; the forced pass hands
            // over false and stops any further loop.
            uiThread { subscribeAllChannelsAsync(!forceRegister) }
        }
    }

    private fun registerNoLoginAsync(forceRegister: Boolean = false) {
        appContext.doAsync {

            Pushy.toggleFCM(true, appContext.applicationContext)

            try {
                if (!Pushy.isRegistered(appContext) || forceRegister) {
                    Pushy.register(appContext)
                } else {
                    Pushy.getDeviceCredentials(appContext).token
                }
            } catch (ex: Exception) {
            }

            // This mirrors registerChannelsOnly but ends in the language-only subscription, using
            // the same one-retry rule.
            uiThread { subscribeLanguageOnly(!forceRegister) }
        }
    }


    internal fun subscribeAllChannelsAsync(retry: Boolean = true) {

        doAsync {

            try {
                // The HashSet removes duplicate topic names before the array is built.
                var topics: MutableSet<String> = HashSet()

                topics.add("all")

                // With rGroup "vip", language "en" and currency "usd", the set gets eight topics:
                // all, public_vip_en_usd, public_vip_en, public_vip_usd, public_en_usd,
                // public_vip, public_en and public_usd. If currency is blank, only all,
                // public_vip_en, public_vip and public_en remain.
                if (rGroup.isNullOrBlank().not() && language.isNullOrBlank().not() && currency.isNullOrBlank().not()) {
                    topics.add("public_${rGroup}_${language}_${currency}")
                }

                if (rGroup.isNullOrBlank().not() && language.isNullOrBlank().not()) {
                    topics.add("public_${rGroup}_${language}")
                }

                if (rGroup.isNullOrBlank().not() && currency.isNullOrBlank().not()) {
                    topics.add("public_${rGroup}_${currency}")
                }

                if (language.isNullOrBlank().not() && currency.isNullOrBlank().not()) {
                    topics.add("public_${language}_${currency}")
                }

                if (rGroup.isNullOrBlank().not()) {
                    topics.add("public_${rGroup}")
                }

                if (language.isNullOrBlank().not()) {
                    topics.add("public_${language}")
                }

                if (currency.isNullOrBlank().not()) {
                    topics.add("public_${currency}")
                }

                //unsubscribe the old tokens
                Pushy.unsubscribe("*", appContext)

                // This runs after the wildcard unsubscribe, so the device ends up subscribed to
                // exactly this set.
                Pushy.subscribe(topics.toTypedArray(), appContext)


            } catch (e: Exception) {
                // A first failure forces a fresh registration, which calls this method once more.
                if (retry) registerChannelsOnly(true)
            }
        }
    }

    /**
     * Subscribes to "all" without clearing existing topics; any failure forces a no-login
     * re-registration with no retry limit.
     */
    private fun subscribeJustAllAsync() {

        doAsync {

            try {
                var topics= mutableListOf<String>()
                topics.add("all")

                Pushy.subscribe(topics.toTypedArray(), appContext)
            } catch (e: Exception) {
                registerNoLoginAsync(true)
            }
        }
    }

    internal fun subscribeLanguageOnly(retry: Boolean = true) {
        doAsync {
            try {
                // The first two letters of the default language code are mapped to a topic suffix,
                // and unlisted languages fall back to "en"; for example, "zh" gives public_cn. A
                // code shorter than two letters makes substring throw, which leads to the catch
                // below.
                var locale = Locale.getDefault().language.toLowerCase(Locale.getDefault()).substring(0, 2)
                when (locale) {
                    "en" -> locale = "en"
                    "tr" -> locale = "tr"
                    "bn" -> locale = "bn"
                    "zh" -> locale = "cn"
                    "hi" -> locale = "hi"
                    "in" -> locale = "id"
                    "ja" -> locale = "jp"
                    "ko" -> locale = "kr"
                    "km" -> locale = "kh"
                    "my" -> locale = "my"
                    "th" -> locale = "th"
                    "vi" -> locale = "vn"
                    "ur" -> locale = "ur"
                    else -> locale = "en"
                }

                // Every existing subscription is cleared first, so only "all" and the language
                // topic stay active.
                Pushy.unsubscribe("*", appContext)

                val topics = mutableListOf<String>()
                topics.add("all")
                topics.add("public_${locale}")

                Pushy.subscribe(topics.toTypedArray(), appContext)
            } catch (e: Exception) {
                // The first failure re-registers by force, and that pass comes back here with
                // retry=false.
                if (retry) registerNoLoginAsync(true)
            }
        }
    }
}
