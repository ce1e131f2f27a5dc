package gameplay.casinomobile.w88app.data.remote

import gameplay.casinomobile.events.Stasi

/** Sends one event whose string parameters the block puts into the map. */
fun Stasi.trackEvent(name: String, params: HashMap<String, String>.() -> Unit) =
    sendEvent(name, HashMap<String, String>().apply(params))
