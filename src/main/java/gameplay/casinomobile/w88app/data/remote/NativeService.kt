package gameplay.casinomobile.w88app.data.remote

/** Provided by the app's Koin module to the screens and the PWA downloader. */
class NativeService
