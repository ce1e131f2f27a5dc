/*
 * Test support shared by the suites. The runner turns on content provider installation for each
 * test's sandbox, and idleUntil is a polling loop that drives the main looper while background
 * threads do their work.
 */
package gameplay.casinomobile.w88app

import android.os.Looper

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

import java.lang.reflect.Method
import java.time.Duration

/** Robolectric with the manifest's content providers started before Application.onCreate, as on a device. */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        // The setter is looked up by name through reflection, and it must run before
        // super.beforeTest sets up the application.
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/**
 * Runs the main looper, advancing its clock by [step] each round, until [condition] holds or
 * [timeoutMs] of real time pass; gives the condition's last value.
 */
fun idleUntil(timeoutMs: Long = 10_000, step: Duration = Duration.ZERO, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(step)
        // The short sleep gives other threads time to progress. With the default zero step, only
        // tasks already due are run, and the looper clock stays put.
        Thread.sleep(20)
    }
    // A fresh check, so a condition that became true during the last sleep still counts.
    return condition()
}
