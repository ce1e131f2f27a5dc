/*
 * Holds one push message's payload as plain values. Per-language variants of the title, subject,
 * message and image URL sit beside a default of each, and the remaining fields are delivery and
 * display options. Every field is nullable with a null default except endAt, which defaults to 0.
 * An instance can therefore be built from any subset of fields, and because every constructor
 * parameter has a default, a no-argument constructor also exists on the JVM. As a data class, two
 * instances with equal fields are equal, and copy can change single fields.
 */
package gameplay.casinomobile.pushlibrary.push.data.models

/** A push message as its JSON payload gives it; texts and images come per language. */
data class PushNotif(
    val langList: List<String>? = null,
    val defaultTitle: String? = null,
    val titleBn: String? = null, val titleCn: String? = null, val titleEn: String? = null,
    val titleHi: String? = null, val titleId: String? = null, val titleKh: String? = null,
    val titleKr: String? = null, val titleMy: String? = null, val titleUr: String? = null,
    val titleTh: String? = null, val titleTr: String? = null, val titleVn: String? = null,
    val defaultSubject: String? = null,
    val subjectBn: String? = null, val subjectCn: String? = null, val subjectEn: String? = null,
    val subjectHi: String? = null, val subjectId: String? = null, val subjectKh: String? = null,
    val subjectKr: String? = null, val subjectMy: String? = null, val subjectUr: String? = null,
    val subjectTh: String? = null, val subjectTr: String? = null, val subjectVn: String? = null,
    val defaultMessage: String? = null,
    val messageBn: String? = null, val messageCn: String? = null, val messageEn: String? = null,
    val messageHi: String? = null, val messageId: String? = null, val messageKh: String? = null,
    val messageKr: String? = null, val messageMy: String? = null, val messageUr: String? = null,
    val messageTh: String? = null, val messageTr: String? = null, val messageVn: String? = null,
    val defaultImageUrl: String? = null,
    val imageUrlBn: String? = null, val imageUrlCn: String? = null, val imageUrlEn: String? = null,
    val imageUrlHi: String? = null, val imageUrlId: String? = null, val imageUrlKh: String? = null,
    val imageUrlKr: String? = null, val imageUrlMy: String? = null, val imageUrlUr: String? = null,
    val imageUrlTh: String? = null, val imageUrlVn: String? = null,
    val deepLink: String? = null,
    val notifType: String? = null,
    val source: String? = null,
    val packageName: String? = null,
    val downloadUrl: String? = null,
    val displayType: String? = null,
    val showAsPopup: Boolean? = null,
    val vibrate: Boolean? = null,
    val sounds: Boolean? = null,
    val lights: Boolean? = null,
    val endAt: Long = 0L,
) {
    // These are the three named displayType values. displayType itself is a plain String, so any
    // other text can still arrive, and code reading it has to handle that case.
    companion object {
        const val DISPLAY_TYPE_IMAGE_ONLY = "imageOnly"
        const val DISPLAY_TYPE_TEXT_ONLY = "textOnly"
        const val DISPLAY_TYPE_IMAGE_WITH_TEXT = "imageWithText"
    }
}
