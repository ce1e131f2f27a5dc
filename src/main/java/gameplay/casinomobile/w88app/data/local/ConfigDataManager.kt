package gameplay.casinomobile.w88app.data.local

/** Provided by the app's Koin module to every BaseActivity screen. */
class ConfigDataManager
