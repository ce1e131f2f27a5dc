/*
 * Schedules the removal of a shown notification at a wall-clock time through AlarmManager.
 */
package gameplay.casinomobile.w88app.adapters

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context

class PushModuleAdapter {

    /** Cancels the notification (tag, id) at endAt, in epoch milliseconds. */
    fun setNotificationDismissalSchedule(context: Context, endAt: Long, tag: String, id: Int) {
        // Keeps the application context rather than the caller's, since the alarm may fire after
        // the caller is gone.
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC alarms don't wake the device. With a null handler, the listener runs on the main
        // looper.
        alarmManager.set(AlarmManager.RTC, endAt, tag, {
            val notificationManager =
                appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(tag, id)
        }, null)
    }
}
