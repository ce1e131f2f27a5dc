/*
 * Resolves download targets inside app-specific storage and hashes strings to fixed-length hex.
 */
package gameplay.casinomobile.w88app.utils

import android.content.Context
import android.os.Environment

import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

fun Context.cacheFile(filename: String): File {
    val dir = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
        this.getExternalFilesDir(null) ?: this.filesDir
    } else {
        this.filesDir
    }
    val file = File(dir, filename)
    val basePath = dir.canonicalPath
    val filePath = file.canonicalPath
    // A name like "../x" climbs out of dir and fails this check with IllegalArgumentException; the
    // added separator stops a sibling such as "files2" from passing for the base "files".
    require(filePath == basePath || filePath.startsWith(basePath + File.separator)) {
        "Cache file name resolves outside the cache directory: $filename"
    }
    return file
}

/**
 * toString(16) drops leading zero digits, for example from a digest starting 0x0a, and padStart
 * restores the full 32 characters.
 */
@Throws(NoSuchAlgorithmException::class)
fun String.md5Hash(): String =
    BigInteger(1, MessageDigest.getInstance("MD5").digest(toByteArray())).toString(16).padStart(32, '0')
