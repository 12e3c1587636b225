package app.daynight

import java.lang.ref.WeakReference

// The app's day/night switch: the night mode it asks for and its live delegates
object NightMode {
    // -100: unspecified; 1: never night; 2: always night
    var defaultMode = -100
    val lock = Any()
    val delegates = ArrayList<WeakReference<NightModeDelegate>>()
}
