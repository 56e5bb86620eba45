package com.cybevex.callnotespro.settings

/**
 * Callbacks the settings screens invoke for backup, restore, CSV export, vCard import and cloud
 * sign-in.
 */
interface SettingsInterface {
    fun doBackup()
    fun doRestore()
    fun exportToCsv()
    fun importVcard()
    fun signInCloud()
    fun signOutCloud()
}
