package com.cybevex.callnotespro

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Robolectric as Android starts the app: the manifest's content providers are installed before
 * Application.onCreate (androidx.startup's provider initializes WorkManager there, which
 * CallNotesApp uses). Robolectric skips that step unless asked. Every test runs with this runner.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        // WorkManager (and androidx.startup, which starts it once) are statics that outlive the test's
        // app: forget an earlier test's, so that the provider starts one for this app (else this
        // test's work would run in the earlier test's app, with its files).
        for ((owner, names) in listOf("androidx.startup.AppInitializer" to listOf("sInstance"),
                "androidx.work.impl.WorkManagerImpl" to listOf("sDelegatedInstance", "sDefaultInstance"))) {
            val type = sandbox.bootstrappedClass<Any>(Class.forName(owner))
            for (name in names) type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
