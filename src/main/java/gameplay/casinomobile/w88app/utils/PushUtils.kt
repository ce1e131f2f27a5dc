/*
 * Builds and posts a system notification for one incoming push, with its texts in the device
 * language. It first drops pushes whose language list leaves out the device. It then picks the
 * title, subject, message and image URL for the device language, falling back to the defaults, and
 * logs receipt. The tap intent goes to an activity and the dismissal intent to a tracking service.
 * The builder is styled by image presence and display type, built once and posted under tag pushId
 * with id pushId.hashCode(); Picasso may post that same notification again once its image loads.
 */
package gameplay.casinomobile.w88app.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.provider.Settings
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri

import com.squareup.picasso.Picasso

import gameplay.casinomobile.events.Stasi
import gameplay.casinomobile.pushlibrary.push.data.models.PushNotif
import gameplay.casinomobile.pushlibrary.push.utils.miscutils.generateNotificationID
import gameplay.casinomobile.pushlibrary.push.utils.miscutils.whenNotNullOrIsTrue
import gameplay.casinomobile.w88app.R
import gameplay.casinomobile.w88app.activities.MainActivity
import gameplay.casinomobile.w88app.adapters.PushModuleAdapter
import gameplay.casinomobile.w88app.providers.getDeviceLanguageCode
import gameplay.casinomobile.w88app.services.NotificationRemovedTrackerService

import java.net.URL

import org.jetbrains.anko.runOnUiThread

/**
 * Returns early, logging and posting nothing, when the language filter rejects the device. pushId
 * serves as the notification tag, the group, the source of both the pending-intent request code
 * and the numeric id, and an extra in both intents.
 */
