/*
 * Supplies the app's default shared preferences, the same store CloudSubsActivity reads its order
 * ID from, whenever it is invoked.
 */
package com.cybevex.callnotespro.sync.cloud

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

internal class DefaultPrefsSupplier(private val context: Context) : Function0<SharedPreferences> {
    override fun invoke(): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)
}
