/*
 * Keeps the site config and the whitelist of package names in private shared preferences and
 * exposes each as a StateFlow, loaded once at construction. Each setter writes the preferences
 * first and then publishes the new value to collectors.
 */
package cn.nortedex.monitoring.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

data class AppConfig(val site: String, val pid: Long, val token: String)

class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("secure_store", Context.MODE_PRIVATE)
    /**
     * A config exists only if a site was saved; a missing pid reads as 0 and a missing token as an
     * empty string.
     */
    private val configState = MutableStateFlow(prefs.getString("site", null)?.let {
        AppConfig(it, prefs.getLong("pid", 0), prefs.getString("token", null).orEmpty())
    })
    val config: StateFlow<AppConfig?> = configState.asStateFlow()
    private val whitelistState = MutableStateFlow(prefs.getStringSet("whitelist", null).orEmpty().toSet())
    val whitelist: StateFlow<Set<String>> = whitelistState.asStateFlow()

    fun saveConfig(config: AppConfig) {
        prefs.edit().putString("site", config.site).putLong("pid", config.pid).putString("token", config.token).apply()
        configState.value = config
    }

    fun setWhitelisted(packageName: String, whitelisted: Boolean) {
        // Set plus and minus turn adding a name that is already present, or removing one that is
        // absent, into an unchanged set, which is still written back.
        val next = if (whitelisted) whitelist.value + packageName else whitelist.value - packageName
        prefs.edit().putStringSet("whitelist", next).apply()
        whitelistState.value = next
    }
}
