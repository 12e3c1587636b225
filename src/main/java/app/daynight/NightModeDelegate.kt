/*
 * Applies NightMode.defaultMode to one activity: a requested day or night that differs from the
 * activity's current night bits is applied either by recreating the activity or by rewriting its
 * resources' uiMode in place.
 */
package app.daynight

import android.app.Activity
import android.content.res.Configuration

// One activity's day/night delegate
class NightModeDelegate(private val activity: Activity) {
    fun applyDayNight(allowRecreation: Boolean, applyLocales: Boolean): Boolean {
        val night = when (NightMode.defaultMode) {
            1 -> Configuration.UI_MODE_NIGHT_NO
            2 -> Configuration.UI_MODE_NIGHT_YES
            else -> return false
        }
        val res = activity.resources
        val config = Configuration(res.configuration)
        if (config.uiMode and Configuration.UI_MODE_NIGHT_MASK == night) return false
        if (allowRecreation) {
            activity.recreate()
        } else {
            // Replaces only the night bits and keeps the rest of uiMode.
            config.uiMode = night or (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv())
            @Suppress("DEPRECATION")
            res.updateConfiguration(config, res.displayMetrics)
        }
        return true
    }
}
