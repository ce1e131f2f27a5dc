/*
 * The main screen, built on BaseActivity. It inflates activity_main, provides the parentView for
 * network-loss messages, and handles a multiple login by clearing the user's state and cookies.
 * Its companion holds the extra keys for notification data.
 */
package gameplay.casinomobile.w88app.activities

import android.os.Bundle
import android.view.View

import gameplay.casinomobile.w88app.R
import gameplay.casinomobile.w88app.data.local.UserAppState

class MainActivity : BaseActivity() {

    companion object {
        const val KEY_NOTIF_TITLE = "notifTitle"
        const val KEY_NOTIF_SUBJECT = "notifSubject"
        const val KEY_NOTIF_MESSAGE = "notifMessage"
        const val KEY_NOTIF_URL = "notifUrl"
        const val KEY_NOTIF_SHOWASPOPUP = "notifShowAsPopup"
        const val KEY_NOTIF_ID = "notifId"
        const val KEY_NOTIF_TYPE = "notifType"
        const val KEY_NOTIF_SOURCE = "notifSource"
        const val KEY_NOTIF_PACKAGE_NAME = "notifPackageName"
        const val KEY_NOTIF_DOWNLOAD_URL = "notifDownloadUrl"
    }

    /**
     * Lazy so the lookup waits until setContentView in onCreate has run; read any earlier,
     * findViewById would return null.
     */
    override val parentView: View by lazy { findViewById<View>(R.id.parentView) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    /**
     * softClear drops the user's data while the default domain and push token stay, as
     * MainActivityTest checks.
     */
    override fun clearAll() {
        UserAppState.softClear()
        deleteCookies()
    }

    override fun onMultipleLogin() {
        clearAll()
    }
}
