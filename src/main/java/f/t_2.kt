package f

import java.lang.ref.WeakReference

// The app's day/night switch: the night mode it asks for and its live delegates
object t_2 {
    // -100: unspecified; 1: never night; 2: always night
    var b = -100
    val h = Any()
    val g = ArrayList<WeakReference<g0_2>>()
}
