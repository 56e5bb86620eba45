package com.cybevex.callnotespro.settings

/**
 * Callbacks the settings screens invoke for backup, restore, CSV export and messages.
 */
interface SettingsInterface {
    fun onBackupClick()
    fun onRestoreClick()
    fun onExport2CSVClick()
    fun snack (message: String)
}
