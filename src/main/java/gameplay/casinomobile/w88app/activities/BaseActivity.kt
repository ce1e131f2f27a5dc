package gameplay.casinomobile.w88app.activities

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.CookieManager

import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics

import gameplay.casinomobile.pwapinlibrary.classes.PinAwareActivity
import gameplay.casinomobile.w88app.R
import gameplay.casinomobile.w88app.data.local.ConfigDataManager
import gameplay.casinomobile.w88app.data.local.SecuredDataManager
import gameplay.casinomobile.w88app.data.local.UserAppState
import gameplay.casinomobile.w88app.data.remote.NativeService
import gameplay.casinomobile.w88app.interfaces.NetworkLostAware

import org.jetbrains.anko.connectivityManager
import org.koin.android.ext.android.inject

/**
 * Base activity class
 * Most activities in the app should extend from this one
 * Used primarily to handle network changes
 */
@Suppress("DEPRECATION")
abstract class BaseActivity : PinAwareActivity(), NetworkLostAware {

    abstract fun clearAll()
    abstract fun onMultipleLogin()

    companion object {
        val TAG = "BaseActivity"
        const val KEY_REDIRECT_COMMAND = "redirectCommand"
    }

    val configDataManager: ConfigDataManager by inject()

    var networkType: String = "not set"

    /**
     * An object to listen for the emitted events
     */
    private val networkCallback by lazy {
        // Connectivity callbacks may arrive off the main thread, so the snackbar is only shown or
        // hidden through runOnUiThread.
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                runOnUiThread { hideNoConnectionMessage() }
            }

            override fun onLost(network: Network) {
                runOnUiThread { showNoConnectionMessage() }
            }
        }
    }

    // the no internet connection message, used in multiple activities
    private val noInternetConnectionSnackbar: Snackbar by lazy {
        // Built lazily so parentView is read on first show rather than at construction.
        // LENGTH_INDEFINITE keeps it visible until hideNoConnectionMessage dismisses it.
        Snackbar.make(parentView, R.string.no_internet_connection, Snackbar.LENGTH_INDEFINITE).apply {
            view.setBackgroundColor(ContextCompat.getColor(this@BaseActivity, android.R.color.holo_red_light))
        }
    }

    // security related objects
    val securedDataManager: SecuredDataManager by inject()
    val nativeService: NativeService by inject()


    /**
     * Starts a network monitor
     */
    private fun createNetworkChangeMonitor() {
        // A failed registration is recorded and swallowed, so the activity keeps running without
        // network monitoring.
        try {
            val builder = NetworkRequest.Builder()
            // Registered on every resume and unregistered in onPause, so the callback is
            // registered at most once while the activity is in the foreground.
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

    }

    /**
     * Flag used to Async action, when retrieving view sizes/positions
     */
    internal var layoutReady = false


    /**
     * Hides no internet connection message
     */
    internal fun hideNoConnectionMessage() {
        noInternetConnectionSnackbar.dismiss()
    }


    override fun onDestroy() {
        super.onDestroy()

        // clear the last activity reference in the app state
        UserAppState.lastActivity = "none"
    }

    override fun onPause() {
        super.onPause()

        // prevent un-needed messages; nothing is registered when createNetworkChangeMonitor failed
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: IllegalArgumentException) {
        }
    }

    override fun onResume() {
        super.onResume()

        // track the last visited activity
        UserAppState.lastActivity = this::class.java.simpleName

        // Obtain the rootView
        val rootView = findViewById<View>(android.R.id.content)

        // Obtain the contentView
        val contentView = if (rootView is ViewGroup) rootView.getChildAt(0) else null

        // Add onGlobalLayoutListener
        contentView?.viewTreeObserver?.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            // Runs on the first layout pass after resume. The listener then removes itself, so
            // layoutReady flips once per resume and is never set back to false here.
            override fun onGlobalLayout() {
                val rootView = findViewById<View>(android.R.id.content)

                // Obtain the contentView
                val contentView = if (rootView is ViewGroup) rootView.getChildAt(0) else null

                // Remove the current OnGlobalLayoutListener to prevent memory leaks
                contentView?.viewTreeObserver?.removeGlobalOnLayoutListener(this)

                // Change the state of the application. The contentView has been measured
                layoutReady = true

            }
        })


        createNetworkChangeMonitor()

        // onLost only fires when a network goes away, so a device already offline at resume is
        // detected here.
        if (!isNetworkConnected(this))
            showNoConnectionMessage()
    }

    internal fun showNoConnectionMessage() {
        noInternetConnectionSnackbar.show()
    }


    /**
     * Deletes cookies that are stored from server after a request
     */
    fun deleteCookies() {
        val cookieManager = CookieManager.getInstance()

        // With a null callback the removal runs asynchronously and gives no completion notice.
        cookieManager.removeAllCookies(null)
    }

}
