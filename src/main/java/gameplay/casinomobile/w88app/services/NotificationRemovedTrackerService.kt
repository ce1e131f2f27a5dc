/*
 * Reports the dismissal of a push notification as one event that carries all of the intent's
 * extras as strings.
 */
package gameplay.casinomobile.w88app.services

import android.app.IntentService
import android.content.Intent

import gameplay.casinomobile.events.Stasi

import org.koin.android.ext.android.inject

/** Started by a push notification's delete intent: reports the dismissal with its extras. */
class NotificationRemovedTrackerService(name: String = "") : IntentService(name) {

    companion object {
        val TAG = "NotificationRemovedTrackerService"
    }

    /**
     * Resolved from Koin on first use, so Koin must already be started when the first intent is
     * handled.
     */
    private val eventTracker: Stasi by inject()

    @Suppress("DEPRECATION")
    override fun onHandleIntent(intent: Intent?) {
        // An intent with no extras sends nothing. Otherwise each extra becomes its toString, so an
        // Int 5 becomes "5", and a null value becomes an empty string.
        val extras = intent?.extras ?: return
        eventTracker.sendEvent(
            "NotificationRemoved",
            extras.keySet().associateWith { extras.get(it)?.toString() ?: "" }
        )
    }
}
