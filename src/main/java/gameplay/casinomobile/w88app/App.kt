/*
 * Sets up the process at start. Kotpref is initialized with the application context first, then
 * Koin starts with one module of four singletons, each created on first lookup.
 */
package gameplay.casinomobile.w88app

import android.app.Application

import com.chibatching.kotpref.Kotpref

import gameplay.casinomobile.events.Stasi
import gameplay.casinomobile.w88app.data.local.ConfigDataManager
import gameplay.casinomobile.w88app.data.local.SecuredDataManager
import gameplay.casinomobile.w88app.data.remote.NativeService
import gameplay.casinomobile.w88app.providers.SkynetServiceProvider

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Kotpref.init(this)
        // Koin can be started only once until stopKoin runs. The tests stop it after each case
        // because every test Application runs onCreate again.
        startKoin {
            androidContext(this@App)
            modules(module {
                single { ConfigDataManager() }
                single { SecuredDataManager() }
                single { NativeService() }
                // The events URL is read when a Stasi is first requested, not at startup.
                single<Stasi> { SkynetServiceProvider.getProvider(DomainChecker.defaultEventsUrl()) }
            })
        }
    }
}
