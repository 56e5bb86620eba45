package com.cybevex.callnotespro

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Robolectric as Android starts the app, every test in a fresh process:
 * - the manifest's content providers are installed before Application.onCreate (androidx.startup's
 *   provider initializes WorkManager there, which CallNotesApp uses); Robolectric skips that step
 *   unless asked;
 * - statics of the app and its libraries from an earlier test (the database and billing
 *   singletons, WorkManager, androidx.startup, FileProvider's paths) are forgotten, as a new process would not
 *   have them.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        val loader = sandbox.robolectricClassLoader
        for ((owner, name) in STATICS) {
            val field = loader.loadClass(owner).getDeclaredField(name).apply { isAccessible = true }
            when (val value = field.get(null)) {
                is MutableMap<*, *> -> value.clear()
                else -> {
                    value?.let { open -> open.javaClass.methods.find { it.name == "close" && it.parameterCount == 0 }?.invoke(open) }
                    field.set(null, null)
                }
            }
        }
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    private companion object {
        val STATICS = listOf(
            "com.cybevex.callnotespro.db.NotesDatabase" to "instance",
            "com.cybevex.callnotespro.db.DatabaseHelper" to "dbHandler",
            "com.cybevex.callnotespro.billing.BillingClientLifecycle" to "instance",
            "androidx.work.impl.WorkManagerImpl" to "sDelegatedInstance",
            "androidx.work.impl.WorkManagerImpl" to "sDefaultInstance",
            "androidx.startup.AppInitializer" to "sInstance",
            "androidx.core.content.FileProvider" to "sCache",
        )
    }
}
