package com.cybevex.callnotespro.settings

/**
 * Keeps the settings host that the cloud screen hands its sign-in and sign-out to.
 */
object SettingsListenerHolder {
    private lateinit var listener: SettingsInterface

    fun setListener(listener: SettingsInterface) {
        this.listener = listener
    }

    fun getListener(): SettingsInterface = listener
}
