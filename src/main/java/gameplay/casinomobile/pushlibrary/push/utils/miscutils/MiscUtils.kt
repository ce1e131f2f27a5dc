/*
 * Keeps process-wide notification numbering keyed by push id, and offers a Boolean guard that
 * tolerates null.
 */
package gameplay.casinomobile.pushlibrary.push.utils.miscutils

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

private val notificationIds = ConcurrentHashMap<String, Int>()
/**
 * Starts at 0, so the first id handed out is 1; for example, pushes a, b, a get 1, 2, 1. The
 * numbering lasts only as long as the process.
 */
private val lastNotificationId = AtomicInteger()

/** The same number for the same push id, a new one for each other push id. */
fun generateNotificationID(pushId: String): Int =
    notificationIds.computeIfAbsent(pushId) { lastNotificationId.incrementAndGet() }

/** Runs [block] when the value is true; null and false run nothing. */
inline fun Boolean?.whenNotNullOrIsTrue(block: () -> Unit) {
    if (this == true) block()
}
