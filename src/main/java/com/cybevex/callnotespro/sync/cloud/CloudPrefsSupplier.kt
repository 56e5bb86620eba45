/*
 * Supplies the app's private preferences file named "cnpcloud" each time it is invoked.
 */
package com.cybevex.callnotespro.sync.cloud

import android.content.Context
import android.content.SharedPreferences

internal class CloudPrefsSupplier(private val context: Context) : Function0<SharedPreferences> {
    override fun invoke(): SharedPreferences =
        context.getSharedPreferences("cnpcloud", Context.MODE_PRIVATE)
}