fun Context.showPushNotification(
        pushNotif: PushNotif,
        pushId: String,
        pushModuleAdapter: PushModuleAdapter,
        eventTracker: Stasi
) {
    //Languages
    pushNotif.langList?.let {
        // A null or empty langList puts no limit on the push; only a non-empty list can reject it.
        if (it.isNotEmpty()) {
            // Matching either code is enough. Example: with the list ["th", "vi"] on a device
            // reporting "en", the push returns here unless getAltLanguageCode() yields "th" or
            // "vi".
            if (!it.contains(getDeviceLanguageCode()) && !it.contains(getAltLanguageCode())) {
                return@showPushNotification
            }
        }
    }

    // Texts
    val title =
            when (getDeviceLanguageCode()) {
                "bn" -> (getIfNotNullOrEmpty(pushNotif.titleBn) ?: pushNotif.defaultTitle)
                "cn", "zh" -> (getIfNotNullOrEmpty(pushNotif.titleCn) ?: pushNotif.defaultTitle)
                "en" -> (getIfNotNullOrEmpty(pushNotif.titleEn) ?: pushNotif.defaultTitle)
                "hi" -> (getIfNotNullOrEmpty(pushNotif.titleHi) ?: pushNotif.defaultTitle)
                "id", "in" -> (getIfNotNullOrEmpty(pushNotif.titleId) ?: pushNotif.defaultTitle)
                "kh", "km" -> (getIfNotNullOrEmpty(pushNotif.titleKh) ?: pushNotif.defaultTitle)
                "ko", "kr" -> (getIfNotNullOrEmpty(pushNotif.titleKr) ?: pushNotif.defaultTitle)
                "mm", "my" -> (getIfNotNullOrEmpty(pushNotif.titleMy) ?: pushNotif.defaultTitle)
                "pk", "ur" -> (getIfNotNullOrEmpty(pushNotif.titleUr) ?: pushNotif.defaultTitle)
                "th" -> (getIfNotNullOrEmpty(pushNotif.titleTh) ?: pushNotif.defaultTitle)
                "tr" -> (getIfNotNullOrEmpty(pushNotif.titleTr) ?: pushNotif.defaultTitle)
                "vi", "vn" -> (getIfNotNullOrEmpty(pushNotif.titleVn) ?: pushNotif.defaultTitle)
                else -> pushNotif.defaultTitle
            }

    // Chosen the same way as the title: each device code and its alias map to one localized field,
    // and a null from getIfNotNullOrEmpty falls back to the default. A device reporting "ko" whose
    // subjectKr gives null shows defaultSubject, which may itself be null.
    val subject =
            when (getDeviceLanguageCode()) {
                "bn" -> (getIfNotNullOrEmpty(pushNotif.subjectBn) ?: pushNotif.defaultSubject)
                "cn", "zh" -> (getIfNotNullOrEmpty(pushNotif.subjectCn) ?: pushNotif.defaultSubject)
                "en" -> (getIfNotNullOrEmpty(pushNotif.subjectEn) ?: pushNotif.defaultSubject)
                "hi" -> (getIfNotNullOrEmpty(pushNotif.subjectHi) ?: pushNotif.defaultSubject)
                "id", "in" -> (getIfNotNullOrEmpty(pushNotif.subjectId) ?: pushNotif.defaultSubject)
                "kh", "km" -> (getIfNotNullOrEmpty(pushNotif.subjectKh) ?: pushNotif.defaultSubject)
                "ko", "kr" -> (getIfNotNullOrEmpty(pushNotif.subjectKr) ?: pushNotif.defaultSubject)
                "mm", "my" -> (getIfNotNullOrEmpty(pushNotif.subjectMy) ?: pushNotif.defaultSubject)
                "pk", "ur" -> (getIfNotNullOrEmpty(pushNotif.subjectUr) ?: pushNotif.defaultSubject)
                "th" -> (getIfNotNullOrEmpty(pushNotif.subjectTh) ?: pushNotif.defaultSubject)
                "tr" -> (getIfNotNullOrEmpty(pushNotif.subjectTr) ?: pushNotif.defaultSubject)
                "vi", "vn" -> (getIfNotNullOrEmpty(pushNotif.subjectVn) ?: pushNotif.defaultSubject)
                else -> pushNotif.defaultSubject
            }

    // The message feeds the content text, the big-text style and the receipt log, so a null here
    // shows no body text and is logged as an empty string.
    val message =
            when (getDeviceLanguageCode()) {
                "bn" -> (getIfNotNullOrEmpty(pushNotif.messageBn) ?: pushNotif.defaultMessage)
                "cn", "zh" -> (getIfNotNullOrEmpty(pushNotif.messageCn) ?: pushNotif.defaultMessage)
                "en" -> (getIfNotNullOrEmpty(pushNotif.messageEn) ?: pushNotif.defaultMessage)
                "hi" -> (getIfNotNullOrEmpty(pushNotif.messageHi) ?: pushNotif.defaultMessage)
                "id", "in" -> (getIfNotNullOrEmpty(pushNotif.messageId) ?: pushNotif.defaultMessage)
                "kh", "km" -> (getIfNotNullOrEmpty(pushNotif.messageKh) ?: pushNotif.defaultMessage)
                "ko", "kr" -> (getIfNotNullOrEmpty(pushNotif.messageKr) ?: pushNotif.defaultMessage)
                "mm", "my" -> (getIfNotNullOrEmpty(pushNotif.messageMy) ?: pushNotif.defaultMessage)
                "pk", "ur" -> (getIfNotNullOrEmpty(pushNotif.messageUr) ?: pushNotif.defaultMessage)
                "th" -> (getIfNotNullOrEmpty(pushNotif.messageTh) ?: pushNotif.defaultMessage)
                "tr" -> (getIfNotNullOrEmpty(pushNotif.messageTr) ?: pushNotif.defaultMessage)
                "vi", "vn" -> (getIfNotNullOrEmpty(pushNotif.messageVn) ?: pushNotif.defaultMessage)
                else -> pushNotif.defaultMessage
            }


    // Images
    val imageUrl =
            when (getDeviceLanguageCode()) {
                "bn" -> (getIfNotNullOrEmpty(pushNotif.imageUrlBn) ?: pushNotif.defaultImageUrl)
                "cn", "zh" -> (getIfNotNullOrEmpty(pushNotif.imageUrlCn) ?: pushNotif.defaultImageUrl)
                "en" -> (getIfNotNullOrEmpty(pushNotif.imageUrlEn) ?: pushNotif.defaultImageUrl)
                "hi" -> (getIfNotNullOrEmpty(pushNotif.imageUrlHi) ?: pushNotif.defaultImageUrl)
                "id", "in" -> (getIfNotNullOrEmpty(pushNotif.imageUrlId) ?: pushNotif.defaultImageUrl)
                "kh", "km" -> (getIfNotNullOrEmpty(pushNotif.imageUrlKh) ?: pushNotif.defaultImageUrl)
                "ko", "kr" -> (getIfNotNullOrEmpty(pushNotif.imageUrlKr) ?: pushNotif.defaultImageUrl)
                "mm", "my" -> (getIfNotNullOrEmpty(pushNotif.imageUrlMy) ?: pushNotif.defaultImageUrl)
                "pk", "ur" -> (getIfNotNullOrEmpty(pushNotif.imageUrlUr) ?: pushNotif.defaultImageUrl)
                "th" -> (getIfNotNullOrEmpty(pushNotif.imageUrlTh) ?: pushNotif.defaultImageUrl)
                "vi", "vn" -> (getIfNotNullOrEmpty(pushNotif.imageUrlVn) ?: pushNotif.defaultImageUrl)
                else -> pushNotif.defaultImageUrl
            }

    // Trigger builder
    val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // This channel id must match the channel created further down on Android O and later for the
    // notification to land in that channel.
    val notificationBuilder =
            NotificationCompat.Builder(this, "exampleappPush")

    // Without a deep link in the push, a tap opens a fallback URI built from the deeplink_prefix
    // string resource.
    val deeplink = pushNotif.deepLink ?: "exampleapp://${this.getString(R.string.deeplink_prefix)}"

    // Used only as the request code of both pending intents, so pushes that map to different codes
    // get separate pending intents rather than matching one already registered.
    val uniqueID = generateNotificationID(pushId)

    // Stays null unless the image-only, text-only or blank display-type path sets a custom layout;
    // the Picasso step below depends on that.
    var remoteViews: RemoteViews? = null

    // Receipt is logged before anything is built, with a null title, message, type or source sent
    // as an empty string.
    eventTracker.logNotificationReceived(
            pushId,
            title ?: "",
            message ?: "",
            pushNotif.notifType ?: "",
            pushNotif.source ?: "",
    )

    // The tap is routed by the deep link URI and carries the chosen texts and push metadata as
    // extras under MainActivity's keys.
    val intent = Intent(Intent.ACTION_VIEW, deeplink.toUri())
    intent.putExtra(MainActivity.KEY_NOTIF_TITLE, title)
    intent.putExtra(MainActivity.KEY_NOTIF_SUBJECT, subject)
    intent.putExtra(MainActivity.KEY_NOTIF_MESSAGE, message)
    intent.putExtra(MainActivity.KEY_NOTIF_URL, deeplink)
    intent.putExtra(MainActivity.KEY_NOTIF_SHOWASPOPUP, pushNotif.showAsPopup)
    intent.putExtra(MainActivity.KEY_NOTIF_ID, pushId)
    intent.putExtra(MainActivity.KEY_NOTIF_TYPE, pushNotif.notifType ?: "")
    intent.putExtra(MainActivity.KEY_NOTIF_SOURCE, pushNotif.source ?: "")
    intent.putExtra(MainActivity.KEY_NOTIF_PACKAGE_NAME, pushNotif.packageName ?: "")
    intent.putExtra(MainActivity.KEY_NOTIF_DOWNLOAD_URL, pushNotif.downloadUrl ?: "")

    // FLAG_IMMUTABLE fixes these extras at creation. If a pending intent with the same request
    // code and an equal intent already exists, Android returns it with its old extras.
    val pendingIntent = PendingIntent.getActivity(this, uniqueID, intent, FLAG_IMMUTABLE)


    // Fired when the user swipes the notification away. It carries the same identifying fields as
    // the tap intent, but not the message, the deep link or the popup flag.
    val deleteIntent = Intent(this, NotificationRemovedTrackerService::class.java)
    deleteIntent.putExtra(MainActivity.KEY_NOTIF_ID, pushId)
    deleteIntent.putExtra(MainActivity.KEY_NOTIF_TITLE, title)
    deleteIntent.putExtra(MainActivity.KEY_NOTIF_SUBJECT, subject)
    deleteIntent.putExtra(MainActivity.KEY_NOTIF_TYPE, pushNotif.notifType ?: "")
    deleteIntent.putExtra(MainActivity.KEY_NOTIF_SOURCE, pushNotif.source ?: "")
    deleteIntent.putExtra(MainActivity.KEY_NOTIF_PACKAGE_NAME, pushNotif.packageName ?: "")
    deleteIntent.putExtra(MainActivity.KEY_NOTIF_DOWNLOAD_URL, pushNotif.downloadUrl ?: "")

    val deletePIntent = PendingIntent.getService(this, uniqueID, deleteIntent, FLAG_IMMUTABLE)


    // Auto-cancel removes the notification once tapped. The launcher icon is the large icon unless
    // the image-with-text path replaces it.
    notificationBuilder
            .setContentIntent(pendingIntent)
            .setDeleteIntent(deletePIntent)
            .setAutoCancel(true)
            .setSubText(subject)
            .setContentTitle(title)
            .setContentText(message)
            .setTicker(subject)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))

    // The image URL is chosen like the texts, but it has no "tr" branch, so Turkish devices take
    // defaultImageUrl. Without an image, the whole message is shown expanded as big text.
    if (imageUrl.isNullOrBlank()) {
        notificationBuilder
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
    } else {
        // Image-only, text-only and missing display types all use the custom image layout, which
        // Picasso fills later. Any display type outside these and image-with-text gets no style
        // here.
        if (pushNotif.displayType == PushNotif.DISPLAY_TYPE_IMAGE_ONLY ||
                        pushNotif.displayType == PushNotif.DISPLAY_TYPE_TEXT_ONLY ||
                        pushNotif.displayType.isNullOrBlank()
        ) {
            remoteViews = RemoteViews(this.packageName, R.layout.layout_push_image)
            notificationBuilder.setCustomContentView(remoteViews)
        } else if (pushNotif.displayType == PushNotif.DISPLAY_TYPE_IMAGE_WITH_TEXT) {
            // The download runs on the calling thread and blocks until the image arrives or fails.
            // Any failure is swallowed, leaving the launcher icon and no expanded style.
            try {
                val url = URL(imageUrl.resolveAsUrl())
                // use closes the stream even if decoding throws; decodeStream returns null for
                // data it cannot decode.
                val bitmap = url.openStream().use { BitmapFactory.decodeStream(it) }
                notificationBuilder.setLargeIcon(bitmap)
                // bigLargeIcon(null) hides the large icon in the expanded view, so the picture is
                // not shown twice.
                notificationBuilder.setStyle(
                        NotificationCompat.BigPictureStyle()
                                .bigPicture(bitmap)
                                .bigLargeIcon(null)
                )
            } catch (e: Exception) {
            }
        }
    }

    // Grouping by pushId puts each push in its own group. High priority asks for heads-up display
    // before Android O; from O on, the channel importance governs instead.
    notificationBuilder.setSmallIcon(R.drawable.icon_w88lite)
    notificationBuilder.color = ContextCompat.getColor(this, android.R.color.black)
    notificationBuilder.setGroup(pushId)
    notificationBuilder.priority = NotificationCompat.PRIORITY_HIGH

    pushNotif.vibrate.whenNotNullOrIsTrue {
        // Pattern values alternate off and on in milliseconds: wait 1000, vibrate 1000, pause
        // 1000.
        notificationBuilder.setVibrate(longArrayOf(1000L, 1000L, 1000L))
    }

    pushNotif.sounds.whenNotNullOrIsTrue {
        notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
    }

    pushNotif.lights.whenNotNullOrIsTrue {
        // White light, 300 ms on and 100 ms off. From Android O on, the channel settings replace
        // vibration, sound and lights set here, and that channel enables lights and vibration
        // itself.
        notificationBuilder.setLights(Color.WHITE, 300, 100)
    }

    // Built once here. The same notification is handed to Picasso and posted below.
    val notification = notificationBuilder.build()
    // Copied into a val so the lambda below captures a fixed reference instead of the mutable var.
    val finalRemoteViews = remoteViews

    // Runs for every non-blank image, including the image-with-text path where remoteViews is
    // still null. There the !! throws, and the catch ends this step without a second post.
    if (!(imageUrl.isNullOrBlank())) {
        this.runOnUiThread {
            try {
                val picassoRequest = Picasso
                        .get()
                        .load(imageUrl.resolveAsUrl())
                // fetch() starts loading the image into Picasso's cache; into() then makes its own
                // request, which the cached copy can serve.
                picassoRequest.fetch()
                // Picasso puts the loaded image into the remote views and re-posts notification
                // with id pushId.hashCode(), the same number used at notify.
                picassoRequest.into(finalRemoteViews!!, R.id.ivPushImage, pushId.hashCode(), notification, pushId)
            } catch (e: Exception) {
            }
        }
    }

    // Extras
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        // Creating a channel whose id already exists keeps the user's settings for it, so repeated
        // pushes do not reset them. On Android O and later the channel has to exist before notify.
        val notificationChannel =
                NotificationChannel(
                        "exampleappPush",
                        "exampleappPush",
                        NotificationManager.IMPORTANCE_HIGH
                )
        notificationChannel.enableLights(true)
        notificationChannel.enableVibration(true)
        notificationManager.createNotificationChannel(notificationChannel)
        // The notification is already built, so this affects only later builds; the builder's
        // constructor had already given it the same channel id.
        notificationBuilder.setChannelId("exampleappPush")
    }
    val id = pushId.hashCode()
    // Tag and id together identify the notification, so Picasso's post under the same pair
    // replaces this one, and so does a later push with the same pushId.
    notificationManager.notify(pushId, id, notification)

    // Notification Dismissal
    if (pushNotif.endAt != 0L) {
        // An endAt of zero means no dismissal is scheduled. Otherwise the adapter gets endAt along
        // with the same tag and numeric id that notify used.
        pushModuleAdapter.setNotificationDismissalSchedule(this, (pushNotif.endAt), pushId, id)
    }
}
