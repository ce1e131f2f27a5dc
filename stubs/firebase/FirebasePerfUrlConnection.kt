// Stand-in for Firebase Performance's URL wrapper (Firebase is not served): opens the stream, no tracing.
package com.google.firebase.perf.network

import java.io.InputStream
import java.net.URL

object FirebasePerfUrlConnection {
    @JvmStatic
    fun openStream(url: URL): InputStream = url.openStream()
}
